/*
 * Checks the round trip of LocalUtils' index encoding and its mapping from locale to language
 * code. The default Locale is restored after each test because getLanguage reads it.
 */
package com.ralvodex.sdk.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalUtilsTest {

    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void decodeReadsTheIndexEncoding() {
        String json = "{\"res\":[{\"res_id\":\"1.0_ui_2\"}]}";
        String body = LocalUtils.encrypt(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP), "demo");
        assertEquals(json, LocalUtils.decode(body, "demo"));
        // A body that does not decode gives null instead of throwing.
        assertNull(LocalUtils.decode("-1", "demo"));
    }

    @Test
    public void chineseOutsideChinaIsTw() {
        Locale.setDefault(Locale.TAIWAN);
        // Chinese for Taiwan gives "tw", while Chinese for China gives "zh" with country "cn".
        assertEquals("tw", LocalUtils.getLanguage());
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh", LocalUtils.getLanguage());
        assertEquals("cn", LocalUtils.getCtyByLocale());
    }
}
