/*
 * Robolectric tests of PrivacyPolicyActivity, the consent gate whose answer is the "accept_policy"
 * flag in the "mySettings" preferences. Each test builds the activity through launch(), then works
 * the dialog's agree and exit buttons or its two link spans. It then checks the stored flag,
 * whether the activity finishes, and which intent it started next. setUp calls Host.backend() and
 * fetches the same preferences file the activity reads, so a test can preset or inspect the flag.
 */
package com.drarovo.ice;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        // Using the name "mySettings" gives the preferences the activity reads, so a value written
        // here before launch() is what the gate sees.
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    private static PrivacyPolicyActivity launch() {
        // setup() runs the activity through create, start and resume, so the dialog is already
        // showing, or the forward already done, when this returns.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
    }

    @Test
    public void agreeStoresConsentAndOpensMain() {
        PrivacyPolicyActivity gate = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.textView_message_start);
        // The start text is the four message strings joined in order; comparing plain text means
        // the link spans inside it don't affect the check.
        assertEquals(app.getString(R.string.privacy_policy_message1) + app.getString(R.string.privacy_policy_message2)
                + app.getString(R.string.privacy_policy_message3) + app.getString(R.string.privacy_policy_message4),
                message.getText().toString());

        dialog.findViewById(R.id.agree).performClick();
        // Advancing the main looper 100 ms runs work the agree click posted with a short delay
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(prefs.getBoolean("accept_policy", false));
        assertFalse(dialog.isShowing());
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitLeavesAndLinksCarryTheLanguage() {
        PrivacyPolicyActivity gate = launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textView_message_start);
        // The text is Spanned because it holds links; exactly two ClickableSpans are expected, the
        // privacy link first and the terms link second, as the asserted URLs show.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // the app start stored EN; the user's later choice of Chinese is read at the click
        links[0].onClick(message);
        assertEquals("https://www.app-portal.example/#/privacyapp?logout=1&lang=en-US",
                shadowOf(gate).getNextStartedActivity().getDataString());
        // commit() writes at once, so the next click reads "ZH" and its URL carries lang=zh-CN
        // instead of en-US.
        prefs.edit().putString("language", "ZH").commit();
        links[1].onClick(message);
        assertEquals("https://www.app-portal.example/#/terms?logout=1&lang=zh-CN",
                shadowOf(gate).getNextStartedActivity().getDataString());

        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(gate.isFinishing());
        assertFalse(prefs.getBoolean("accept_policy", false));
        // getNextStartedActivity pops a queue; both link intents were already taken above, so null
        // here means exit started nothing.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void acceptedPolicyOnlyForwards() {
        // Consent already stored before launch: the gate must show no dialog and forward straight
        // to MainActivity, finishing itself.
        prefs.edit().putBoolean("accept_policy", true).commit();
        PrivacyPolicyActivity gate = launch();
        // Robolectric resets the latest dialog between tests, so null means this launch created
        // none.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }
}
