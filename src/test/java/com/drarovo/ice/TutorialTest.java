/*
 * Tests the four-page tutorial in TutorialActivity: how MainActivity opens it, what each page
 * shows, and how taps, a fling and the home button leave it. setUp stores accept_policy and grants
 * location and phone-state permissions before any activity is built. touch() synthesises a
 * down-move-up gesture and then advances the main looper, so paging and delayed callbacks settle
 * before the assertions. page() finds a page's fragment by its "page" argument, and image() reads
 * the drawable resource that fragment's image was built from.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Points at the same mySettings file the activities read, so values committed here take effect
     * when they start.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("accept_policy", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                READ_PHONE_STATE);
    }

    /** A finger on the pager: a tap, or a fling from fromX to toX. */
    private static void touch(View v, float fromX, float toX) {
        // All three events share downTime t, 10 ms apart. With fromX equal to toX this is a tap;
        // otherwise the move sits at the midpoint, for example 225 for a fling from 400 to 50.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        // Idling 400 ms lets page scrolling and any posted callbacks run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static View page(TutorialActivity t, int page) {
        // Only fragments the pager has already created are in the manager. A distant page must be
        // brought near first, as the second test does with setCurrentItem(3).
        for (Fragment f : t.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("page") == page) {
                return f.getView();
            }
        }
        // Reached when no created fragment carries that page number.
        throw new AssertionError("no page " + page);
    }

    private static int image(TutorialActivity t, int page) {
        // getCreatedFromResId returns the drawable resource id, which is compared with the
        // R.drawable constants.
        return shadowOf(((ImageView) page(t, page).findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainOpensItOnceAndTapsWalkFourPagesToMain() {
        // On this first start MainActivity launches the tutorial.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        // the next start polls instead; paused, so its timer stops
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().pause().get()).getNextStartedActivity());

        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = t.findViewById(R.id.pager);
        // The expected image, text and background colour of R.id.main for each page, indexed by
        // page number.
        int[] images = {R.drawable.guide1_en, R.drawable.guide2_en, R.drawable.guide3_en, R.drawable.guide4_en};
        int[] texts = {R.string.whatIsIceAngelText, R.string.youCanPressPanicButtonMessage,
                R.string.angelCanScanText, R.string.emergencyShareText};
        int[] colours = {t.getColor(R.color.background), t.getColor(R.color.red2), Color.rgb(242, 171, 48),
                Color.rgb(164, 164, 164)};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertEquals(images[i], image(t, i));
            assertEquals(t.getString(texts[i]), ((TextView) page(t, i).findViewById(R.id.content)).getText().toString());
            assertEquals(colours[i], ((ColorDrawable) t.findViewById(R.id.main).getBackground()).getColor());
            assertFalse(t.isFinishing());
            // A tap at x=200 advances one page. After the tap on the fourth page the activity
            // finishes instead, as the check after the loop expects.
            touch(pager, 200, 200);
        }
        assertTrue(t.isFinishing());
        intent = shadowOf(t).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The return to MainActivity carries FLAG_ACTIVITY_SINGLE_TOP, tested as a bit in the
        // flags.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void chineseImagesLastPageFlingAndHome() {
        // Language "ZH" switches the images to the _cn set. first_start false also lets the
        // tutorial be built directly.
        prefs.edit().putString("language", "ZH").putBoolean("first_start", false).commit();
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = t.findViewById(R.id.pager);
        assertEquals(R.drawable.guide1_cn, image(t, 0));
        // Jumps without smooth scrolling. The idle that follows lets the pager create page 3's
        // fragment, so page() can find it.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.guide4_cn, image(t, 3));
        // On the last page, a leftward fling from 400 to 50 leaves the tutorial just as a tap
        // does.
        touch(pager, 400, 50);
        assertTrue(t.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());

        t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The home button also finishes, but marks the started intent with nav_close set to true.
        t.findViewById(R.id.home).performClick();
        assertTrue(t.isFinishing());
        assertTrue(shadowOf(t).getNextStartedActivity().getBooleanExtra("nav_close", false));
    }
}
