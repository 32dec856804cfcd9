/*
 * Runs each notification button intent on IntentService's worker thread. The action string alone
 * picks what happens, and any other action does nothing.
 */
package com.drarovo.ice.utils;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.drarovo.ice.MainActivity;

/**
 * Handles the two buttons of the push notification: Dismiss removes it, Open App removes it and
 * opens MainActivity.
 */
public class BigTextIntentService extends IntentService {
    public static final String ACTION_DISMISS = "com.iceangelid.ice.utils.action.DISMISS";
    public static final String ACTION_SNOOZE = "com.iceangelid.ice.utils.action.SNOOZE";

    public BigTextIntentService() {
        super("BigTextIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Both buttons first remove the notification, by the id MainActivity posted it under.
        if (ACTION_DISMISS.equals(action) || ACTION_SNOOZE.equals(action)) {
            NotificationManagerCompat.from(this).cancel(MainActivity.NOTIFICATION_ID);
        }
        // Only ACTION_SNOOZE, the Open App button, goes on to open MainActivity. NEW_TASK is
        // needed because a service has no task to start into, and CLEAR_TOP brings an existing
        // MainActivity forward, closing the screens above it.
        if (ACTION_SNOOZE.equals(action)) {
            Intent mainAct = new Intent(this, MainActivity.class);
            mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainAct);
        }
    }
}
