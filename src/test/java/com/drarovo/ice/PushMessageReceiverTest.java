/*
 * Robolectric tests that deliver the push SDK's RECEIVE_MESSAGE broadcasts to the app and check
 * what PushMessageReceiver does with them. receive() wraps a push action and its extras in that
 * broadcast, scoped to the app's package, and idles the main looper so the receiver runs before
 * any assertion. onMessage() builds the custom-message case, whose payload is a JSON extra. tap()
 * fires a notification action's PendingIntent, runs the BigTextIntentService start it records by
 * building the service by hand, and waits until the notification is gone.
 */
package com.drarovo.ice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.drarovo.ice.utils.BigTextIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the push SDK's RECEIVE_MESSAGE broadcasts reach PushMessageReceiver; the notification's two actions. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Shadow of the system NotificationManager, read to count posted notifications and fetch them
     * by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Sends a RECEIVE_MESSAGE broadcast carrying the given push action, as the push service would. */
    private void receive(String action, Intent extras) {
        // setPackage limits delivery to this app's receivers; EXTRA_RECEIVED_ACTION names the push
        // event the receiver is to handle.
        app.sendBroadcast(extras.setAction(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_RECEIVED_ACTION, action));
        // sendBroadcast only queues delivery; idling the main looper runs onReceive and anything
        // it posts without delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onMessage(String extra) {
        // The message text is empty: what these tests check depends only on the JSON in
        // EXTRA_EXTRA.
        receive(JPushInterface.ACTION_MESSAGE_RECEIVED, new Intent().putExtra(JPushInterface.EXTRA_MESSAGE, "")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
    }

    /** Taps the action: its PendingIntent starts BigTextIntentService, run here as the system would. */
    private void tap(Notification.Action action) throws Exception {
        action.actionIntent.send();
        Intent service = shadowApp.getNextStartedService();
        assertEquals(BigTextIntentService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; the service's work may finish on
        // another thread, so the next line waits rather than asserting at once.
        Robolectric.buildService(BigTextIntentService.class, service).create().startCommand(0, 1);
        // Both actions end with the notification cleared; waitFor returning false fails the test
        // if it never goes.
        assertTrue(Host.waitFor(() -> notifications.size() == 0));
    }

    @Test
    public void customMessageNotifiesWithActionsAndOpenAppOpensMain() throws Exception {
        // alert_id, title and alert are the JSON keys read; the notification is looked up under
        // MainActivity.NOTIFICATION_ID.
        onMessage("{\"alert_id\":\"21\",\"title\":\"Alert\",\"alert\":\"Anna needs help\"}");
        Notification n = notifications.getNotification(MainActivity.NOTIFICATION_ID);
        assertEquals("Alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna needs help", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dismiss", n.actions[0].title.toString());
        assertEquals("Open App", n.actions[1].title.toString());

        tap(n.actions[1]);
        // The start of MainActivity comes from the service, so the test waits for it to be
        // recorded before popping it.
        assertTrue(Host.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissSameAlertBadExtraAndOpenedCallback() throws Exception {
        onMessage("{\"alert_id\":\"22\",\"title\":\"Alert\",\"alert\":\"Dan needs help\"}");
        tap(notifications.getNotification(MainActivity.NOTIFICATION_ID).actions[0]);
        // Dismiss only clears the notification and starts no screen.
        assertNull(shadowApp.getNextStartedActivity());

        // Three messages that must not notify: alert id 22 was already handled, the extra is not
        // JSON, and the JSON lacks alert_id; any one posting would raise the count above 0.
        onMessage("{\"alert_id\":\"22\",\"title\":\"Alert\",\"alert\":\"again\"}");
        onMessage("not json");
        onMessage("{\"title\":\"Alert\",\"alert\":\"no id\"}");
        assertEquals(0, notifications.size());

        // NOTIFICATION_OPENED starts MainActivity and passes the title on under the push SDK's
        // content-title extra key.
        receive(JPushInterface.ACTION_NOTIFICATION_OPENED,
                new Intent().putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "Alert"));
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Alert", main.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
    }
}
