/*
 * Exercises account sync by WeChat on GetDataForSyncAccountActivity, plus the PIN screen
 * VerificationCodeActivity, against the test backend. weChatAnswers() sends an authorisation
 * response through the WeChat SDK's MMessageActV2 to the app's WXEntryActivity, which leaves the
 * code in the static WXEntryActivity.token. weChatSync() clicks the WeChat button, pauses the
 * account screen, delivers the answer, then resumes it. The token is still set before the resume
 * and cleared after it, so the pause and resume order matters. Outcomes are read from mySettings,
 * started intents, field errors and dialogs.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.UuidHelper;
import com.drarovo.ice.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-15: account sync by WeChat, and the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class WeChatSyncTest {

    /**
     * The store page the account screen opens when WeChat is not installed; it is compared with
     * the started intent's data string.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.tencent.mm&hl=en";
    private Application app;
    /**
     * Kept so the tests can read the PIN the backend issued for this device's uuid.
     */
    private BackendServer backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RequestHelper.newInstance(app);
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // The static flag would otherwise carry over from an earlier test in the same process.
        GetDataForSyncAccountActivity.IsFromVerification = false;
    }

    /** WeChat stands in here: it answers the authorisation to the app's WXEntryActivity, as its SDK sends it. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Addresses the response to this app's own package. send() starts an activity, and the
        // shadow captures that intent as the next started one.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.launchMode = 0;
        args.bundle = b;
        MMessageActV2.send(app, args);
        Intent i = shadowOf(app).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
        // WXEntryActivity finishes as soon as it has handled the response.
        assertTrue(entry.isFinishing());
    }

    /** The account screen asks WeChat (not installed here: its store page opens), WeChat answers, the screen resumes. */
    private void weChatSync(ActivityController<GetDataForSyncAccountActivity> c, String code) {
        c.get().findViewById(R.id.weChat_button).performClick();
        assertEquals(STORE, shadowOf(c.get()).getNextStartedActivity().getDataString());
        // Paused before the answer arrives, so the resume below is what picks the token up.
        c.pause();
        weChatAnswers(code);
        assertEquals(code, WXEntryActivity.token);
        c.resume();
        // Resuming consumes the token and clears it, so a later resume does not send the same code
        // again.
        assertNull(WXEntryActivity.token);
        // Waits for the sync request started by that resume to be answered.
        Host.waitFor(() -> c.get().findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void linkedWeChatSyncsAndLogsIn() {
        ActivityController<GetDataForSyncAccountActivity> c = AccountSyncTest.build("123456789012", "+86 13800000001").setup();
        weChatSync(c, "wx-code-anna");
        assertTrue(Host.waitFor(c.get()::isFinishing));
        assertTrue(prefs.getBoolean("isPanicButtonSynced", false));
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals("123456789012", prefs.getString("ice_id", ""));
        // These are values stored from the server's answer once the sync succeeds.
        assertEquals("46", prefs.getString("phone_code", ""));
        assertEquals("accept", prefs.getString("accAnswer", ""));
    }

    @Test
    public void newWeChatUserEntersThePinThenSyncs() {
        ActivityController<GetDataForSyncAccountActivity> c = AccountSyncTest.build("123456789012", "+86 13800000001").setup();
        // This code belongs to a WeChat user not yet linked, so the PIN screen is started instead
        // of the account screen finishing.
        weChatSync(c, "wx-code-new");
        Intent pinIntent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VerificationCodeActivity.class.getName(), pinIntent.getComponent().getClassName());

        c.pause();
        VerificationCodeActivity v = Robolectric.buildActivity(VerificationCodeActivity.class, pinIntent).setup().get();
        EditText code = v.findViewById(R.id.editCode);
        // The backend returns the PIN it issued for this device's uuid, so the test can type the
        // real one.
        String pin = backend.pin(UuidHelper.getUniqueID(app));
        // Five digits keep submit disabled. The full six enable it and are shown split three and
        // three.
        code.setText(pin.substring(0, 5));
        assertFalse(v.findViewById(R.id.submit_code).isEnabled());
        code.setText(pin);
        assertEquals(pin.substring(0, 3) + " " + pin.substring(3), code.getText().toString());
        v.findViewById(R.id.submit_code).performClick();
        // The PIN screen finishes once the server accepts the code.
        assertTrue(Host.waitFor(v::isFinishing));

        // back on the account screen WeChat is asked again; now linked, the sync goes through
        c.resume();
        // Resuming asks WeChat again, which opens the store page a second time.
        assertEquals(STORE, shadowOf(c.get()).getNextStartedActivity().getDataString());
        c.pause();
        // The same code is now linked, so this sync closes the account screen.
        weChatAnswers("wx-code-new");
        c.resume();
        assertTrue(Host.waitFor(c.get()::isFinishing));
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals("123456789012", prefs.getString("ice_id", ""));
    }

    @Test
    public void wrongPinUnknownCodeAndNotAnAccount() {
        // a WeChat user not linked to Dan's account: 201, then a wrong PIN (406) shown back on the account screen
        ActivityController<GetDataForSyncAccountActivity> c = AccountSyncTest.build("234567890123", "+1 5550000003").setup();
        weChatSync(c, "wx-code-new");
        Intent pinIntent = shadowOf(c.get()).getNextStartedActivity();
        c.pause();
        VerificationCodeActivity v = Robolectric.buildActivity(VerificationCodeActivity.class, pinIntent).setup().get();
        String pin = backend.pin(UuidHelper.getUniqueID(app));
        ((EditText) v.findViewById(R.id.editCode)).setText(pin.equals("000000") ? "111111" : "000000");
        // Typing either "000000" or "111111", whichever differs from the issued PIN, makes the
        // code wrong.
        v.findViewById(R.id.submit_code).performClick();
        assertTrue(Host.waitFor(v::isFinishing));
        c.resume();
        // The 406 answer appears as an error on the weChatErrorMessage field and produces no
        // toast.
        assertEquals("Wrong verification code", ((EditText) c.get().findViewById(R.id.weChatErrorMessage)).getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A code the backend does not know yields an authorisation-failed dialog.
        weChatSync(c, "not-a-code");
        assertEquals("WeChat authorization failed", AccountSyncTest.dialogText());
        // Dismissed so that the next dialogText() reads the newer dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // A member id is rejected as not an account, even with a linked WeChat code, and no sync
        // flag is written.
        ActivityController<GetDataForSyncAccountActivity> m = AccountSyncTest.build("456789012345", "+86 13800000004").setup();
        weChatSync(m, "wx-code-anna");
        assertEquals("This ICE ID is not an account", AccountSyncTest.dialogText());
        assertFalse(prefs.getBoolean("isPanicButtonSynced", false));
    }
}
