/*
 * Two-way string cipher behind the Uitl contract. The constructor builds one AES/CBC/PKCS7Padding
 * encryptor and one decryptor from a caller-supplied key and a fixed IV. encrypt and decrypt wrap
 * those ciphers with UTF-8 and Base64. Both Cipher objects are created once and reused on every
 * call on an instance. Environment failures become RuntimeException; unreadable ciphertext becomes
 * ValidationException.
 */
package com.android.tiancity.mobilesecurity.aes;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUitl implements Uitl {

    private static final String UTF8 = "UTF-8";
    /**
     * A 16-byte IV, one AES block, shared by the encryptor and the decryptor.
     */
    private static final byte[] IV = {(byte) 200, (byte) 221, (byte) 162,
            (byte) 7, (byte) 34, (byte) 135, (byte) 22, (byte) 190, (byte) 99,
            (byte) 179, (byte) 186, (byte) 167, (byte) 40, (byte) 220,
            (byte) 82, (byte) 255};
    private static final String KEYGEN_ALGORITHM = "PBEWithSHA1And256BitAES-CBC-BC";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    private Cipher mEncryptor;
    private Cipher mDecryptor;

    /**
     * The key must be a valid AES key length (16, 24 or 32 bytes). Otherwise init throws, and the
     * constructor rethrows that as a RuntimeException.
     */
    public AESUitl(byte[] key) {

        try {
            SecretKey secret = new SecretKeySpec(key, CIPHER_ALGORITHM);
            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String encrypt(String original) {
        try {
            // Null plaintext returns null instead of failing. Otherwise the UTF-8 bytes are
            // encrypted in one doFinal call and Base64-encoded.
            return original == null ? null : Base64.encode(mEncryptor
                    .doFinal(original.getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String decrypt(String obfuscated) throws ValidationException {
        // Returns null for null input, for input that decodes to no bytes, and for empty
        // plaintext. For example, encrypting "" yields one padding block, and decrypting that
        // block yields zero bytes and so null, not "".
        String s = null;
        if (obfuscated != null) {
            try {
                byte[] bd = Base64.decode(obfuscated);
                if (bd != null && bd.length > 0) {
                    Log.i("AESUtil", "bd length==>" + bd.length);
                    byte[] aes = mDecryptor.doFinal(bd);
                    if (aes != null && aes.length > 0) {
                        Log.i("AESUtil", "de length==>" + aes.length);
                        return new String(aes, UTF8);
                    } else {
                        return s;
                    }
                } else
                    return s;
            } catch (Base64DecoderException e) {
                throw new ValidationException(e.getMessage() + ":" + obfuscated);
            } catch (IllegalBlockSizeException e) {
                throw new ValidationException(e.getMessage() + ":" + obfuscated);
            } catch (BadPaddingException e) {
                throw new ValidationException(e.getMessage() + ":" + obfuscated);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid environment", e);
            }
        } else {
            return s;
        }
    }

}
