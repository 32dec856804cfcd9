/*
 * Receives callbacks from the JPush SDK and turns custom data messages into local notifications.
 * onMessage hands each message to processCustomMessage, which reads "alert_id" from the message's
 * JSON extras and checks the "alert" table through DBHelper. Only an unseen id is recorded, and
 * only then is a notification posted with two action buttons aimed at BigTextIntentService.
 * Tapping a notification shown by the SDK reopens MainActivity with its title and content, and the
 * remaining callbacks only log or defer to the base class.
 */
package com.drarovo.ice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.drarovo.ice.utils.BigTextIntentService;
import com.drarovo.ice.utils.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends JPushMessageReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onMessage(Context context, CustomMessage customMessage) {
		Log.e(TAG, "[onMessage] " + customMessage);
		processCustomMessage(context, customMessage);

	}

	@Override
	public void onNotifyMessageOpened(Context context,
			NotificationMessage nMessage) {
		Log.e(TAG, "[onNotifyMessageOpened] " + nMessage);

		// Anything thrown while launching is swallowed, so a failed start leaves the tap with no
		// visible effect.
		try{
			Intent mainAct = new Intent(context, MainActivity.class);
			Bundle b = new Bundle();
			// Title and content travel as string extras under these keys, so the started activity
			// can read them from its intent.
			b.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", nMessage.notificationTitle);
			b.putString("cn.jpush.android.ALERT", nMessage.notificationContent);
			mainAct.putExtras(b);
			// NEW_TASK is needed because this context is not an Activity; CLEAR_TOP closes
			// activities above an existing MainActivity in the task instead of stacking a new
			// copy.
			mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(mainAct);
		}catch(Throwable t){

		}
	}

	@Override 
	public void onMultiActionClicked(Context context, Intent intent) {
		Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
		// Each notification button carries an extra string; the branches below only log which of
		// three known values arrived, and a missing one ends the call early.
		Bundle bundle = intent.getExtras();
        String nActionExtra = bundle.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
	}

	@Override
	public void onNotifyMessageArrived(Context context,
			NotificationMessage message) {
		Log.e(TAG, "[onNotifyMessageArrived] " + message);
	}

	@Override
	public void onNotifyMessageDismiss(Context context,
			NotificationMessage message) {
		Log.e(TAG, "[onNotifyMessageDismiss] " + message);
	}

	@Override
	public void onRegister(Context context, String registrationId) {
		Log.e(TAG, "[onRegister] " + registrationId);
	}

	@Override
	public void onConnected(Context context, boolean isConnected) {
		Log.e(TAG, "[onConnected] " + isConnected);
	}

	@Override
	public void onCommandResult(Context context, CmdMessage cmdMessage) {
		Log.e(TAG, "[onCommandResult] " + cmdMessage);
	}

	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		// Tag, alias and mobile-number results are passed to the base class unchanged.
		super.onTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onCheckTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onAliasOperatorResult(context, jPushMessage);
	}

	@Override
	public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
		super.onMobileNumberOperatorResult(context, jPushMessage);
	}

	private void processCustomMessage(Context context, CustomMessage message){
		try{
			// message.extra must be a JSON object holding "alert_id"; otherwise a JSONException
			// drops the whole message before the database is opened.
			JSONObject data = new JSONObject(message.extra);
			String notifId = data.getString("alert_id");

			Log.d(TAG, "AlertId: " + notifId);

			DBHelper dbHelper =  new DBHelper(context);
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			// moveToFirst is true when any row has this id, meaning the alert was already handled,
			// so a repeated delivery of the same id posts nothing.
			Cursor mCursor = database.query("alert", null,
					"id = ?", new String[]{notifId}, null, null, null);
			boolean alertSeen = mCursor.moveToFirst();
			mCursor.close();
			if (alertSeen){
				dbHelper.close();
				
				//alert_id already exist
				Log.d(TAG, "AlertId: " + notifId + " HIDE");
			}else{
				Log.d(TAG, "AlertId: " + notifId + " SHOW");
				ContentValues cv = new ContentValues();
				cv.put("id", notifId);
				// The id is stored before the notification is built, so every later delivery of it
				// takes the HIDE branch.
				database.insert("alert", null, cv);
				dbHelper.close();
				
				// Tapping the body opens MainActivity; FLAG_CANCEL_CURRENT cancels any earlier
				// PendingIntent for this intent and request code 0 and creates a new one.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, MainActivity.class),
						PendingIntent.FLAG_CANCEL_CURRENT);

				String channelId = "";
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					channelId = createNotificationChannel(context);
				}

				// Both action PendingIntents use request code 0 but carry different actions, so
				// the system keeps them as two separate PendingIntents instead of one replacing
				// the other.
				Intent intentdismiss = new Intent(context, BigTextIntentService.class);
				intentdismiss.setAction(BigTextIntentService.ACTION_DISMISS);
				PendingIntent pendingIntentdismiss = PendingIntent.getService(context, 0, intentdismiss, 0);
				NotificationCompat.Action actionDismiss = new NotificationCompat.Action.Builder(
						R.drawable.ic_facebook, "Dismiss", pendingIntentdismiss).build();

				Intent intentsnooze = new Intent(context, BigTextIntentService.class);
				intentsnooze.setAction(BigTextIntentService.ACTION_SNOOZE);
				PendingIntent pendingIntentsnooze = PendingIntent.getService(context, 0, intentsnooze, 0);
				NotificationCompat.Action actionSnooze = new NotificationCompat.Action.Builder(
						R.drawable.ic_stat_onesignal_default,
						"Open App", pendingIntentsnooze).build();

				NotificationCompat.Builder builder;
				// channelId stays empty below O, where channels do not exist, so the builder
				// without a channel is used there.
				if (channelId.equals("")){
					builder = new NotificationCompat.Builder(context);
				}else{
					builder = new NotificationCompat.Builder(context, channelId);
				}
				builder.addAction(actionDismiss).addAction(actionSnooze);

				// Up to LOLLIPOP the launcher icon is used with no accent color; later levels use
				// the small status icon tinted with the background color.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
					builder.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(data.getString("alert")).setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setContentTitle(data.getString("title"))
							.setContentText(data.getString("alert"));
				} else {
					builder.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.ic_stat_onesignal_default)
							.setTicker(data.getString("alert")).setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setColor(ContextCompat.getColor(context, R.color.background))
							.setContentTitle(data.getString("title"))
							.setContentText(data.getString("alert"));
				}

				Notification notification;
				// JELLY_BEAN is the first level where build() exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notification = builder.build();
				} else {
					notification = builder.getNotification();
				}

				// Setting defaults after build adds system sound and vibration to whatever the
				// builder produced.
				notification.defaults = Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE;

				NotificationManagerCompat notificationManager =
						NotificationManagerCompat.from(context);

				// Every alert uses the same MainActivity.NOTIFICATION_ID, so a new alert replaces
				// one still on screen instead of adding another.
				notificationManager.notify(MainActivity.NOTIFICATION_ID, notification);

			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Only called from O up, where NotificationChannel exists; registering an id that already
	 * exists creates no second channel, so calling it for each alert returns the same id every
	 * time.
	 */
	private String createNotificationChannel(Context context) {
		NotificationChannel alertChannel = new NotificationChannel("COMING_BACK1379", "Notificationsss", NotificationManager.IMPORTANCE_DEFAULT);
		alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null){
			manager.createNotificationChannel(alertChannel);
		}
		return alertChannel.getId();
	}
}
