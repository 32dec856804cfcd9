/*
 * Drives the About screen and three titled screens under Robolectric and checks the intents they
 * start. Each About test stores the "language" preference in mySettings before building the
 * screen, and click presses a button and returns the URL of the VIEW intent it fired, so every
 * expected link is compared as a whole string. The titled-screen test builds each screen twice,
 * once to press Up and once to press the first options-menu item, because a screen that has
 * finished cannot be driven again.
 */
package com.drarovo.ice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25 and 29: the About screen's links, and the three titled screens. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndScreensTest {

    /**
     * Common prefix of every site page the About buttons open; the tests append the page name and,
     * for EN or ZH, a language query.
     */
    private static final String SITE = "https://www.ice-rescue.example/index.html#/";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The same preferences file the screens read "language" from, so values written here reach
        // screens built afterwards.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    /**
     * Fails unless the click started an ACTION_VIEW intent; getNextStartedActivity also consumes
     * that intent, so consecutive clicks on one screen each see only their own.
     */
    private String click(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void aboutOpensTheSitePagesInEnglish() {
        // commit, not apply, so the value is stored before setup() runs onCreate.
        prefs.edit().putString("language", "EN").commit();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About", a.getSupportActionBar().getTitle().toString());
        // ids and pages are parallel arrays: the k-th button must open SITE plus the k-th page
        // name.
        int[] ids = {R.id.about_button, R.id.faq_button, R.id.contact_us_button, R.id.terms_of_use_button,
                R.id.privacy_policy_button};
        String[] pages = {"aboutus", "faq", "contactus", "terms", "privacyapp"};
        for (int k = 0; k < ids.length; k++) {
            // For EN every page gets "?logout=1&lang=en-US", e.g. the faq button gives SITE +
            // "faq?logout=1&lang=en-US".
            assertEquals(SITE + pages[k] + "?logout=1&lang=en-US", click(a, ids[k]));
        }
        assertTrue(click(a, R.id.learn_more_button).startsWith("https://www.youtube.com/playlist"));
    }

    @Test
    public void aboutQueryAndPlaylistFollowTheStoredLanguage() {
        prefs.edit().putString("language", "ZH").commit();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", a.getSupportActionBar().getTitle().toString());
        assertEquals(SITE + "faq?logout=1&lang=zh-CN", click(a, R.id.faq_button));
        assertTrue(click(a, R.id.learn_more_button).startsWith("http://i.youku.com/"));
        // Another value gets no query, and the other playlist.
        prefs.edit().putString("language", "fr").commit();
        // The language changes after the screen was built, yet the expected URL has no query, so
        // the test requires the preference to be read when the button is pressed, not only in
        // onCreate.
        assertEquals(SITE + "terms", click(a, R.id.terms_of_use_button));
        assertTrue(click(a, R.id.learn_more_button).startsWith("http://i.youku.com/"));
    }

    @Test
    public void titledScreensGoUpAndHome() {
        // screens and titles are parallel arrays; each screen must show the title at the same
        // index.
        Class<?>[] screens = {AccountActivity.class, AlertActivity.class, MessagesActivity.class};
        String[] titles = {"Account", "Alerts", "Messages"};
        for (int k = 0; k < screens.length; k++) {
            // The unchecked cast lets one loop build all three screen classes as
            // AppCompatActivity.
            @SuppressWarnings("unchecked")
            Class<AppCompatActivity> cls = (Class<AppCompatActivity>) screens[k];
            AppCompatActivity up = Robolectric.buildActivity(cls).setup().get();
            assertEquals(titles[k], up.getSupportActionBar().getTitle().toString());
            // Up must only finish the screen: the null check below proves no other screen was
            // started.
            up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(up.isFinishing());
            assertNull(shadowOf(up).getNextStartedActivity());

            // A second instance, because the first one is already finishing.
            AppCompatActivity home = Robolectric.buildActivity(cls).setup().get();
            Menu menu = new RoboMenu(home);
            // onCreateOptionsMenu fills the RoboMenu so that item 0 exists; selecting it must be
            // handled (true), finish this screen and start the main screen.
            home.onCreateOptionsMenu(menu);
            assertTrue(home.onOptionsItemSelected(menu.getItem(0)));
            assertTrue(home.isFinishing());
            Intent main = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The main screen is started with the extra nav_close set to true.
            assertTrue(main.getBooleanExtra("nav_close", false));
        }
    }
}
