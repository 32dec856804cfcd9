/*
 * Checks what App.onCreate does with the stored language and with push registration. Robolectric
 * has already run App.onCreate once when the test application was created; the tests then call it
 * again by hand to act as a later start with other stored preferences. Push state is read from the
 * separate "jpush" preferences file, and its registration id must be copied into mySettings.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * RuntimeEnvironment gives the application under test, which the cast requires to be App.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    /**
     * Push registration keeps its id under "rid" in this file; its presence tells whether push has
     * registered.
     */
    private final SharedPreferences push = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws IOException {
        // before the consented start builds RequestHelper on ApiURLS
        Host.backend();
    }

    /**
     * The zh-rTW qualifier makes the device locale Chinese (Taiwan) for this test only.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanPhoneStartsInChineseAndPushWaitsForConsent() {
        // the start of this test's process ran App.onCreate with no choice stored
        assertEquals("ZH", prefs.getString("language", ""));
        // Without the stored policy consent, push has not registered.
        assertFalse(push.contains("rid"));
        // next start after the consent: push registers and its id reaches mySettings
        prefs.edit().putBoolean("accept_policy", true).commit();
        app.onCreate();
        // Registration finishes in posted work, so the main looper is run before checking for the
        // id.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push.contains("rid"));
        assertEquals(push.getString("rid", ""), prefs.getString("jpush_id", ""));
    }

    @Test
    public void storedLanguageIsNormalised() {
        // Pairs of stored value and expected result: "cn", "hk", "zh" and "TW" (case ignored)
        // become ZH; "en", "fr" and "default" become EN.
        String[][] cases = {{"cn", "ZH"}, {"hk", "ZH"}, {"zh", "ZH"}, {"TW", "ZH"}, {"en", "EN"}, {"fr", "EN"},
                {"default", "EN"}};
        for (String[] c : cases) {
            prefs.edit().putString("language", c[0]).commit();
            app.onCreate();
            // c[0] as the message names the input of a failing case.
            assertEquals(c[0], c[1], prefs.getString("language", ""));
        }
    }
}
