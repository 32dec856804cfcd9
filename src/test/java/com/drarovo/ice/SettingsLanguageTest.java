/*
 * Robolectric tests for SettingsActivity and SelectLanguageActivity. setUp stores English as the
 * language and first_start as false in "mySettings" before any screen is built. The first test
 * checks which account buttons the settings screen shows for the "isLoggedIn" and
 * "isPanicButtonSynced" flags, rereading them on resume. The second switches to Chinese and back,
 * checking that the choice is stored under both "language" and "Language" and that the chooser
 * finishes and hands an intent to MainActivity. It also checks that the running MainActivity
 * reloads its texts on newIntent and that an open settings screen does so on resume.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 and 23: the settings screen and the English/Chinese switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // commit() writes at once, so every activity built afterwards reads these values.
        prefs.edit().putString("language", "EN").putBoolean("first_start", false).commit();
    }

    @Test
    public void settingsOffersUnsyncOnlyWhenSynced() {
        prefs.edit().putBoolean("isLoggedIn", true).commit();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // Logged in but not synced: both the unsync and the account-settings buttons stay hidden.
        assertEquals(View.GONE, s.findViewById(R.id.btnUnSync).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.btn_acc_settings).getVisibility());
        s.findViewById(R.id.language_button).performClick();
        assertEquals(SelectLanguageActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("isPanicButtonSynced", true).commit();
        // Pausing and resuming the same instance makes it reread the flags, so the lookups below
        // see the update on the existing views.
        c.pause().resume();
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnUnSync).getVisibility());
        // The account-settings button stays hidden even once synced.
        assertEquals(View.GONE, s.findViewById(R.id.btn_acc_settings).getVisibility());
        s.findViewById(R.id.btnUnSync).performClick();
        assertEquals(UnSyncConfirmActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chineseIsStoredAppliedAndMainRecreated() {
        // MainActivity is kept built so it can later take the chooser's intent through newIntent,
        // as a screen already open would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        assertEquals("Sign up", nav.getMenu().getItem(0).getTitle().toString());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SelectLanguageActivity lang = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // The Chinese button's label follows the current language: "Chinese" under EN, "中文" after
        // the switch.
        assertEquals("Chinese", ((Button) lang.findViewById(R.id.button_zh)).getText().toString());

        lang.findViewById(R.id.button_zh).performClick();
        assertEquals("ZH", prefs.getString("language", ""));
        // The code must be stored under both keys, lowercase and capitalised.
        assertEquals("ZH", prefs.getString("Language", ""));
        // The chooser relabels itself at once, before it finishes.
        assertEquals("中文", ((Button) lang.findViewById(R.id.button_zh)).getText().toString());
        // Advancing the main looper 200 ms lets the chooser's follow-up run: it finishes and
        // starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(lang.isFinishing());
        Intent back = shadowOf(lang).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // After newIntent the nav view is fetched again, so the title check sees the views now in
        // place rather than the earlier reference.
        main.newIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        nav = main.get().findViewById(R.id.nav_view);
        assertEquals("注册", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("设置紧急按钮", ((TextView) main.get().findViewById(R.id.panic_text)).getText().toString());
        // The settings screen left open reloads its texts on resume.
        settings.pause().resume();
        assertEquals("设置", settings.get().getSupportActionBar().getTitle().toString());

        // And back to English: the screens made afterwards are English again.
        lang = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // A fresh chooser built under ZH shows the Chinese label before any click.
        assertEquals("中文", ((Button) lang.findViewById(R.id.button_zh)).getText().toString());
        lang.findViewById(R.id.button_eng).performClick();
        assertEquals("Chinese", ((Button) lang.findViewById(R.id.button_zh)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        main.newIntent(shadowOf(lang).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        nav = main.get().findViewById(R.id.nav_view);
        assertEquals("Sign up", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("Panic button setup", ((TextView) main.get().findViewById(R.id.panic_text)).getText().toString());
        // A SettingsActivity built after the switch back is English from the start.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("Settings", settings.get().getSupportActionBar().getTitle().toString());
    }
}
