/*
 * Drives SyncPanicButtonActivity under Robolectric against the backend that Host.backend()
 * provides, covering the ICE ID field, its verify request and where each answer leads. Each test
 * builds its own activity. verify() types an id, clicks submit and then blocks until the progress
 * bar is no longer visible, so the assertions that follow see the handled response. Started
 * activities, field errors and dialogs are read back through Robolectric shadows, and dialogText()
 * reads the message of the most recent dialog.
 */
package com.drarovo.ice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.scanner.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-12: panic setup's ICE ID field, verify, its dialogs and the QR scan. */
@RunWith(RobolectricTestRunner.class)
public class SyncPanicButtonTest {

    /**
     * Shared by setUp and the tests for granting permissions, reading mySettings and reaching
     * system services such as the connectivity manager.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // RequestHelper is created for this application before any activity is built, so the
        // activity's requests are sent through it.
        RequestHelper.newInstance(app);
    }

    /** Types an id, submits it and waits for the server's answer. */
    private SyncPanicButtonActivity verify(ActivityController<SyncPanicButtonActivity> c, String id) {
        SyncPanicButtonActivity a = c.get();
        ((EditText) a.findViewById(R.id.editIceId)).setText(id);
        a.findViewById(R.id.submit_ice_id).performClick();
        // The wait keys on the progress bar being hidden rather than on a fixed delay. The return
        // value is ignored here, so a response that never hides the bar only shows up as a failing
        // assertion later.
        Host.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);
        return a;
    }

    @Test
    public void accountIdOpensAccountScreenAndClosesAfterSync() {
        ActivityController<SyncPanicButtonActivity> c = Robolectric.buildActivity(SyncPanicButtonActivity.class).setup();
        SyncPanicButtonActivity a = c.get();
        EditText field = a.findViewById(R.id.editIceId);
        // Eleven digits are one short, so submit stays disabled. The twelfth digit enables it and
        // regroups the text as "123 456 789 012".
        field.setText("12345678901");
        assertFalse(a.findViewById(R.id.submit_ice_id).isEnabled());
        field.setText("123456789012");
        assertEquals("123 456 789 012", field.getText().toString());
        assertTrue(a.findViewById(R.id.submit_ice_id).isEnabled());

        // verify() types the bare twelve digits again; the field reformats them as above.
        verify(c, "123456789012");
        // An account id starts the next screen for a result. A member id, in the next test, is
        // read with getNextStartedActivity instead.
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GetDataForSyncAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("123456789012", next.getStringExtra("member_id"));
        assertEquals("+86 13800000001", next.getStringExtra("phoneNumber"));
        // The answer also stores user_type "ACC" in mySettings.
        assertEquals("ACC", app.getSharedPreferences("mySettings", Context.MODE_PRIVATE).getString("user_type", ""));

        // Returning RESULT_OK from the account screen is what makes this activity finish.
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void verifyAnswersMemberScreenDialogsAndErrors() {
        ActivityController<SyncPanicButtonActivity> c = Robolectric.buildActivity(SyncPanicButtonActivity.class).setup();
        SyncPanicButtonActivity a = verify(c, "456789012345");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GetDataForSyncMemberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna.lee@example.com", next.getStringExtra("email"));
        assertEquals("Anna Lee", next.getStringExtra("name"));
        assertEquals("+86 13800000004", next.getStringExtra("phoneNumber"));

        // a member of a plan without premium, then an account without contacts
        verify(c, "567890123456");
        // The dialog is dismissed so that the next dialogText() call reads the newer dialog, not
        // this one.
        assertTrue(dialogText().contains("Dan Wu has no premium account"));
        ShadowDialog.getLatestDialog().dismiss();
        verify(c, "345678901234");
        assertEquals(a.getString(R.string.thereIsNoEmergencyContact), dialogText());
        // Neither the premium nor the no-contacts answer starts any screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        verify(c, "999999999999");
        // An unknown id is reported as an error on the field itself, not in a dialog.
        assertEquals("This ICE ID does not exist", ((EditText) a.findViewById(R.id.editIceId)).getError().toString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click shows the no-internet dialog at once, so no verify()
        // wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.submit_ice_id).performClick();
        assertEquals(a.getString(R.string.no_internet_message), dialogText());
    }

    @Test
    public void scanAsksForCameraAndFillsTheField() {
        ActivityController<SyncPanicButtonActivity> c = Robolectric.buildActivity(SyncPanicButtonActivity.class).setup();
        SyncPanicButtonActivity a = c.get();
        a.findViewById(R.id.scan_qr_button).performClick();
        // Scanning asks for the camera first. The test then grants it and calls
        // onRequestPermissionsResult with request code 1 and result 0 (PERMISSION_GRANTED), as the
        // system would, which starts the scanner for a result.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;

        // The camera is a device: the scanner is handed what zxing would decode from it.
        ActivityController<ScannerActivity> sc = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
        // barcodeResult receives the decoded text and finishes the scanner. Its result code and
        // intent are then handed back to the panic screen.
        sc.get().barcodeResult(new BarcodeResult(new Result("123456789012", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(sc.get().isFinishing());
        shadowOf(a).receiveResult(scan, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
        // Scanned text goes through the same three-digit grouping as typed text, and it enables
        // submit.
        assertEquals("123 456 789 012", ((EditText) a.findViewById(R.id.editIceId)).getText().toString());
        assertTrue(a.findViewById(R.id.submit_ice_id).isEnabled());
    }

    /**
     * If no dialog has been shown, getLatestDialog returns null and this throws instead of
     * returning text.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
