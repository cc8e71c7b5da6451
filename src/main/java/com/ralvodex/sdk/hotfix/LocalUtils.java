/*
 * Decodes the patch index with a repeating-key XOR followed by Base64, and gives the device
 * country and a language code from the default locale.
 */
package com.ralvodex.sdk.hotfix;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Locale;
import java.util.Random;

public class LocalUtils {

    public static final Random RANDOM = new Random();


    /**
     * 加密
     */
    public static String encrypt(String strOld, String strKey) {
        // Each byte is XORed with the key byte at the same position, cycling through the key, so
        // with key "ab" bytes 0, 1 and 2 use 'a', 'b' and 'a'. Applying it twice with the same key
        // gives back the original bytes.
        byte[] data = strOld.getBytes();
        byte[] keyData = strKey.getBytes();
        int keyIndex = 0;
        for (int x = 0; x < strOld.length(); x++) {
            data[x] = (byte) (data[x] ^ keyData[keyIndex]);
            keyIndex++;
            if (keyIndex == keyData.length)
                keyIndex = 0;
        }
        return new String(data);
    }

    /**
     * 解密
     */
    public static String decode(String strOld, String strKey) {
        // "-1" yields null; otherwise the XOR is undone first and the result is then
        // Base64-decoded.
        String result = null;
        if (!"-1".equals(strOld)) {
            String encrypt = encrypt(strOld, strKey);
            byte[] data = Base64.decode(encrypt, Base64.DEFAULT);
            result = new String(data);
        }
        return result;
    }


    public static String getCtyByLocale() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * An empty language falls back to "en", and "zh" outside country CN becomes "tw", so zh_HK
     * gives "tw".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase().trim();
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if (!"CN".equals(country)) {
                language = "tw";
            }
        }
        return language;
    }


}
