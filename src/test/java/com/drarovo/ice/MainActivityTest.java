/*
 * Runs MainActivity against the local backend: the unsynced screen and drawer, the status poll
 * that follows the server, the token refresh, slide gestures, the phone-state permission path and
 * the drawer items. setUp stores the consent, grants location and phone state, builds
 * RequestHelper, reads this phone's uuid and unsyncs it on the server, so every test starts with
 * no sync on either side; serverSync then sets the server state a test needs directly. Each
 * controller from start is kept in mains so tearDown can pause it and end its polling. Server
 * answers are handled on the main looper, so checks after network work go through Host.waitFor.
 */
package com.drarovo.ice;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.UuidHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two ICE ids: syncing to the first gives a synced state, syncing to the second a request that
     * waits for approval.
     */
    private static final String ANNA = "123456789012", TOM = "456789012345";
    private Application app;
    private SharedPreferences prefs;
    private String uuid;
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // Stored before any screen is built, so each onCreate already sees the policy accepted and
        // first_start false.
        prefs.edit().putBoolean("accept_policy", true).putBoolean("first_start", false).commit();
        // the user allows location and phone state when Main asks
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        RequestHelper.newInstance(app);
        // Read after the grant so it is the real id, the same one the screen computes for its own
        // requests.
        uuid = UuidHelper.getUniqueID(app);
        // Clears any sync a previous test left on the server for this uuid.
        RequestHelper.unSync(uuid).execute();
    }

    /** This phone synced on the server: to Anna's account (synced) or as her member Tom (waiting). */
    private void serverSync(String iceId) throws IOException {
        // JsonParser accepts the single quotes and unquoted keys here; phone_code 46 is the
        // country id the sync screen sends for "+86", and member_id picks which of the two ids the
        // sync goes to.
        assertTrue(RequestHelper.syncDevice(JsonParser.parseString(String.format("{member_id:'%s',uuid:'%s',"
                + "password:'anna1234',email:'anna.lee@example.com',phone_code:'46',phone_number:'+86 1380000009'}",
                iceId, uuid)).getAsJsonObject()).execute().isSuccessful());
    }

    /**
     * A successful checkSync means the server holds this uuid; the IOException is wrapped so the
     * method fits a BooleanSupplier lambda.
     */
    private boolean serverHasDevice() {
        try {
            return RequestHelper.checkSync(uuid).execute().isSuccessful();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ActivityController<MainActivity> start() {
        // setup() takes the screen through create, start and resume, so polling can begin at once.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        mains.add(c);
        return c;
    }

    private MainActivity launch() {
        return start().get();
    }

    /** Paused screens stop polling, so no timer of this test reaches the next one. */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : mains) {
            c.pause();
        }
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static String dialogText() {
        // R.id.textView is the text view in the app's own dialog layout, not the standard
        // AlertDialog message.
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.textView));
    }

    /** The next screen or page started, permission requests passed over. */
    private static String started(MainActivity main) {
        Intent i;
        // Permission requests show up as started activities with ACTION_REQUEST_PERMISSIONS and
        // are skipped; the result is a short class name such as ".AboutActivity" for a screen, the
        // URL for a page, or null when nothing else was started.
        do {
            i = shadowOf(main).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    /** Runs the main looper for ms of real time. */
    private static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition only turns true after the deadline, so waitFor pumps the looper for ms of
        // real time; beyond its 10 s cap it would return early.
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A finger drags the slider's handle by dx. */
    private static void slide(MainActivity main, float dx) {
        // Pending layout and posted work run first, so the width and height read below are the
        // laid-out size.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRevealLayout s = main.findViewById(R.id.swipeRevealLayout);
        // The drag starts at the view's centre; a positive dx moves right, a negative one left,
        // over DOWN, MOVE and UP 50 ms apart.
        float x = s.getWidth() / 2f, y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The drawer animates as the screen draws. */
    private static boolean settledOpen(DrawerLayout drawer) {
        // Thirty 20 ms steps give the drawer about 600 ms of looper time; computeScroll advances
        // its animation, which a real screen would do while drawing.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void unsyncedScreenAndDrawer() {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        // Unsynced: the setup text shows, the slider is open and the arrow is turned 180 degrees.
        assertEquals(main.getString(R.string.panicSetup), text(main.findViewById(R.id.panic_text)));
        assertTrue(((SwipeRevealLayout) main.findViewById(R.id.swipeRevealLayout)).isOpened());
        assertEquals(180f, main.findViewById(R.id.arrow).getRotation(), 0);
        assertEquals("Version 1.0 t", text(main.findViewById(R.id.tv_version)));
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.register_2).isVisible());
        // Logged out, the drawer menu has the sign-up item and no alerts item.
        assertNull(menu.findItem(R.id.alerts2));
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.header_logo) != null);

        // a push opens the drawer through onNewIntent; back closes it, then only hides the app
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // newIntent delivers the intent to the running screen's onNewIntent instead of creating
        // another one.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("nav_open", true));
        assertTrue(settledOpen(drawer));
        main.onBackPressed();
        // The first back press closes the open drawer.
        assertFalse(settledOpen(drawer));
        main.onBackPressed();
        // The second back press does not finish the screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void pollingFollowsTheServerAndADropWipesData() throws IOException {
        serverSync(ANNA);
        // The local state of a logged-in account, matching the server sync made just above.
        prefs.edit().putString("ice_id", ANNA).putBoolean("isLoggedIn", true).putString("token", "t").commit();
        // A file in the app's files directory marks whether the later drop wipes local data.
        File data = new File(app.getFilesDir(), "kept.txt");
        assertTrue(data.createNewFile());
        MainActivity main = launch();
        // The first poll answer stores status 1 together with the account details checked next.
        assertTrue(Host.waitFor(() -> prefs.getInt("panicButtonStatus", 0) == 1));
        assertTrue(prefs.getString("accAnswer", "").equals("accept") && prefs.getBoolean("isPanicButtonSynced", false));
        assertEquals("46 Anna Lee", prefs.getString("phone_code", "") + " " + prefs.getString("accFullName", ""));
        assertEquals(main.getString(R.string.myPanicButton), text(main.findViewById(R.id.panic_text)));
        assertEquals("Anna Lee", text(main.findViewById(R.id.panic_name)));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna Lee", text(header.findViewById(R.id.textView)));
        ImageView photo = header.findViewById(R.id.civ);
        // The header photo is loaded asynchronously and must arrive as a bitmap 96 pixels wide.
        assertTrue(Host.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96));

        // the account unsyncs this phone elsewhere: the next poll (5 s) logs out and wipes the data
        RequestHelper.unSync(uuid).execute();
        // Status 0, no login flag, no token, the marker file deleted and accAnswer "" together
        // show the full wipe.
        assertTrue(Host.waitFor(() -> prefs.getInt("panicButtonStatus", 1) == 0));
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        assertFalse(prefs.contains("token"));
        assertFalse(data.exists());
        assertEquals("", prefs.getString("accAnswer", "x"));
        assertEquals(main.getString(R.string.panicSetup), text(main.findViewById(R.id.panic_text)));
    }

    @Test
    public void checkRules() throws IOException {
        // no ICE id: this phone is unsynced on the server and polling stops
        serverSync(ANNA);
        // No ice_id is stored, so the screen unsyncs this phone on the server.
        launch();
        assertTrue(Host.waitFor(() -> !serverHasDevice()));
        serverSync(ANNA);
        // Six seconds is longer than one 5 s poll interval; the device is still there afterwards,
        // so no further poll unsynced it.
        runFor(6000);
        assertTrue(serverHasDevice());

        // a failed check resets a stale synced state; with no status 1 before, nothing is wiped
        RequestHelper.unSync(uuid).execute();
        // A stale synced state whose server sync is gone; panicButtonStatus was never 1 in this
        // test.
        prefs.edit().putString("ice_id", ANNA).putString("accAnswer", "accept").putBoolean("isPanicButtonSynced", true)
                .putString("token", "t").commit();
        File data = new File(app.getFilesDir(), "kept.txt");
        assertTrue(data.createNewFile());
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        assertTrue(Host.waitFor(() -> !prefs.getBoolean("isPanicButtonSynced", true)));
        assertEquals("", prefs.getString("accAnswer", "x"));
        // Token and marker file survive because only a drop from status 1 wipes data.
        assertEquals("t", prefs.getString("token", ""));
        assertTrue(data.exists());

        // a member's request waits, then the account approves it
        serverSync(TOM);
        // The running screen's next poll reads the new ice_id.
        prefs.edit().putString("ice_id", TOM).commit();
        assertTrue(Host.waitFor(() -> prefs.getString("accAnswer", "").equals("waiting")));
        // While waiting the slider is closed, the arrow is at 0 degrees, the closed side offers to
        // cancel the request and the first menu item is visible.
        assertFalse(((SwipeRevealLayout) main.findViewById(R.id.swipeRevealLayout)).isOpened());
        assertEquals(0f, main.findViewById(R.id.arrow).getRotation(), 0);
        assertEquals(main.getString(R.string.cancelRequest), text(main.findViewById(R.id.closedTextView)));
        assertTrue(menu(main).getItem(0).isVisible());
        // The backend approves the waiting request, so the next poll reports status 1.
        Host.backend().approve(uuid);
        assertTrue(Host.waitFor(() -> prefs.getInt("panicButtonStatus", 0) == 1));
        // synced: the sign-up item is hidden
        assertFalse(menu(main).getItem(0).isVisible());
        // The slider shows the member's name once synced.
        assertEquals("Tom Lee", text(main.findViewById(R.id.panic_name)));
    }

    @Test
    public void tokenRefreshAfterSixHoursAndBadges() throws IOException {
        serverSync(ANNA);
        // Seven hours back is past the six-hour limit, so the start must refresh the token.
        long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600 * 1000L;
        prefs.edit().putString("ice_id", ANNA).putBoolean("isLoggedIn", true).putString("token", "stale")
                .putString("login", "anna.lee@example.com").putString("password", "anna1234")
                .putLong("last_update_time", sevenHoursAgo).commit();
        ActivityController<MainActivity> c = start();
        // The refresh logs in with the stored login and password and replaces "stale".
        assertTrue(Host.waitFor(() -> !prefs.getString("token", "stale").equals("stale")));
        // The stored time must now be more than an hour after the old value, proving it was
        // renewed.
        assertTrue(prefs.getLong("last_update_time", 0) > sevenHoursAgo + 3600 * 1000L);
        assertFalse(c.get().isFinishing());

        // the badges come with the next resume, asked with the new token
        c.pause().resume();
        Menu menu = menu(c.get());
        assertTrue(Host.waitFor(() -> menu.findItem(R.id.alerts2).getActionView() != null));
        // Child 1 of each badge's action view holds the count: 2 alerts and 3 messages from the
        // backend.
        assertEquals("2", text(((FrameLayout) menu.findItem(R.id.alerts2).getActionView()).getChildAt(1)));
        assertEquals("3", text(((FrameLayout) menu.findItem(R.id.messages2).getActionView()).getChildAt(1)));
        // Logged in, the sign-up item is absent.
        assertNull(menu.findItem(R.id.register_2));
    }

    @Test
    public void slidesWithdrawSetUpAndPanic() throws IOException {
        serverSync(TOM);
        prefs.edit().putString("ice_id", TOM).commit();
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        assertTrue(Host.waitFor(() -> prefs.getString("accAnswer", "").equals("waiting")));
        // while waiting a right slide does nothing; a left slide withdraws the request
        slide(main, 400);
        // While the request waits, a right slide starts nothing.
        assertNull(started(main));
        slide(main, -400);
        // The left slide withdraws: accAnswer is cleared and the server no longer holds the
        // device.
        assertTrue(Host.waitFor(() -> prefs.getString("accAnswer", "x").equals("")));
        assertFalse(serverHasDevice());
        assertEquals(main.getString(R.string.panicSetup), text(main.findViewById(R.id.panic_text)));
        slide(main, 400);
        // Unsynced again, the right slide opens the sync screen.
        assertEquals(".SyncPanicButtonActivity", started(main));

        // back from a sync of Anna's account: the right slide starts the countdown
        serverSync(ANNA);
        prefs.edit().putString("ice_id", ANNA).commit();
        // Resuming makes the screen check the new sync at once.
        c.pause().resume();
        assertTrue(Host.waitFor(() -> prefs.getInt("panicButtonStatus", 0) == 1));
        slide(main, 400);
        // Synced, the right slide opens the cancel-alert countdown screen.
        assertEquals(".CancelPanicAlertActivity", started(main));
    }

    @Test
    public void emptyUuidAsksForThePermissionFirst() {
        // Without phone state the uuid is "", so the slide must ask for the permission before
        // leading anywhere.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        MainActivity main = launch();
        slide(main, 400);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_exit_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button asks for READ_PHONE_STATE.
        assertEquals(READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(started(main));
        // the user allows: the uuid is read and the slide leads on
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // Request code 4 is UuidHelper's READ_PHONE_REQUEST; a grant under that code makes the
        // screen read the uuid again.
        main.onRequestPermissionsResult(4, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        slide(main, 400);
        assertEquals(".SyncPanicButtonActivity", started(main));
    }

    @Test
    public void drawerItemsQrDialogsAndSocialIcons() {
        // Logged in, the drawer shows the alerts item and the English social icons.
        prefs.edit().putBoolean("isLoggedIn", true).commit();
        MainActivity main = launch();
        Menu menu = menu(main);
        menu.performIdentifierAction(R.id.settings2, 0);
        assertEquals(".SettingsActivity", started(main));
        menu.performIdentifierAction(R.id.about2, 0);
        assertEquals(".AboutActivity", started(main));
        menu.performIdentifierAction(R.id.tutorial, 0);
        assertEquals(".TutorialActivity", started(main));

        menu.performIdentifierAction(R.id.alerts2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The alerts item opens the app's dialog with alert_text; tapping its text opens the store
        // page.
        assertEquals(main.getString(R.string.alert_text), dialogText());
        dialog.findViewById(R.id.textView).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.tencent.mm&hl=en", started(main));
        // long press asks to write pictures; once allowed the QR image is saved
        dialog.findViewById(R.id.imageView).performLongClick();
        assertEquals(WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 5 with a grant makes the screen save the QR image to external storage and
        // confirm with a toast.
        main.onRequestPermissionsResult(5, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ICE Panic Button/QRCode.jpg").length() > 0);
        assertEquals(main.getString(R.string.qrCodeSuccessMessage), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.cancel).performClick();
        // The dialog's cancel view dismisses it.
        assertFalse(dialog.isShowing());

        // The social icons live in the action view of one drawer menu item.
        View social = menu.findItem(R.id.navi_item_social).getActionView();
        social.findViewById(R.id.iv_facebook).performClick();
        assertEquals("https://www.facebook.com/exampleapp", started(main));
        social.findViewById(R.id.iv_weibo).performClick();
        assertEquals("http://weibo.com/u/1000000000", started(main));
        social.findViewById(R.id.iv_www).performClick();
        assertEquals("https://www.app-site.example/#/?lang=en-US", started(main));

        // logged out in Chinese: own menu and icons; the sign-up text opens nothing, www in Chinese,
        // the WeChat icon shows its QR dialog
        prefs.edit().putBoolean("isLoggedIn", false).putString("language", "ZH").commit();
        // A new screen, since the language and login state are read when it is created.
        main = launch();
        menu = menu(main);
        assertEquals("设置", menu.findItem(R.id.settings2).getTitle().toString());
        menu.performIdentifierAction(R.id.register_2, 0);
        assertEquals(main.getString(R.string.sign_up_text), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.textView).performClick();
        // The sign-up dialog's text opens nothing when tapped.
        assertNull(started(main));
        social = menu.findItem(R.id.navi_item_social).getActionView();
        // In Chinese the iv_wechat icon shows and iv_facebook is hidden.
        assertEquals(View.VISIBLE, social.findViewById(R.id.iv_wechat).getVisibility());
        assertEquals(View.GONE, social.findViewById(R.id.iv_facebook).getVisibility());
        social.findViewById(R.id.iv_www).performClick();
        assertEquals("https://www.app-site.example/#/?lang=zh-CN", started(main));
        social.findViewById(R.id.iv_wechat).performClick();
        // The iv_wechat icon opens a dialog with we_chat_Message instead of a page.
        assertEquals(main.getString(R.string.we_chat_Message), dialogText());
    }
}
