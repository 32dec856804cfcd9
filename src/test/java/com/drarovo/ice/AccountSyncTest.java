/*
 * Exercises the account sync screen against the local backend: prefill from the intent extras and
 * the SIM, the rules that enable the submit button, a sync followed by login, a wrong password,
 * the forgot-password link and the offline path. build hands back an unstarted controller so a
 * test can set shadows before onCreate runs. Server answers come back on OkHttp threads and are
 * handled on the main looper, so every check that follows a request goes through Host.waitFor
 * instead of a single idle.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: account sync by phone and password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before RequestHelper.newInstance, so the system properties Host.backend sets are
        // already in place when the helper is created.
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        // Without this grant UuidHelper.getUniqueID returns "" and asks for the permission instead
        // of giving a device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RequestHelper.newInstance(app);
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    /** The account screen as panic setup opens it for an ICE id whose phone the server knows. */
    static ActivityController<GetDataForSyncAccountActivity> build(String iceId, String phone) {
        // member_id and phoneNumber are the extras the screen is opened with; the controller is
        // returned before setup() so shadows can be prepared first.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GetDataForSyncAccountActivity.class)
                .putExtra("member_id", iceId).putExtra("phoneNumber", phone);
        return Robolectric.buildActivity(GetDataForSyncAccountActivity.class, i);
    }

    @Test
    public void syncThenLoginStoresTheSessionAndCloses() {
        // "+86 13800000001" is split at the space: the "+86" part must select the spinner entry
        // "+86 China" and "13800000001" must fill the number field.
        GetDataForSyncAccountActivity a = build("123456789012", "+86 13800000001").setup().get();
        assertEquals("+86 China", ((Spinner) a.findViewById(R.id.spinner_country_codes)).getSelectedItem());
        assertEquals("13800000001", ((EditText) a.findViewById(R.id.editPhoneNumber)).getText().toString());
        // Disabled because the password field is still empty.
        assertFalse(a.findViewById(R.id.submit_account_data_button).isEnabled());
        ((EditText) a.findViewById(R.id.editPassword)).setText("anna1234");
        a.findViewById(R.id.submit_account_data_button).performClick();

        // The screen finishes only after both the sync and the login answers have been handled, so
        // this waits on isFinishing.
        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(prefs.getBoolean("isPanicButtonSynced", false));
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals("123456789012", prefs.getString("ice_id", ""));
        // the country's id, not its dialing code, goes to the server as phone_code
        assertEquals("46", prefs.getString("phone_code", ""));
        assertEquals("+86 13800000001", prefs.getString("phone_number", ""));
        // These values come from the backend's answers, so only their shape is checked: a
        // "device-" prefix and a 32-character token.
        assertTrue(prefs.getString("device_id", "").startsWith("device-"));
        assertEquals(32, prefs.getString("token", "").length());
        assertEquals("accept", prefs.getString("accAnswer", ""));
        // what Main's token refresh logs in with
        assertEquals("anna.lee@example.com", prefs.getString("login", ""));
        assertEquals("anna1234", prefs.getString("password", ""));
    }

    @Test
    public void countryListPrefillAndSubmitRules() {
        // With ZH the spinner's hint row and country names are Chinese, as asserted below.
        prefs.edit().putString("language", "ZH").commit();
        ActivityController<GetDataForSyncAccountActivity> c = build("123456789012", "+1 5550000003");
        TelephonyManager tm = (TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country and line number are set before setup(), because the prefill happens while
        // the screen is created.
        shadowOf(tm).setSimCountryIso("cn");
        shadowOf(tm).setLine1Number("+8613800000009");
        GetDataForSyncAccountActivity a = c.setup().get();
        Spinner spinner = a.findViewById(R.id.spinner_country_codes);
        assertEquals("国家代码", spinner.getItemAtPosition(0));
        assertEquals("+86 China", spinner.getItemAtPosition(1));
        assertEquals("+886 Taiwan, China", spinner.getItemAtPosition(spinner.getCount() - 1));
        assertFalse(((android.widget.ArrayAdapter<?>) spinner.getAdapter()).isEnabled(0));
        // the SIM wins over the number the server gave
        assertEquals(1, spinner.getSelectedItemPosition());
        EditText number = a.findViewById(R.id.editPhoneNumber);
        // The line number "+8613800000009" shows in the field without its dialing code, as
        // "13800000009".
        assertEquals("13800000009", number.getText().toString());

        ((EditText) a.findViewById(R.id.editPassword)).setText("x");
        // An 11-digit number, a country and any non-empty password are enough to enable submit.
        assertTrue(a.findViewById(R.id.submit_account_data_button).isEnabled());
        number.setText("1234");
        // Four digits are too few, so submit turns off again.
        assertFalse(a.findViewById(R.id.submit_account_data_button).isEnabled());
        number.setText("12345");
        spinner.setSelection(0);
        // Spinner selection changes are delivered by a posted message, so the looper must run
        // before the button state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The number is now long enough, but the hint row counts as no country, so submit stays
        // off.
        assertFalse(a.findViewById(R.id.submit_account_data_button).isEnabled());
    }

    @Test
    public void wrongPasswordOfflineAndForgotPassword() {
        GetDataForSyncAccountActivity a = build("123456789012", "+86 13800000001").setup().get();
        ((EditText) a.findViewById(R.id.editPassword)).setText("wrong");
        a.findViewById(R.id.submit_account_data_button).performClick();
        // The error dialog shows only after the login answer is handled, hence the wait.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("Wrong ICE ID or password", dialogText());
        // A rejected login stores no synced state.
        assertFalse(prefs.getBoolean("isPanicButtonSynced", false));
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.tv_forgot).performClick();
        // With no stored language the reset page opens with lang=en.
        assertEquals("https://www.rescue-service.example/#/forget-password/email?/&lang=en",
                shadowOf(a).getNextStartedActivity().getDataString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; the dialog is checked straight after the click with
        // no wait, so the screen refuses before sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.submit_account_data_button).performClick();
        assertEquals(a.getString(R.string.no_internet_message), dialogText());
    }

    /**
     * Reads the latest dialog's text from android.R.id.message, the standard AlertDialog message
     * view.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
