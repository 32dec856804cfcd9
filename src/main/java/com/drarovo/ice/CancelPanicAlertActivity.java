/*
 * Runs a countdown before a panic alert is sent, and sends the alert when the countdown ends
 * unless the user cancels first. onStart starts and binds TimerService. The service's callback
 * passes each step to setTime on the UI thread, which redraws a shrinking red ring and beeps
 * whenever the displayed number changes. When the timer finishes, sendAlert posts the alert. Two
 * location sources share coordinates through the App object: Tencent fixes take priority and set a
 * flag, and the fallback tracker writes only while that flag is false. A successful response opens
 * MyCallActivity at once in the foreground, or waits in pendingResponse until onResume.
 */
package com.drarovo.ice;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.LatLong;
import com.drarovo.ice.network.models.alert_model.AlertModel;
import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.alert_model.JsonParamsBuilder;
import com.drarovo.ice.network.models.alert_model.Location;
import com.drarovo.ice.network.models.alert_model.Phone;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.FallbackLocationTracker;
import com.drarovo.ice.utils.Helper;
import com.drarovo.ice.utils.LocationTracker;
import com.drarovo.ice.utils.ProviderLocationTracker;
import com.drarovo.ice.utils.TimerService;
import com.drarovo.ice.utils.UuidHelper;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CancelPanicAlertActivity extends BaseActivity implements LocationTracker.LocationUpdateListener,
        TencentLocationListener {
    final String LOG_TAG = "CancelPanicActivity";
    View mProgress;
    TextView btn;
    TextView tv;
    Bitmap mBitmap = null;
    ImageView image;
    TimerService.TimerBinder mTimerBinder;
    ServiceConnection mServiceConnection;
    SharedPreferences mSettings;
    SoundPool mSoundPool;
    AssetFileDescriptor afd;
    /**
     * Countdown length in timer steps. setTime shows it in units of 36 steps and draws 360 /
     * mMaxTime degrees per step.
     */
    int mMaxTime = 360;
    /**
     * Holds the last value of now that changed the display. setTime compares it in 36-step
     * buckets, so the text and beep change only when the bucket changes.
     */
    int mLastTime;
    private String uuid = "";
    /* Tencent location sdk */
    private TencentLocationManager mLocationManager;
    private FallbackLocationTracker fallbackLocationTracker;
    boolean isForeground = true;
    /**
     * A successful alert response that has not been opened yet. While it is non-null, onStart
     * skips restarting and rebinding the timer, so a screen the user returns to does not count
     * down again.
     */
    Response<AlertResult> pendingResponse = null;

    @Override
    protected void onStart() {
        super.onStart();
        if (pendingResponse == null) {
            Intent intent = new Intent(this, TimerService.class);
            startService(intent);
            uuid = UuidHelper.getUniqueID(CancelPanicAlertActivity.this);
            // Flag 0 omits BIND_AUTO_CREATE, so this binding relies on the startService call above
            // having created the service.
            bindService(intent, mServiceConnection, 0);
            // Draws the ring before the service sends its first step: now becomes mMaxTime -
            // mMaxTime = 0, which gives a full 360-degree arc.
            setTime(mMaxTime);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws when nothing is bound, for example when onStart skipped binding
            // because a response was pending; the catch absorbs that.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    MediaPlayer mMediaPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_panic_alert);

        fallbackLocationTracker = new FallbackLocationTracker(this, ProviderLocationTracker.ProviderType.GPS);

        mLocationManager = TencentLocationManager.getInstance(getApplicationContext());
        TencentLocationRequest request = TencentLocationRequest.create();
        // Asks Tencent for a fix every 10 seconds; fixes arrive in onLocationChanged.
        request.setInterval(10 * 1000);
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setAllowGPS(true);
        request.setAllowDirection(true);
        request.setIndoorLocationMode(true);

        mLocationManager.requestLocationUpdates(request, this);
        mLocationManager.requestLocationUpdates(request, this, Looper.getMainLooper());


        // Square 400 dp canvas that setTime clears and redraws for every step.
        mBitmap = Bitmap.createBitmap(dpToPx(400), dpToPx(400), Bitmap.Config.ARGB_4444);
        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        getSupportActionBar().setTitle(R.string.count_screen_title);
        mProgress = findViewById(R.id.progress_bar);
        tv = findViewById(R.id.cancel_panic_text);
        btn = findViewById(R.id.cancel_panic_button);
        image = findViewById(R.id.cancel_panic_image);
        // Stopping the timer before finishing keeps its finish callback, and so sendAlert, from
        // ever running.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*  Turn off the service  */
                if (mTimerBinder != null)
                    mTimerBinder.stop();
                finish();
            }

        });
        mMediaPlayer = new MediaPlayer();
        // One stream on the alarm stream. Loading is asynchronous, so the listener below plays
        // each sample once its load reports status 0, at full volume with no loop.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    soundPool.play(sampleId, 1, 1, 1, 0, 1);
                }
            }
        });
        try {
            // Opened once and reused for every beep load; onDestroy closes it.
            afd = getAssets().openFd("beep2.mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Built here because onStart, which runs after onCreate, binds with it.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mTimerBinder = (TimerService.TimerBinder) service;
                mTimerBinder.setTimerCallback(new TimerService.TimerCallback() {

                    @Override
                    public void setTime(final int step) {
                        // Posts to the UI thread because setTime touches views.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                CancelPanicAlertActivity.this.setTime(step);
                            }
                        });
                    }

                    @Override
                    public void finish() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Stops the timer after sending so it produces no further
                                // callbacks.
                                sendAlert();
                                mTimerBinder.stop();
                            }
                        });
                    }
                });
                mLastTime = mMaxTime;
                Log.d(LOG_TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect; the cancel click checks for null before stopping.
                mTimerBinder = null;
                Log.d(LOG_TAG, "onServiceDisconnected");
            }
        };
    }

    public int dpToPx(int dp) {
        // Scales by the screen's density (dpi bucket over 160). Example: density 2 gives 400 dp
        // -> 800 px.
        return Math.round((float) dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // mTimerBinder is null until the service connects; the catch covers that case.
            mTimerBinder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With this false, nextCall only keeps the response for onResume.
        isForeground = false;
        if (fallbackLocationTracker != null) {
            fallbackLocationTracker.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;

        // Restarts native tracking with this activity as listener, feeding onUpdate.
        this.fallbackLocationTracker.start(this);

        // Opens a response that arrived while in the background, then clears it so it is not
        // opened twice.
        if(pendingResponse != null){
            nextCall(pendingResponse);
            pendingResponse = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocationManager.removeUpdates(this);
        mMediaPlayer.release();
        mSoundPool.release();
        try {
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // UI
    private void setTime(int now) {
        // now is mMaxTime minus the step, and t counts it in 36-step units: step 0 gives now 360
        // and t 10; step 40 gives now 320 and t 8.
        now = mMaxTime - now;
        int t = now / 36;
        if (t != mLastTime / 36) {
            // Each change of t queues a fresh load of the beep; the load-complete listener plays
            // it.
            mSoundPool.load(afd, 1);
            tv.setText("Time: " + t);
            // Replaces the text set just above with the resource string, substituting t for the
            // literal {timer}.
            tv.setText(getString(R.string.youHaveTriggeredPanicButton).replaceAll("\\{timer\\}", String.valueOf(t)));
            btn.setText(getString(R.string.cancel) + "\n" + t);
            // Stores now rather than t, because the next comparison divides it by 36 again.
            mLastTime = now;
        }
        // Fully transparent erase, so no earlier frame shows through.
        mBitmap.eraseColor(0x00FFFFFF);
        Canvas canvas = new Canvas(mBitmap);
        Paint circlePaint = new Paint();
        Paint arcPaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.red));
        arcPaint.setColor(getResources().getColor(R.color.red));
        arcPaint.setAlpha(128);
        // Starts at 270 degrees, the top. With mMaxTime 360, 360 / mMaxTime is 1, so the sweep is
        // 360 - now; now 90 gives 270 degrees. The arc paint is half transparent.
        canvas.drawArc(new RectF(dpToPx(0), dpToPx(0), dpToPx(400), dpToPx(400)), 270f, 360-(360 / mMaxTime) * now,
                true, arcPaint);
        // The opaque 180 dp circle covers the centre of the 200 dp wedge, so only a 20 dp band of
        // the arc stays visible.
        canvas.drawCircle(dpToPx(200), dpToPx(200), dpToPx(180), circlePaint);

        image.setImageBitmap(mBitmap);
    }

    private void sendAlert() {
        AlertModel alertModel = new AlertModel();
        LatLong correctLatLong;
        Location location = new Location();

        // Without a Tencent fix, uses the natively tracked coordinates after Helper's China
        // correction.
        if (!((App) getApplication()).getBdLocation()) {
            correctLatLong = Helper.getCorrectLatLongChina(this, ((App) getApplication()).getLatitude(), ((App) getApplication()).getLongitude());
            long lastLocationTime = ((App) getApplication()).getLastLocationTime();
            long currentDate = System.currentTimeMillis();
            long elapsedTime = currentDate - lastLocationTime;
            // Whole minutes by integer division: 660000 ms gives 11, which is over 10, so the
            // coordinates are zeroed; 10 minutes 59 seconds gives 10 and is kept.
            if(elapsedTime / 1000 / 60  > 10){
                correctLatLong.lat = 0.0;
                correctLatLong.lng = 0.0;
            }
        }else{
            // Tencent coordinates are sent as they are, with no age check.
            correctLatLong = new LatLong(((App) getApplication()).getLatitude(), ((App) getApplication()).getLongitude());
        }
        location.setLatitude(correctLatLong.lat);
        location.setLongitude(correctLatLong.lng);
        location.setSource("native");

        Phone phoneModel = new Phone();
        // A missing phone setting is sent as an empty string.
        phoneModel.setCode(mSettings.getString("phone_code", ""));
        phoneModel.setNumber(mSettings.getString("phone_number", ""));

        alertModel.setPhone(phoneModel);
        alertModel.setIceId(mSettings.getString("ice_id", ""));
        alertModel.setUuid(uuid);
        alertModel.setLocation(location);
        alertModel.setType("panic");
        mProgress.setVisibility(View.VISIBLE);

        RequestHelper.alert(JsonParamsBuilder.getJsonObjectAlertModel(alertModel)).enqueue(new Callback<AlertResult>() {
            @Override
            public void onResponse(Call<AlertResult> call, Response<AlertResult> response) {
                // Success means no error body. The response is stored before nextCall so that it
                // survives when the screen is in the background.
                if (response.errorBody() == null) {
                    pendingResponse = response;
                    nextCall(response);
                } else {
                    try {
                        // Expects {"error":{"message":...}}. Any other error body shows the
                        // generic error in the same dialog.
                        JSONObject jsonObjectError = new JSONObject(response.errorBody().string());
                        String errorMsgServer = jsonObjectError.getJSONObject("error").getString("message");
                        showDialogWithOkButton(CancelPanicAlertActivity.this, errorMsgServer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialogWithOkButton(CancelPanicAlertActivity.this, getString(R.string.error_message));
                    }
                }
            }

            @Override
            public void onFailure(Call<AlertResult> call, Throwable t) {
                try {
                    // Cancelling this dialog closes the screen; any exception from showing it is
                    // only logged.
                    DialogHelper.showSomethingWentWrongErrorDialog(CancelPanicAlertActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void nextCall(Response<AlertResult> response) {
        // In the background nothing happens here; pendingResponse already holds the response for
        // onResume.
        if (isForeground) {
            Intent myCallIntent;
            myCallIntent = new Intent(CancelPanicAlertActivity.this, MyCallActivity.class);


            // Location in the result is optional, while angel is read without a check.
            if (response.body().location != null) {
                myCallIntent.putExtra("latitude", response.body().location.latitude);
                myCallIntent.putExtra("longitude", response.body().location.longitude);
            }

            myCallIntent.putExtra("phone_number", response.body().angel.number);
            myCallIntent.putExtra("phone_code", response.body().angel.code);
            // The whole result is passed to MyCallActivity as Gson JSON.
            myCallIntent.putExtra("alertResult", new Gson().toJson(response.body()));
            startActivity(myCallIntent);
            // Finishing keeps the user from going back to the countdown.
            finish();
        }
    }

    @Override
    public void onUpdate(android.location.Location oldLoc, long oldTime, android.location.Location newLoc, long newTime) {

        // Native fixes are stored only while Tencent has no fix. The time stored with them drives
        // the 10-minute staleness check in sendAlert.
        if(!((App) getApplication()).getBdLocation()){
            ((App) getApplication()).setLatitude(newLoc.getLatitude());
            ((App) getApplication()).setLongitude(newLoc.getLongitude());
            ((App) getApplication()).setLastLocationTime(newTime);
            Log.e("android.location", newLoc.toString() + " hello");
        }

    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {

        if(tencentLocation != null) {
            Log.e("tencent Location", "tencent lat" + tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");
            // ERROR_OK sets the flag and the coordinates. Any other error, or a null location,
            // clears the flag so sendAlert falls back to native coordinates.
            if(error == TencentLocation.ERROR_OK){
                ((App) getApplication()).setBdLocation(true);
                ((App) getApplication()).setLatitude(tencentLocation.getLatitude());
                ((App) getApplication()).setLongitude(tencentLocation.getLongitude());
            }else{
                ((App) getApplication()).setBdLocation(false);
                Log.e("tencent Location", "error " + tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");
            }
        }else{
            ((App) getApplication()).setBdLocation(false);
            Log.e("tencent Location", "error " + error + " " + reason);
        }

    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    public void showDialogWithOkButton(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Not cancellable, so the only way out is OK, which also closes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.allow_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
