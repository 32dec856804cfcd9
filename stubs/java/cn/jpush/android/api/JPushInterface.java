// Stand-in for the JPush client SDK's JPushInterface: no push server, only the local state.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    private static boolean sDebug;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /**
     * The first call of an install makes the registration id, keeps it and announces it with
     * ACTION_REGISTRATION_ID to the app's receivers.
     */
    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getString("rid", null) == null) {
            // Unlike JPush, which gets the registration id from its push server, this stub makes
            // it locally from a random UUID on the first init and broadcasts it at once.
            String rid = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            sp.edit().putString("rid", rid).commit();
            if (sDebug)
                Log.d("JPush", "registered " + rid);
            context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
                    .putExtra(EXTRA_REGISTRATION_ID, rid));
        }
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /** Empty until init has registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("rid", "");
    }

    /**
     * Empty in this stub, while in JPush these calls report page usage for its statistics.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
