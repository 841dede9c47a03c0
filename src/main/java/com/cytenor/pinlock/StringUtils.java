/*
 * Returns the lowercase hex MD5 digest of a string's default-charset bytes, padded to 32
 * characters, or null when no MD5 provider exists.
 */
package com.cytenor.pinlock;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * holds methods to work with Strings
 **/
public class StringUtils {

    /**
     * returns the MD5 hash of a String param as 32 hex digits, or null if MD5 is unavailable
     **/
    public static String getMd5Hash(String typed) {
        String password;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(typed.getBytes());
            // Signum 1 keeps the number non-negative, so no minus sign appears.
            BigInteger bigInt = new BigInteger(1, digest);
            String hashtext = bigInt.toString(16);
            // toString(16) drops leading zeros; a digest starting 0x0a gives 31 digits, so one "0"
            // is prepended.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            password = hashtext;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            password = null;
        }
        return password;
    }
}
