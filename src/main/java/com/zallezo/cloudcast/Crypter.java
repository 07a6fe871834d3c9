/*
 * Encrypts strings with DES under one key that is built once when the class loads, and returns the
 * result as Base64 text.
 */
package com.zallezo.cloudcast;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Crypter {

    private static SecretKey secretKey = null;

    static {
        // If building the key fails, the error is only logged: secretKey stays null, and every
        // later encrypt call then fails inside its try and returns null.
        try {
            DESKeySpec desKeySpec = new DESKeySpec((BillingUtils.getNoneText() + "").getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            secretKey = keyFactory.generateSecret(desKeySpec);
        } catch (Exception e) {
            Log.e("CLOUDCAST", "Crypter.static", e);
        }
    }

    public static String encrypt(String text) {

        String encryptedText = null;

        if (text != null) {
            try {
                Cipher desCipher = Cipher.getInstance("DES");
                desCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] encryptedBytes = desCipher.doFinal(text.getBytes("UTF-8"));
                // NO_WRAP keeps the Base64 output on a single line; null input or any failure
                // yields null.
                encryptedBytes = Base64.encode(encryptedBytes, Base64.NO_WRAP);
                encryptedText = new String(encryptedBytes, "UTF-8");
            } catch (Exception e) {
                Log.e("CLOUDCAST", "Crypter.encrypt", e);
            }
        }

        return encryptedText;
    }
}
