/*
 * Encrypts and decrypts hex strings with AES in ECB mode without padding. Both directions share
 * crypt, which decodes the key and data from hex and returns upper-case hex or null.
 */
package com.galnodor.otalib.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/ECB/NoPadding on hex strings of 16 bytes, as the secure handshake uses it.
 */
public class AESTool {
    private static final String TAG = AESTool.class.getSimpleName();

    public static String encrypt(String data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static String decrypt(String data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * @return the result in upper-case hex, or null when the cipher refuses the input
     */
    private static String crypt(int mode, String data, String key) {
        try {
            // Without padding, the data must be a whole number of 16-byte blocks; otherwise
            // doFinal throws and null is returned.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // The key's byte length picks the AES variant; 32 hex digits give a 16-byte key.
            cipher.init(mode, new SecretKeySpec(HexString.hexString2Bytes(key), "AES"));
            return HexString.parseStringHex(cipher.doFinal(HexString.hexString2Bytes(data)));
        } catch (Exception e) {
            Log.e(TAG, "crypt: " + e);
            return null;
        }
    }
}
