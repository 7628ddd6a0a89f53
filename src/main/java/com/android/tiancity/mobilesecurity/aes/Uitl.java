/*
 * Contract for a two-way string cipher. decrypt reports unreadable input with a checked
 * ValidationException.
 */
package com.android.tiancity.mobilesecurity.aes;

public interface Uitl {
    String encrypt(String plaintext);

    String decrypt(String ciphertext) throws ValidationException;
}
