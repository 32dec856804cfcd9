/*
 * Covers member sync: GetDataForSyncMemberActivity asks for this phone to join a premium account,
 * ConfirmActivity shows the pending request, and MainActivity picks up the account's answer. open
 * builds the member screen from intent extras, and memberSync submits it and returns the
 * ConfirmActivity intent, which the tests then pass on to the next screens. State between these
 * screens travels through the mySettings preferences. ice_id and accAnswer are written when the
 * request is sent and removed when it is withdrawn, and isPanicButtonSynced turns true only after
 * the backend approves this device's unique id.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.UuidHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-17: member sync, waiting for the account's approval, and the waiting screen. */
@RunWith(RobolectricTestRunner.class)
public class MemberSyncTest {

    private Application app;
    /**
     * Kept from Host.backend() so a test can approve the pending request on the server side.
     */
    private BackendServer backend;
    /**
     * The same mySettings file the screens read and write, so the asserts check the state the
     * screens leave behind.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RequestHelper.newInstance(app);
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    /** The member screen as panic setup opens it for a member of a premium account. */
    private GetDataForSyncMemberActivity open(String iceId, String phone, String email, String name) {
        // The name extra fills the field with id editEmail_member, and the phone extra is split
        // between the country spinner and the number field.
        Intent i = new Intent(app, GetDataForSyncMemberActivity.class).putExtra("member_id", iceId)
                .putExtra("phoneNumber", phone).putExtra("email", email).putExtra("name", name);
        return Robolectric.buildActivity(GetDataForSyncMemberActivity.class, i).setup().get();
    }

    /** Syncs Tom (a member of Anna) through the member screen; answers the ConfirmActivity intent. */
    private Intent memberSync() {
        GetDataForSyncMemberActivity a = open("456789012345", "+86 13800000004", "anna.lee@example.com", "Anna Lee");
        // Drops intents already recorded, so the wait below can only be met by the one this submit
        // starts.
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.submit_member_data_button).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void memberWaitsForApprovalThenMainShowsTheSyncedMember() {
        GetDataForSyncMemberActivity a = open("456789012345", "+86 13800000004", "anna.lee@example.com", "Anna Lee");
        assertEquals("Anna Lee", ((EditText) a.findViewById(R.id.editEmail_member)).getText().toString());
        assertEquals("+86 China", ((Spinner) a.findViewById(R.id.spinner_country_codes_member)).getSelectedItem());
        assertEquals("13800000004", ((EditText) a.findViewById(R.id.editPhoneNumber_member)).getText().toString());
        Intent confirm = memberSync();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The sync is not complete yet: the id is stored and accAnswer stays "waiting" until the
        // account answers.
        assertEquals("456789012345", prefs.getString("ice_id", ""));
        assertEquals("waiting", prefs.getString("accAnswer", ""));

        ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        assertTrue(((TextView) c.findViewById(R.id.tv_message)).getText().toString().contains("Anna Lee"));
        // OK closes the confirmation and goes to MainActivity, leaving the request pending.
        c.findViewById(R.id.btn_ok).performClick();
        assertTrue(c.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // Set before MainActivity is built, so it starts as it would on a later launch.
        prefs.edit().putBoolean("first_start", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the request waits, the status text is the cancel-request string and the phone is
        // not synced.
        assertEquals(main.getString(R.string.cancelRequest), ((TextView) main.findViewById(R.id.closedTextView)).getText().toString());
        assertFalse(prefs.getBoolean("isPanicButtonSynced", false));

        // The approval is made on the backend for this device's unique id and no call reaches
        // MainActivity, so the screen must notice the change itself; the test waits for
        // isPanicButtonSynced to flip.
        assertTrue(backend.approve(UuidHelper.getUniqueID(app)));
        assertTrue(Host.waitFor(() -> prefs.getBoolean("isPanicButtonSynced", false)));
        assertEquals("accept", prefs.getString("accAnswer", ""));
        // The name shown is the synced member's, not the one passed in the extras.
        assertEquals("Tom Lee", ((TextView) main.findViewById(R.id.panic_name)).getText().toString());
    }

    @Test
    public void memberScreenRulesAndServerError() {
        GetDataForSyncMemberActivity a = open("567890123456", "", "dan.wu@example.com", "Dan Wu");
        EditText number = a.findViewById(R.id.editPhoneNumber_member);
        Spinner spinner = a.findViewById(R.id.spinner_country_codes_member);
        // Even with a number typed, submit stays off until a country is chosen; here the spinner's
        // last entry is picked.
        number.setText("5550000003");
        assertFalse(a.findViewById(R.id.submit_member_data_button).isEnabled());
        spinner.setSelection(spinner.getCount() - 1);
        // Selection callbacks run on the main looper, so it is idled before the button is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.submit_member_data_button).isEnabled());
        // Four digits disable submit again, so the same length rule holds on this screen.
        number.setText("5550");
        assertFalse(a.findViewById(R.id.submit_member_data_button).isEnabled());
        number.setText("5550000003");
        a.findViewById(R.id.submit_member_data_button).performClick();
        // The account has no premium plan, so the server refuses, and its message appears as the
        // error on the number field, not as a toast.
        assertTrue(Host.waitFor(() -> number.getError() != null));
        assertEquals("The account has no premium plan", number.getError().toString());
    }

    @Test
    public void confirmCancelBackAndUpWithdrawTheRequest() {
        // Each way out of ConfirmActivity (the cancel button, back, and Up) gets a fresh sync,
        // because each withdrawal removes the stored request.
        for (int way = 0; way < 3; way++) {
            ActivityController<ConfirmActivity> c = Robolectric.buildActivity(ConfirmActivity.class, memberSync()).setup();
            if (way == 0) c.get().findViewById(R.id.btn_cancel).performClick();
            if (way == 1) c.get().onBackPressed();
            if (way == 2) c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // The test waits for accAnswer to be removed instead of checking at once, and ice_id
            // must be gone as well.
            assertTrue(Host.waitFor(() -> !prefs.contains("accAnswer")));
            assertFalse(prefs.contains("ice_id"));
            assertTrue(c.get().isFinishing());
            // Each way out lands on MainActivity; reading the intent from the application's queue
            // removes it, so the next pass starts with an empty queue.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        ActivityController<ConfirmActivity> c = Robolectric.buildActivity(ConfirmActivity.class, memberSync()).setup();
        // The WeChat button opens the store link held in WeChatSyncTest.STORE.
        c.get().findViewById(R.id.weChat_button).performClick();
        assertEquals(WeChatSyncTest.STORE, shadowOf(c.get()).getNextStartedActivity().getDataString());
    }
}
