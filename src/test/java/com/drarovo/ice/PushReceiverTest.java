/*
 * Robolectric tests for PushReceiver, driven by package-scoped broadcasts that carry the push
 * SDK's own actions: registration, custom message, notification received and notification opened.
 * message() builds a custom-message broadcast with a JSON extra and a message id. send() delivers
 * any intent to the app and idles the main looper so the handlers finish before the assertions.
 * The tests check the registration id stored under "jpush_id", one notification per alert_id with
 * its id taken from the message id, and the cancelling of the SDK's own notification. They also
 * check that push is restarted when MainActivity resumes.
 */
package com.drarovo.ice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: the push service's broadcasts, sent as the SDK would, reach PushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; this is the same "mySettings" file the other tests and the app
        // use.
        prefs = app.getSharedPreferences("mySettings", 0);
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void message(String extra, String msgId) {
        send(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_MSG_ID, msgId));
    }

    @Test
    public void registrationStoredAlertShownOnceOpenedMainWithDrawer() {
        // After init and an idle, the registration id must be non-empty and already stored by the
        // receiver, as the next two asserts require.
        JPushInterface.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        assertEquals(JPushInterface.getRegistrationID(app), prefs.getString("jpush_id", null));

        String alert = "{\"alert_id\":\"7\",\"title\":\"Alert\",\"alert\":\"Anna needs help\"}";
        // Message ids are sent quoted; the same alert under two message ids must still give a
        // single notification.
        message(alert, "\"20015\"");
        message(alert, "\"20016\"");
        assertEquals(1, notifications.size());
        // The notification id is the message id modulo 1024: 20015 − 19 × 1024 = 20015 − 19456 =
        // 559.
        Notification n = notifications.getNotification(20015 % 1024);
        assertEquals("Alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna needs help", n.extras.getString(Notification.EXTRA_TEXT));
        // On Android O and later a notification needs a channel, so the channel it names must have
        // been created.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));

        // Opening with an empty JSON extra must start exactly one activity, which the second, null
        // pop confirms.
        send(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the opened intent, MainActivity must have its navigation drawer open at the
        // start edge.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void badExtraShowsNothingOtherAlertShowsAndPushOwnNotificationIsCancelled() {
        // Neither bad input notifies: the first extra is not JSON, the second is JSON without
        // alert_id.
        message("not json", "\"1\"");
        message("{\"title\":\"Alert\",\"alert\":\"no id\"}", "\"2\"");
        assertEquals(0, notifications.size());

        message("{\"alert_id\":\"8\",\"title\":\"A\",\"alert\":\"B\"}", "\"3\"");
        // Different alert ids each notify; message ids 3 and 4 are below 1024, so they become
        // notification ids 3 and 4.
        message("{\"alert_id\":\"9\",\"title\":\"A\",\"alert\":\"C\"}", "\"4\"");
        assertEquals(2, notifications.size());

        // The SDK posts its own notification, then tells the app its id.
        manager.notify(4, new Notification());
        // The notify(4, …) above replaced the alert under id 4; once the receiver cancels id 4,
        // only the alert under 3 remains.
        send(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 4));
        assertNull(notifications.getNotification(4));
        assertNotNull(notifications.getNotification(3));
    }

    @Test
    public void mainResumeRestartsStoppedPushAndStoresItsId() {
        JPushInterface.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        // as an unsync leaves it
        prefs.edit().remove("jpush_id").putBoolean("first_start", false).commit();
        // Push is left stopped, the state MainActivity's resume must undo.
        JPushInterface.stopPush(app);

        // setup() runs MainActivity through onResume, after which push must be running again and
        // its id stored again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(JPushInterface.isPushStopped(app));
        assertEquals(JPushInterface.getRegistrationID(app), prefs.getString("jpush_id", null));
    }
}
