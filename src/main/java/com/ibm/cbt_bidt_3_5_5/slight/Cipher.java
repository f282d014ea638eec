package com.ibm.cbt_bidt_3_5_5.slight;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based decryption of data laid out as salt (16 bytes), IV (16 bytes) and AES-CBC
 * cipher text, the key derived with PBKDF2 (HMAC-SHA256, 10000 rounds).
 */
public final class Cipher {

    private Cipher() {
    }

    public static byte[] decrypt(byte[] data, String password) throws CipherException {
        try {
            byte[] salt = new byte[16];
            System.arraycopy(data, 0, salt, 0, 16);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded();
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                   new IvParameterSpec(data, 16, 16));
            return c.doFinal(data, 32, data.length - 32);
        } catch (Exception e) {
            throw new CipherException(5001, e);
        }
    }
}
