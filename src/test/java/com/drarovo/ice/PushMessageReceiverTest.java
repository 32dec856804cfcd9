package com.drarovo.ice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.drarovo.ice.utils.BigTextIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the push SDK's callbacks on PushMessageReceiver, and the notification's two actions. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ShadowNotificationManager notifications;
    private final PushMessageReceiver receiver = new PushMessageReceiver();

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void onMessage(String extra) {
        CustomMessage message = new CustomMessage();
        message.extra = extra;
        receiver.onMessage(app, message);
    }

    /** Taps the action: its PendingIntent starts BigTextIntentService, run here as the system would. */
    private void tap(Notification.Action action) throws Exception {
        action.actionIntent.send();
        Intent service = shadowApp.getNextStartedService();
        assertEquals(BigTextIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BigTextIntentService.class, service).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> notifications.size() == 0));
    }

    @Test
    public void customMessageNotifiesWithActionsAndOpenAppOpensMain() throws Exception {
        onMessage("{\"alert_id\":\"21\",\"title\":\"Alert\",\"alert\":\"Anna needs help\"}");
        Notification n = notifications.getNotification(MainActivity.NOTIFICATION_ID);
        assertEquals("Alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna needs help", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dismiss", n.actions[0].title.toString());
        assertEquals("Open App", n.actions[1].title.toString());

        tap(n.actions[1]);
        assertTrue(Host.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissSameAlertBadExtraAndOpenedCallback() throws Exception {
        onMessage("{\"alert_id\":\"22\",\"title\":\"Alert\",\"alert\":\"Dan needs help\"}");
        tap(notifications.getNotification(MainActivity.NOTIFICATION_ID).actions[0]);
        assertNull(shadowApp.getNextStartedActivity());

        onMessage("{\"alert_id\":\"22\",\"title\":\"Alert\",\"alert\":\"again\"}");
        onMessage("not json");
        onMessage("{\"title\":\"Alert\",\"alert\":\"no id\"}");
        assertEquals(0, notifications.size());

        NotificationMessage opened = new NotificationMessage();
        opened.notificationTitle = "Alert";
        receiver.onNotifyMessageOpened(app, opened);
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Alert", main.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
    }
}
