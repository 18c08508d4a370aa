/*
 * Encodes statistics text as plain Base64 of UTF-8, or encrypts it with AES in CBC mode with PKCS5
 * padding and returns the ciphertext as Base64 with no line breaks. encryptToBase64 and
 * decryptFromBase64 are the public pair. Each builds a new Cipher through createCipher from the
 * fixed key and IV strings. Every failure is printed and ends in a null return.
 */
package com.obtavan.auction.statistics;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.common.log.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class AesCryptoUtils {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Both strings are turned into UTF-8 bytes for AES-128 CBC, which needs exactly 16 bytes for
     * each, so changing either length makes createCipher return null.
     */
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    private static final String AES_IV = "AES_IV_16_BYTES_";

    public static String encodeBase64(final String source) {
        // Source is logged before encoding; null or empty input returns null, not an empty string.
        Logger.a(source);
        Log.e("StatisticsAESUtils", "encode2Base64 = " + source);
        String encodedString = null;
        if (!TextUtils.isEmpty(source)) {
            try {
                // NO_WRAP keeps the result on one line, e.g. "hi" becomes "aGk=".
                encodedString = new String(Base64.encode(source.getBytes("UTF-8"),
                        Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encodedString;
    }

    public static String encryptToBase64(final String source) {
        Logger.e("Encode raw data = " + source);
        String encodedString = null;
        if (!TextUtils.isEmpty(source)) {
            try {
                // Null or empty input returns null without building a cipher.
                encodedString = encryptBytes(source.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encodedString;
    }

    private static String encryptBytes(final byte[] source) {
        String encodedString = null;
        if (null != source && 0 != source.length) {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            try {
                // PKCS5 pads to the next 16-byte block, so 5 input bytes become 16 ciphertext
                // bytes and 16 become 32, before Base64.
                byte[] encryptedBytes = cipher.doFinal(source);
                encodedString =
                        new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encodedString;
    }

    public static String decryptFromBase64(final String encoded) {
        String decodedString = null;
        if (!TextUtils.isEmpty(encoded)) {
            try {
                // Decoded with the same NO_WRAP flag as the encoder; invalid Base64 throws
                // IllegalArgumentException, which is caught and gives null.
                decodedString = decryptBytes(Base64.decode(encoded, Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decodedString;
    }

    private static String decryptBytes(final byte[] source) {
        String decodedString = null;
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        try {
            byte[] decodedBytes = cipher.doFinal(source);
            // Bytes become text in the platform default charset, which is UTF-8 on Android, and
            // surrounding whitespace is trimmed.
            decodedString = new String(decodedBytes).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    /**
     * A new Cipher per call, since a Cipher keeps state between calls; any setup exception is
     * printed and null returned.
     */
    private static Cipher createCipher(final int mode) {
        Cipher cipher = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES");
            IvParameterSpec iv = new IvParameterSpec(AES_IV.getBytes("UTF-8"));
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(mode, secretKey, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipher;
    }
}
