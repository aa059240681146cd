/*
 * decrypt parses the hex into bytes with hexToBytes and runs a new Cipher over them in one
 * doFinal, so no cipher state carries between replies.
 */
package com.example.chengming.churchlifejournal;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Undoes the server's encryption of its replies: AES/CBC/PKCS5Padding with the key and IV below,
 * the reply sent as hex text.
 */
public class ApiCrypter {
    private final String iv = "fedcba9876543210";
    private final String secretKey = "0123456789abcdef";

    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher.doFinal(hexToBytes(code));
    }

    private static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit: "abc" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A pair parses to 0..255 and the cast wraps, so "ff" becomes -1; a non-hex pair
            // throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
