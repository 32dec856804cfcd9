/*
 * Exercises the panic countdown in CancelPanicAlertActivity, the alert it sends when the countdown
 * runs out, the location attached to that alert, and MyCallActivity, which shows the result. setUp
 * syncs this device through RequestHelper.syncDevice and stores the returned phone code and number
 * in mySettings, so every test begins from a synced phone. start plays the system's part for
 * TimerService: it creates the service, registers its binder for bindService, builds the screen
 * with an optional last GPS fix, and then delivers the start command the screen requested. Time
 * moves only when idle advances the main looper's clock, and gps feeds fixes through the shadow
 * LocationManager. Both this class and MemberAlertTest apply the nested Geocoding shadow through
 * @Config.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.sync_device_model.JsonParamsBuilder;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceModel;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.utils.Helper;
import com.drarovo.ice.utils.TimerService;
import com.drarovo.ice.utils.UuidHelper;
import com.tencent.map.geolocation.TencentLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 19: the countdown, the location it sends, the alert's results and MyCallActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicCountdownTest.Geocoding.class)
public class PanicCountdownTest {

    /** Stands in for the device's geocoding service: every lookup finds the addresses set here. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static, and only threeLines clears or fills it; until then every lookup returns an empty
         * list.
         */
        static final List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return found;
        }

        /**
         * Replaces any earlier entries with one address of three lines, which the screens render
         * as "1 Main St, Dongcheng, Beijing, ".
         */
        static void threeLines() {
            Address a = new Address(Locale.ENGLISH);
            a.setAddressLine(0, "1 Main St");
            a.setAddressLine(1, "Dongcheng");
            a.setAddressLine(2, "Beijing");
            found.clear();
            found.add(a);
        }
    }

    App app;
    /**
     * Held in fields because each start replaces them, and the tests then pause, stop or inspect
     * the latest ones.
     */
    ServiceController<TimerService> timer;
    ActivityController<CancelPanicAlertActivity> screen;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RequestHelper.newInstance(app);
        // this phone synced to Anna's account, stored as the account sync screen stores it
        SyncDeviceModel m = new SyncDeviceModel();
        m.setUuid(UuidHelper.getUniqueID(app));
        m.setMemberId("123456789012");
        m.setPassword("anna1234");
        m.setEmail("");
        m.setPhoneCode("46");
        m.setPhoneNumber("+86 13800000009");
        // Executed synchronously, so the phone code and number stored below are exactly what the
        // server returned for this sync.
        Response<SyncDeviceResult> r = RequestHelper.syncDevice(JsonParamsBuilder.getJsonSyncDeviceModel(m)).execute();
        // ice_id is the synced account's own id, so the alert goes out for that account;
        // alertErrorsShowDialogsThatClose overwrites it to provoke the server's error.
        app.getSharedPreferences("mySettings", 0).edit().putBoolean("isPanicButtonSynced", true)
                .putString("ice_id", "123456789012").putString("phone_code", r.body().phone.code)
                .putString("phone_number", r.body().phone.number).commit();
    }

    /** Opens the countdown; the test plays the system's part: it runs the service the screen starts and binds. */
    CancelPanicAlertActivity start() {
        // Null means the GPS provider has no last known fix.
        return start(null);
    }

    /** lastGpsFix: the GPS provider's last known fix when the screen opens. */
    CancelPanicAlertActivity start(Location lastGpsFix) {
        // The service is created first and its binder registered, so the screen's bindService call
        // is answered with this instance.
        timer = Robolectric.buildService(TimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class),
                timer.get().onBind(null));
        screen = Robolectric.buildActivity(CancelPanicAlertActivity.class).create();
        // Planted between create and start, so the fix is in place when the later lifecycle steps
        // read the last known location.
        shadowOf(screen.get().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastGpsFix);
        screen.start().postCreate(null).resume().visible();
        // The shadow only records the startService call, so the test checks its target and then
        // delivers the start command itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        timer.startCommand(0, 1);
        return screen.get();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; idle(0) only runs
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Shared across calls, so every fix is stamped later than the one before: the first at 20 s,
     * the third at 60 s.
     */
    static int fixes;

    static void gps(CancelPanicAlertActivity a, String provider, double lat, double lng, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        // 20 s apart, so the providers' 10 s rate lets each one through
        fix.setElapsedRealtimeNanos(++fixes * 20_000_000_000L);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Lets the location callbacks the shadow queued run before the caller checks the result.
        idle(0);
    }

    /** Runs the countdown to its end and waits for the screen it opens. */
    Intent countdownToResult(CancelPanicAlertActivity a) {
        // Ten seconds covers the whole countdown; the screen then sends the alert, and the test
        // waits for the reply and for the next screen to start.
        idle(10000);
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void countdownSendsPanicAlertWithLocation() {
        CancelPanicAlertActivity a = start();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        gps(a, LocationManager.GPS_PROVIDER, 39.9, 116.4, 5);
        idle(1500);
        // At 1.5 s the count reads 8 in both places: in the {timer} placeholder of the message and
        // on the button's second line.
        assertEquals(app.getString(R.string.youHaveTriggeredPanicButton).replace("{timer}", "8"),
                ((TextView) a.findViewById(R.id.cancel_panic_text)).getText().toString());
        assertEquals("Cancel\n8", ((TextView) a.findViewById(R.id.cancel_panic_button)).getText().toString());
        assertTrue(a.afd.getLength() > 0);

        Intent next = countdownToResult(a);
        assertEquals(MyCallActivity.class.getName(), next.getComponent().getClassName());
        // Beijing's Android fix is sent in GCJ-02
        assertEquals(39.901404, next.getDoubleExtra("latitude", 0), 1e-5);
        assertEquals(116.406243, next.getDoubleExtra("longitude", 0), 1e-5);
        assertEquals("+86 13800000009", next.getStringExtra("phone_number"));
        // alertResult carries the server's raw JSON reply for MyCallActivity to parse; it must
        // name the synced account's holder.
        assertTrue(next.getStringExtra("alertResult").contains("\"full_name\":\"Anna Lee\""));
        assertTrue(a.isFinishing());
        // Once the result screen is opened the service ends itself through stopSelf.
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
    }

    @Test
    public void resultShowsMessageAddressAndContactRows() {
        CancelPanicAlertActivity a = start();
        Geocoding.threeLines();
        // Built from a real countdown result, so the rows reflect the server's actual reply.
        MyCallActivity m = Robolectric.buildActivity(MyCallActivity.class, countdownToResult(a)).setup().get();
        assertEquals(app.getString(R.string.triggerPanicSuccessfulMessage).replace("{phone}", "+86 13800000009"),
                ((TextView) m.findViewById(R.id.tv_tour_alert)).getText().toString());
        assertEquals("Your current location:\n1 Main St, Dongcheng, Beijing, ",
                ((TextView) m.findViewById(R.id.address_text)).getText().toString());
        ViewGroup rows = m.findViewById(R.id.layout_call);
        // The reply holds two contacts, one with a phone and one without, and each gets its own
        // row.
        assertEquals(2, rows.getChildCount());
        View ben = rows.getChildAt(0), carol = rows.getChildAt(1);
        assertEquals("Ben Lee", ((TextView) ben.findViewById(R.id.tv_name)).getText().toString());
        ben.findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+86 13800000002", dial.getData().toString());
        // no phone: the name is blank, so the row shows and copies the email
        assertEquals("carol.wu@example.com", ((TextView) carol.findViewById(R.id.tv_name)).getText().toString());
        // Without a phone the same button reads "Copy" and copies the email to the clipboard; no
        // activity is started.
        TextView copy = carol.findViewById(R.id.btn_call);
        assertEquals("Copy", copy.getText().toString());
        copy.performClick();
        assertEquals("carol.wu@example.com", app.getSystemService(ClipboardManager.class).getText().toString());
        assertNull(shadowOf(m).getNextStartedActivity());
        // no phone and a name: the row shows the name and copies the email
        m = Robolectric.buildActivity(MyCallActivity.class, new Intent(app, MyCallActivity.class).putExtra("alertResult",
                "{\"contacts\":[{\"full_name\":\"Dan Wu\",\"email\":\"dan.wu@example.com\",\"phone\":false}]}")).setup().get();
        View dan = ((ViewGroup) m.findViewById(R.id.layout_call)).getChildAt(0);
        assertEquals("Dan Wu", ((TextView) dan.findViewById(R.id.tv_name)).getText().toString());
        dan.findViewById(R.id.btn_call).performClick();
        assertEquals("dan.wu@example.com", app.getSystemService(ClipboardManager.class).getText().toString());
    }

    @Test
    public void cancelAndBackStopTheCountdown() {
        CancelPanicAlertActivity a = start();
        idle(2000);
        // Cancelling at 2 s finishes the screen and stops the service; idling past the 10 s mark
        // then shows no send was started, since the progress bar stays hidden.
        a.findViewById(R.id.cancel_panic_button).performClick();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        idle(10000);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());

        CancelPanicAlertActivity b = start();
        idle(2000);
        // Back does the same as the cancel button, checked on a fresh screen and service.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        idle(10000);
        assertEquals(View.GONE, b.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void resultInTheBackgroundShowsOnResume() {
        CancelPanicAlertActivity a = start();
        idle(9900);
        // Paused at 9.9 s, so the countdown runs out at 10 s while the screen is in the
        // background.
        screen.pause();
        idle(200);
        // The reply is held in pendingResponse and MyCallActivity is not started yet.
        assertTrue(Host.waitFor(() -> a.pendingResponse != null));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // Coming back to the foreground opens the held result at once.
        screen.stop().restart().resume();
        assertEquals(MyCallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertErrorsShowDialogsThatClose() throws Exception {
        // a phone synced to Anna sends for another ICE id: the server's message
        app.getSharedPreferences("mySettings", 0).edit().putString("ice_id", "345678901234").commit();
        CancelPanicAlertActivity a = start();
        idle(10000);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This phone is not synced to this ICE ID", shadowOf(d).getMessage().toString());
        // Closing the dialog with its positive button finishes the screen without opening
        // MyCallActivity.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // an error page that is not JSON, then no server reachable: the error dialog
        for (boolean reachable : new boolean[]{true, false}) {
            // Cleared so the wait below can only see this pass's dialog, not the one from before.
            ShadowAlertDialog.reset();
            if (reachable) {
                Host.badGateway();
            } else {
                // With no server reachable the request fails outright, and the same generic error
                // dialog appears as for an unreadable reply.
                Host.unreachable();
            }
            CancelPanicAlertActivity b = start();
            idle(10000);
            assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.error_message), shadowOf(d).getMessage().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(b.isFinishing());
        }
    }

    @Test
    public void chinaCorrectionOnlyInsideChina() {
        // A fix at (39.9, 116.4) moves to (39.901404, 116.406243), about 0.0014 degrees north and
        // 0.0062 east, while (51.5, -0.12) comes back exactly as given.
        assertEquals(39.901404, Helper.getCorrectLatLongChina(app, 39.9, 116.4).lat, 1e-5);
        assertEquals(116.406243, Helper.getCorrectLatLongChina(app, 39.9, 116.4).lng, 1e-5);
        assertEquals(51.5, Helper.getCorrectLatLongChina(app, 51.5, -0.12).lat, 0);
        assertEquals(-0.12, Helper.getCorrectLatLongChina(app, 51.5, -0.12).lng, 0);
    }

    @Test
    public void androidFixesKeepTheBestOne() {
        CancelPanicAlertActivity a = start();
        gps(a, LocationManager.GPS_PROVIDER, 30.1, 120.1, 20);
        // a less accurate network fix is ignored, a more accurate one taken, GPS always
        gps(a, LocationManager.NETWORK_PROVIDER, 30.2, 120.2, 50);
        // 30.1 holds, because the 50 m network fix loses to the 20 m fix already kept.
        assertEquals(30.1, app.getLatitude(), 0);
        gps(a, LocationManager.NETWORK_PROVIDER, 30.3, 120.3, 10);
        // The 10 m network fix beats 20 m, so 30.3 replaces it.
        assertEquals(30.3, app.getLatitude(), 0);
        gps(a, LocationManager.GPS_PROVIDER, 30.4, 120.4, 80);
        // GPS wins even at 80 m, worse than the 10 m held.
        assertEquals(30.4, app.getLatitude(), 0);
        // paused, the screen stops listening
        screen.pause();
        gps(a, LocationManager.GPS_PROVIDER, 30.5, 120.5, 5);
        // After the pause the 5 m GPS fix is not received, so 30.4 stays.
        assertEquals(30.4, app.getLatitude(), 0);
    }

    @Test
    public void staleAndroidFixIsSentAsZero() {
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(39.9);
        old.setLongitude(116.4);
        // Eleven minutes old when the screen opens: the screen still takes it (39.9 below), but
        // because of its age 0 and 0 are what is sent.
        old.setTime(System.currentTimeMillis() - 11 * 60 * 1000);
        CancelPanicAlertActivity a = start(old);
        assertEquals(39.9, app.getLatitude(), 0);
        Intent next = countdownToResult(a);
        assertEquals(0, next.getDoubleExtra("latitude", -1), 0);
        assertEquals(0, next.getDoubleExtra("longitude", -1), 0);
    }

    @Test
    public void tencentFixIsSentAsItIs() {
        CancelPanicAlertActivity a = start();
        // A dynamic proxy answers only getLatitude and getLongitude; every other TencentLocation
        // method returns null.
        TencentLocation fix = (TencentLocation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TencentLocation.class}, (p, m, args) -> m.getName().equals("getLatitude") ? 31.2304
                        : m.getName().equals("getLongitude") ? 121.4737 : null);
        // Delivered straight to the screen's location callback.
        a.onLocationChanged(fix, 0, "");
        // Android fixes no longer overwrite it, and it is not corrected again
        gps(a, LocationManager.GPS_PROVIDER, 39.9, 116.4, 5);
        Intent next = countdownToResult(a);
        // 31.2304 and 121.4737 arrive with a delta of 0, and the later 39.9, 116.4 GPS fix has no
        // effect on what is sent.
        assertEquals(31.2304, next.getDoubleExtra("latitude", 0), 0);
        assertEquals(121.4737, next.getDoubleExtra("longitude", 0), 0);
    }
}
