/*
 * Drives GetDataForEmergencyAlertActivity, the screen that sends an alert on behalf of a member,
 * and the CallActivity it opens, with PanicCountdownTest's Geocoding shadow standing in for
 * Geocoder. setUp points the app at the test backend through Host, grants phone-state and location
 * permissions, creates the RequestHelper instance and plants a GPS last known fix, so any alert
 * sent carries those coordinates. The alert helper marks this phone synced, opens the form,
 * submits it and returns the intent the screen starts. The call-screen test feeds that intent
 * straight into CallActivity. The last test walks the form's enable rules and then its three
 * failure paths in turn.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovo.ice.network.RequestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: an alert for a member sent from this phone, and the screen that follows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicCountdownTest.Geocoding.class)
public class MemberAlertTest {

    /**
     * The application, cast to App; setUp and open build everything from it.
     */
    App app;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RequestHelper.newInstance(app);
        // Stamped with the current time so its age does not make it stale;
        // memberAlertOpensCallActivity expects exactly these two values back.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // Planted on the application's LocationManager before any screen is built, so the alert
        // screen finds it as the GPS last known location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * setup() runs create, start, resume and visible, so the returned screen is live; member_id is
     * the ICE id the alert is sent for.
     */
    GetDataForEmergencyAlertActivity open(String memberId) {
        return Robolectric.buildActivity(GetDataForEmergencyAlertActivity.class,
                new Intent(app, GetDataForEmergencyAlertActivity.class).putExtra("member_id", memberId)).setup().get();
    }

    /** With this phone synced (no SIM number), the form is prefilled and sent for Tom Lee. */
    Intent alertForTom() {
        // A synced flag plus a stored phone_number is what the form prefills from: "+86
        // 13800000009" is split so the spinner shows "+86 China" and the field keeps
        // "13800000009".
        app.getSharedPreferences("mySettings", 0).edit().putBoolean("isPanicButtonSynced", true)
                .putString("phone_number", "+86 13800000009").commit();
        // An ICE id the backend accepts; the error test uses one it does not know.
        GetDataForEmergencyAlertActivity a = open("456789012345");
        assertEquals("+86 China", ((Spinner) a.findViewById(R.id.spinner_country_codes_for_alert)).getSelectedItem());
        assertEquals("13800000009", ((EditText) a.findViewById(R.id.edit_phone_number_for_alert)).getText().toString());
        View submit = a.findViewById(R.id.submit_account_data_button_for_alert);
        // Already enabled, because both prefilled fields pass the form's checks without any
        // typing.
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The send completes asynchronously, so the test waits until a next activity has been
        // started instead of checking straight after the click.
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // getNextStartedActivity removes the intent from the queue, so each call to this helper
        // returns it once.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void memberAlertOpensCallActivity() {
        Intent call = alertForTom();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // With a delta of 0 the planted fix must arrive untouched; no coordinate correction is
        // applied on this path.
        assertEquals(31.2304, call.getDoubleExtra("latitude", 0), 0);
        assertEquals(121.4737, call.getDoubleExtra("longitude", 0), 0);
        // sent as a normal alert with China's country id as the code
        assertEquals("46", call.getStringExtra("phone_code"));
        // The stored number is passed on whole, country prefix included.
        assertEquals("+86 13800000009", call.getStringExtra("phone_number"));
    }

    @Test
    public void callActivityShowsThanksAddressAndDialRows() {
        // Loads one three-line address into the shadow geocoder; the address text joins the lines
        // with each one followed by ", ", hence the trailing separator.
        PanicCountdownTest.Geocoding.threeLines();
        // The intent is the one the alert screen really built from the server's reply, so
        // CallActivity is checked against that reply.
        CallActivity c = Robolectric.buildActivity(CallActivity.class, alertForTom()).setup().get();
        assertEquals("Thank you for helping Tom Lee", ((TextView) c.findViewById(R.id.tv_thank)).getText().toString());
        assertEquals("The emergency contacts of Tom Lee have been alerted. Angel number: +86 13800000009",
                ((TextView) c.findViewById(R.id.tv_tour_alert)).getText().toString());
        assertEquals("Your current location:\n1 Main St, Dongcheng, Beijing, ",
                ((TextView) c.findViewById(R.id.address_text)).getText().toString());
        ViewGroup rows = c.findViewById(R.id.layout_call);
        // One row per contact in the reply; this member has exactly one.
        assertEquals(1, rows.getChildCount());
        assertEquals("Anna Lee", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("+86 13800000001", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_phone)).getText().toString());
        // The call button opens the dialer with the contact's number as a tel: URI; ACTION_DIAL
        // only fills in the dialer and places no call.
        rows.getChildAt(0).findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+86 13800000001", dial.getData().toString());
    }

    @Test
    public void submitNeedsCompleteFormAndReportsErrors() throws Exception {
        // An ICE id the backend does not know, and nothing stored in mySettings, so the spinner
        // starts at position 0 and submit stays off until a country is chosen.
        GetDataForEmergencyAlertActivity a = open("999999999999");
        Spinner country = a.findViewById(R.id.spinner_country_codes_for_alert);
        EditText number = a.findViewById(R.id.edit_phone_number_for_alert);
        View submit = a.findViewById(R.id.submit_account_data_button_for_alert);
        assertEquals(0, country.getSelectedItemPosition());
        number.setText("13800000009");
        assertFalse(submit.isEnabled());
        country.setSelection(46);
        // Spinner selection callbacks are posted, so the main looper is idled before the button is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+86 China", country.getSelectedItem());
        assertTrue(submit.isEnabled());
        // Four digits disable submit and five enable it, so the minimum length of the number is
        // five.
        number.setText("1380");
        assertFalse(submit.isEnabled());
        number.setText("13800");
        assertTrue(submit.isEnabled());

        // the server's error is a toast and the form stays
        submit.performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("This ICE ID does not exist", ShadowToast.getTextOfLatestToast());
        // The progress bar is hidden again and the screen stays open, so the user can correct the
        // form and send again.
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(a.isFinishing());

        // an error page that is not JSON: the generic error
        Host.badGateway();
        submit.performClick();
        assertTrue(Host.waitFor(() -> app.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(a.isFinishing());

        // offline: the dialog, nothing sent
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet_message), shadowOf(d).getMessage().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }
}
