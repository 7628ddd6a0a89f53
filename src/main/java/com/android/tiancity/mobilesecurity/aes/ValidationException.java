/*
 * Checked exception for ciphertext that cannot be decoded or decrypted, so callers must handle a
 * bad payload explicitly.
 */
package com.android.tiancity.mobilesecurity.aes;

/**
 * 解密校验异常
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
