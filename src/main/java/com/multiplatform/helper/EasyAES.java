/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text without line breaks. The key and the IV are fetched from
 * SecurityHelper as UTF-8 bytes on every call.
 */
package com.multiplatform.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EasyAES {
    //====================================================================================================================================
    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher per call, because Cipher instances are stateful and not thread-safe.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The UTF-8 bytes of the key must be 16, 24 or 32 long and those of the IV 16 long, or
        // init throws.
        cipher.init(mode, new SecretKeySpec(SecurityHelper.get_key().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(SecurityHelper.get_random().getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    //====================================================================================================================================
    public static String encryptString(String what) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(what.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    //====================================================================================================================================
    public static String decryptString(String what) throws Exception {
        // Input that is not valid Base64, or that was encrypted with another key or IV, throws
        // here rather than returning text.
        byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(what, Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }
    //====================================================================================================================================
}
