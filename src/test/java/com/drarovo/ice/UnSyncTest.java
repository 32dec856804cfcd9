/*
 * Checks UnSyncConfirmActivity's unsync button against the test backend. setUp first unsyncs this
 * device's uuid on the server, so the server holds no sync for it, then seeds mySettings as if the
 * phone were synced and logged in. A server-side unsync removes the sync keys, stops push and
 * closes the screen after a delay. A server error is toasted and leaves the keys in place, and
 * with no network a dialog is shown and Cancel closes the screen.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.UuidHelper;
import com.google.gson.JsonObject;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: unsync this phone on the server, then forget it here. */
@RunWith(RobolectricTestRunner.class)
public class UnSyncTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * The device id from UuidHelper, which the server uses to key this phone's sync.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        RequestHelper.newInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        uuid = UuidHelper.getUniqueID(app);
        // A synchronous call whose response is ignored, so it works whether or not the device was
        // synced before.
        RequestHelper.unSync(uuid).execute();
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        prefs.edit().putString("language", "EN").putBoolean("isPanicButtonSynced", true)
                .putString("ice_id", "123456789012").putString("token", "t").putBoolean("isLoggedIn", true).commit();
    }

    /**
     * Returns right after the click; callers wait for whatever outcome they expect.
     */
    private UnSyncConfirmActivity clickUnsync() {
        UnSyncConfirmActivity a = Robolectric.buildActivity(UnSyncConfirmActivity.class).setup().get();
        a.findViewById(R.id.btn_UnSync).performClick();
        return a;
    }

    @Test
    public void unsyncForgetsThePhoneAndCloses() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("member_id", "123456789012");
        body.addProperty("password", "anna1234");
        body.addProperty("uuid", uuid);
        // The device is synced on the server first, so the unsync triggered by the button
        // succeeds.
        assertTrue(RequestHelper.syncDevice(body).execute().isSuccessful());

        UnSyncConfirmActivity a = clickUnsync();
        // Removal of ice_id marks that the response has been handled; the other keys are checked
        // after it.
        assertTrue(Host.waitFor(() -> !prefs.contains("ice_id")));
        for (String key : new String[]{"isPanicButtonSynced", "token", "isLoggedIn"}) {
            assertFalse(key, prefs.contains(key));
        }
        // Only the sync and login keys are removed; language survives.
        assertEquals("EN", prefs.getString("language", ""));
        assertTrue(JPushInterface.isPushStopped(app));
        // After the unsync, the server answers 404 when checking this uuid.
        assertEquals(404, RequestHelper.checkSync(uuid).execute().code());
        assertFalse(a.isFinishing());
        // Closing is delayed. The activity is still open until the looper is advanced 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverErrorIsToastedAndKeepsTheKeys() {
        UnSyncConfirmActivity a = clickUnsync();
        // With no sync on the server, the unsync fails, its message is toasted and the screen
        // still finishes.
        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals("This phone is not synced", ShadowToast.getTextOfLatestToast());
        assertEquals("123456789012", prefs.getString("ice_id", ""));
        assertTrue(prefs.getBoolean("isPanicButtonSynced", false));
    }

    @Test
    public void offlineShowsTheInternetDialogAndCancelCloses() {
        // A null active network makes the click show the no-internet dialog instead of sending the
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UnSyncConfirmActivity a = clickUnsync();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.no_internet_message), shadowOf(d).getMessage().toString());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());
    }
}
