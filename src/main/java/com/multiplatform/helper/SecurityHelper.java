/*
 * Wraps string encryption and decryption around EasyAES, and exposes two strings supplied by a
 * native library loaded when the class initialises. The two wrappers handle failure differently:
 * encryption gives "" while decryption returns its input unchanged. get_key and get_random forward
 * to the native methods.
 */
package com.multiplatform.helper;

public class SecurityHelper {
    //====================================================================================================================================
    static {
        // Runs once, when the class is first initialised. If the library cannot be loaded,
        // initialisation fails and none of this class's methods can be used.
        System.loadLibrary("native-lib");
    }

    /**
     * On any failure an empty string is returned, so the plaintext is never sent as if it were
     * ciphertext.
     */
    public static String encrypt_string(String what) {
        try {
            what = EasyAES.encryptString(what);
        } catch (Exception e) {
            what = "";
        }
        return what;
    }

    //====================================================================================================================================
    public static String decrypt_string(String what) {
        try {
            // If decryption fails, what keeps its input value, so the caller gets the ciphertext
            // back.
            what = EasyAES.decryptString(what);
        } catch (Exception e) {
        }
        return what;
    }

    //====================================================================================================================================
    public static native String stringKey();

    /**
     * Implemented in the native library loaded in the static block.
     */
    public static native String stringRandom();

    //====================================================================================================================================
    public static String get_key() {
        return stringKey();
    }

    //====================================================================================================================================
    public static String get_random() {
        return stringRandom();
    }
    //====================================================================================================================================

}
