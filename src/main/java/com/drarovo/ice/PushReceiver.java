/*
 * Handles JPush broadcasts by their action string, after logging every broadcast with all its
 * extras through printBundle. A registration stores the id as "jpush_id" in the "mySettings"
 * preferences. A custom message is checked by its "alert_id" against the "alert" table and, when
 * new, is posted as a platform notification whose id comes from the message id. A notification
 * shown by the SDK is cancelled as soon as it arrives, and opening one starts MainActivity with
 * "nav_open".
 */
package com.drarovo.ice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.drarovo.ice.utils.DBHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "Push-JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.d(TAG, "[MyReceiver] Registration Id : " + regId);
			SharedPreferences sp = context.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
			// commit writes synchronously into the same "mySettings" file that
			// PrivacyPolicyActivity reads.
			sp.edit().putString("jpush_id", regId).commit();

		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] ACTION_MESSAGE_RECEIVED: " + bundle.getString("cn.jpush.android.MESSAGE"));
			
			try{
				// The EXTRA string must be JSON holding alert_id, title and alert; a JSONException
				// from any missing key ends handling of this message with only a stack trace.
				JSONObject data = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
				String notifId = data.getString("alert_id");

				Log.d(TAG, "AlertId: " + notifId);

				DBHelper dbHelper =  new DBHelper(context);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				
				Cursor mCursor = database.query("alert", null, 
						"id = ?", new String[]{notifId}, null, null, null);
				// An existing row for this alert_id means the alert was already handled, so the
				// notification is suppressed; a new id is inserted before posting.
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
					database.insert("alert", null, cv);
					dbHelper.close();
					
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
									new Intent(context, MainActivity.class),
									PendingIntent.FLAG_CANCEL_CURRENT);


					String channelId = "";
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						channelId = createNotificationChannel(context);
					}
					// This path uses the platform builder with no action buttons and the same
					// small icon on every API level.
					Notification.Builder builder;
					if (channelId.equals("")){
						builder = new Notification.Builder(context);
					}else{
						builder = new Notification.Builder(context, channelId);
					}
					builder.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.ic_stat_onesignal_default)
							.setTicker(data.getString("alert"))
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setContentTitle(data.getString("title"))
							.setContentText(data.getString("alert"));

					Notification notification;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						notification = builder.build();
					} else {
						notification = builder.getNotification();
					}

					notification.defaults = Notification.DEFAULT_SOUND
							| Notification.DEFAULT_VIBRATE;

					NotificationManager manager = ((NotificationManager)context
							.getSystemService(Context.NOTIFICATION_SERVICE));
					// The message id has its double quotes stripped, is parsed as a long and
					// reduced modulo 1024; for "20266" that gives 20266 % 1024 = 810, so ids that
					// differ by a multiple of 1024 share a slot and the later replaces the
					// earlier.
					manager.notify((int) (Long.parseLong(bundle.getString("cn.jpush.android.MSG_ID").replaceAll("\"","")) % 1024), notification);
					
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] ACTION_NOTIFICATION_RECEIVED");

			int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");

			Log.d(TAG, "[MyReceiver] ACTION_NOTIFICATION_RECEIVED ID: " + notificationId);

			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The SDK's own notification is cancelled by the id it reports, so it does not stay in
			// the notification shade.
			notificationManager.cancel(notificationId);


		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] ACTION_NOTIFICATION_OPENED");

			// Open MainActivity
			Intent mainAct = new Intent(context, MainActivity.class);
			// setFlags replaces the whole flag set, so only the second call's NEW_TASK | CLEAR_TOP
			// takes effect; the boolean "nav_open" is set to true on the intent.
			mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainAct.putExtra("nav_open", true);
			context.startActivity(mainAct);


		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] ACTION_RICHPUSH_CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private String createNotificationChannel(Context context) {
		// Same channel id and settings as in PushMessageReceiver, so both receivers post into one
		// channel.
		NotificationChannel alertChannel = new NotificationChannel("COMING_BACK1379", "Notificationsss", NotificationManager.IMPORTANCE_DEFAULT);
		alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null){
			manager.createNotificationChannel(alertChannel);
		}
		return alertChannel.getId();
	}

	// Print all extras.
	private static String printBundle(Bundle bundle) {
		// Builds one log line per extra; the int and boolean keys are read with their matching
		// getters because getString returns null for non-string values.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				// An empty EXTRA is skipped with an info log before parsing, since an empty string
				// is not valid JSON.
				if (bundle.getString("cn.jpush.android.EXTRA").isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						// Each JSON field is listed under the outer key, and optString turns
						// non-string values into text.
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Malformed JSON only logs an error; lines already built for other keys stay
					// in the result.
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				// Any other key is read as a string.
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
