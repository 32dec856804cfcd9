/*
 * Runs the app's main screen: a swipeable panic-button strip, a navigation drawer whose menu and
 * header are rebuilt from saved settings, and a background poll of the button's sync status.
 * Almost all state lives in the "mySettings" SharedPreferences, which sync responses, the strip
 * and the drawer all read and write. The accAnswer key ("waiting", "accept" or empty) and the
 * isPanicButtonSynced key decide which way the strip sits and what it says. After the first-run
 * tutorial, each onResume starts two location sources, asks for location permission to obtain the
 * device uuid, sets up push, redraws the screen, and then schedules checkSync every five seconds
 * until onPause. Each checkSync response rewrites the settings and calls initMem, so the drawer
 * always shows the latest stored state. Location fixes are written into the App object, and a
 * successful Tencent fix takes priority over the platform tracker's fixes.
 */
package com.drarovo.ice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.jpush.android.api.JPushInterface;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.get_account_details_model.GetBadgesResult;
import com.drarovo.ice.network.models.login_model.LoginResult;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.FallbackLocationTracker;
import com.drarovo.ice.utils.LocationTracker;
import com.drarovo.ice.utils.ProviderLocationTracker;
import com.drarovo.ice.utils.RuntimePermissionChecker;
import com.drarovo.ice.utils.UuidHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own drawer item listener, platform location listener (onUpdate) and Tencent location
 * listener (onLocationChanged/onStatusUpdate), so each registration simply passes this.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LocationTracker.LocationUpdateListener, TencentLocationListener {

    private final static String TAG = "MainActivity";

    /**
     * Name of the private preferences file. Both mSettings and the JPush block in onResume open it
     * by this name, so they share the same data.
     */
    public static final String APP_PREFERENCES = "mySettings";
    public static final String APP_AUTH_URL = "index.html#/auth/";
    public static final String APP_ACCOUNT_URL = "?redirect-to=/account";
    public static final String APP_MESSAGE_URL = "?redirect-to=/account/messages";
    public static final String PAGE_ID = "000000000000000";

    /**
     * onNewIntent finishes the activity when an incoming intent carries this extra set to true.
     */
    public static final String SHOULD_FINISH = "appFinish";
    public static final String ACCEPT_POLICY = "accept_policy";

    /**
     * Preference keys. Several of them (status, synced flag, accAnswer, name, photo, token) are
     * written by checkSync and read back by onResumePrivate and initMem on every redraw.
     */
    public static final String APP_PREFERENCES_PANIC_BUTTON_STATUS = "panicButtonStatus";
    public static final String APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED = "isPanicButtonSynced";
    public static final String APP_PREFERENCES_ONESIGNAL_REG_ID = "onesignal_reg_id";
    public static final String APP_PREFERENCES_FIRST_START = "first_start";
    public static final String APP_PREFERENCES_ONESIGNAL_ID = "onesignal_id";
    public static final String APP_PREFERENCES_WEB_LANGUAGE = "web_language";
    public static final String APP_PREFERENCES_FULL_NAME = "accFullName";
    public static final String APP_PREFERENCES_IS_LOGGED_IN = "isLoggedIn";
    public static final String APP_PREFERENCES_PHONE_NUMBER = "phone_number";
    public static final String APP_PREFERENCES_PHONE_CODE = "phone_code";
    public static final String APP_PREFERENCES_USER_TYPE = "user_type";
    public static final String APP_PREFERENCES_PASSWORD = "password";
    public static final String APP_PREFERENCES_JPUSH_ID = "jpush_id";
    public static final String APP_PREFERENCES_ACC_ANSWER = "accAnswer";
    public static final String APP_PREFERENCES_TOKEN = "token";
    public static final String APP_PREFERENCES_DEVICE_ID = "device_id";
    public static final String APP_PREFERENCES_ICE_ID = "ice_id";
    public static final String APP_PREFERENCES_PHOTO = "photo";
    public static final String APP_PREFERENCES_LOGIN = "login";
    public static final String APP_PREFERENCES_TOKEN_LAST_UPDATE_TIME = "last_update_time";
    public static final String APP_PREFERENCES_LANGUAGE = "language";

    private IWXAPI api;
    public static final String Permission = "permission";


    SharedPreferences mSettings;
    /**
     * Device id sent with unSync and checkSync. It stays empty until location permission is
     * granted, and slideToRight reads an empty value as "permission still missing".
     */
    private String uuid = "";

    DrawerLayout mDrawer;
    TextView mTextPanic, mTextPanicName;
    ImageView mArrowImageView;
    NavigationView mNavigationView;
    View emergencyButton;
    /**
     * Badge counts filled by getNewMessage. showMessageCount adds a badge only for counts that are
     * not zero.
     */
    int mAlerts = 0, mMessage = 0;
    TextView mClosedTextView;
    TextView mTextViewVersion;
    /**
     * Language code compared against "ZH" to choose the Chinese menus. It comes either from the
     * saved language setting or from the upper-cased device language.
     */
    String mLang;
    public static int NOTIFICATION_ID = 101;
    /**
     * Set to true the first time initMem sees an accepted answer. It is not cleared anywhere in
     * this class.
     */
    boolean checkSyncWear = false;
    /**
     * Starts true so that the first onResume asks for location. A denial sets it to false, and a
     * later grant through showLocationPermissionDialog sets it to true again.
     */
    boolean locationPermission = true;

    /**
     * Kept in a field because, when gallery write permission is granted later,
     * onRequestPermissionsResult (code 5) has to save this same image.
     */
    ImageView imageViewQRCode;

    private FallbackLocationTracker fallbackLocationTracker;
    TencentLocationManager mLocationManager;

    SwipeRevealLayout mSwipeRevealLayout;
    /**
     * A fresh task is built on every onResume. The timer is cancelled in onPause, or dropped when
     * unSync answers in checkSync.
     */
    Timer mTimer;
    TimerTask mTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e(TAG, "onCreate");
        // Sets up RequestHelper with the application context; this must happen before any
        // RequestHelper call below, including the token refresh.
        RequestHelper.newInstance(this.getApplicationContext());

        // The GPS-backed tracker is only created here. onResume starts it with this as listener
        // and onPause stops it.
        fallbackLocationTracker = new FallbackLocationTracker(
                this, ProviderLocationTracker.ProviderType.GPS);
        mLocationManager = TencentLocationManager.getInstance(getApplicationContext());

        // The shared settings that every method in this class reads and writes.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        mDrawer = findViewById(R.id.drawer_layout);
        mSwipeRevealLayout = findViewById(R.id.swipeRevealLayout);
        mTextViewVersion = findViewById(R.id.tv_version);
        mClosedTextView = findViewById(R.id.closedTextView);
        mArrowImageView = findViewById(R.id.arrow);
        mTextPanic = findViewById(R.id.panic_text);
        mTextPanicName = findViewById(R.id.panic_name);
        mNavigationView = findViewById(R.id.nav_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");

        mLang = mSettings.getString(APP_PREFERENCES_LANGUAGE, "default");
        // "default" means no language was saved. The device language is upper-cased because initMem
        // compares mLang with "ZH" using a case-sensitive equals.
        if (mLang.equals("default")) {
            mLang = this.getResources().getConfiguration().locale.getLanguage().toUpperCase();
        }

        // refresh the token once it is six hours old
        if (mSettings.getBoolean(APP_PREFERENCES_IS_LOGGED_IN, false) &&
                new Date().getTime() - mSettings.getLong(APP_PREFERENCES_TOKEN_LAST_UPDATE_TIME, 0) >= 21600000L) {
            // Logs in again with the stored login, password and device id. A stored time of 0
            // (never refreshed) always passes the six-hour test, so a logged-in user without a
            // recorded time refreshes right away. Failures are ignored, so the next onCreate will
            // try again.
            RequestHelper.logIn(mSettings.getString(APP_PREFERENCES_LOGIN, ""),
                    mSettings.getString(APP_PREFERENCES_PASSWORD, ""), mSettings.getString(APP_PREFERENCES_DEVICE_ID, ""))
                    .enqueue(new Callback<LoginResult>() {
                        @Override
                        public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                            // A null error body means a successful HTTP status. Only then are the
                            // new token and the current time stored together, which restarts the
                            // six-hour window.
                            if (response.errorBody() == null) {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString(APP_PREFERENCES_TOKEN, response.body().getToken());
                                editor.putLong(APP_PREFERENCES_TOKEN_LAST_UPDATE_TIME, (new Date()).getTime());
                                editor.apply();
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginResult> call, Throwable t) {

                        }
                    });
        }

        // Ties the toolbar's drawer icon to mDrawer. syncState draws the icon to match whether the
        // drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        // Sets the fling speed the strip needs before a fling alone snaps it open or shut.
        mSwipeRevealLayout.setMinFlingVelocity(5000);

        // Closing the strip (a swipe to the right) runs the setup or cancel flow, and opening it
        // (a swipe to the left) withdraws a pending request. The arrow turns 180 degrees when open
        // and 0 when closed.
        mSwipeRevealLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {
                slideToRight();
                mArrowImageView.setRotation(0);
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                slideToLeft();
                mArrowImageView.setRotation(180);
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {

            }
        });

        // An intent that names an explicit package, or one carrying nav_open=true, starts with the
        // drawer open. onNewIntent applies the same rules to later intents.
        if (!TextUtils.isEmpty(this.getIntent().getPackage())) {
            mDrawer.openDrawer(Gravity.START);
        }

        if (this.getIntent().getBooleanExtra("nav_open", false)) {
            mDrawer.openDrawer(Gravity.START);
        }

        setVersionName();
    }

    /**
     * Shows "<version label> <versionName> t" in the drawer. If the package lookup fails, the
     * stack trace is printed and the text stays as it was.
     */
    private void setVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            mTextViewVersion.setText(getResources().getString(R.string.version) + " " + version + " t");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a request is waiting. Otherwise: with no uuid yet it asks for location
     * first, whatever the sync state. With a uuid, a synced button opens CancelPanicAlertActivity
     * and an unsynced one opens SyncPanicButtonActivity. For example, synced=false with uuid "abc"
     * goes to the sync setup screen.
     */
    void slideToRight() {
        Log.d(TAG, "slideToRight");
        if (!mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("waiting")) {
            if (mSettings.getBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, false)) {
                if (uuid.equals("")) {
                    showLocationPermissionDialog(true);
                } else {
                    startActivity(new Intent(this, CancelPanicAlertActivity.class));
                }
            } else {
                if (uuid.equals("")) {
                    showLocationPermissionDialog(true);
                } else {
                    moveOnPanicSetup();
                }
            }
        }
    }

    /**
     * A dialog that cannot be cancelled and only goes away through its single button. When it was
     * opened from the strip, onResumePrivate runs first, which sets the strip back to its stored
     * position before the permission request is made.
     */
    private void showLocationPermissionDialog(final boolean slideButton) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_exit_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.allow_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (slideButton) {
                    onResumePrivate();
                }
                // Request code 3 is used here. A true result lets the uuid be read at once. A
                // false result clears locationPermission, and a grant reported later under code 3
                // sets uuid in onRequestPermissionsResult.
                if (RuntimePermissionChecker.grantLocationAccess(MainActivity.this, 3)) {
                    locationPermission = true;
                    uuid = UuidHelper.getUniqueID(MainActivity.this);
                    Log.e(TAG, "uuid=" + uuid);
                } else {
                    locationPermission = false;
                }
            }
        });
        builder.create().show();
    }

    private void moveOnPanicSetup() {
        startActivity(new Intent(this, SyncPanicButtonActivity.class));
    }

    /**
     * Only acts while accAnswer is "waiting". It asks the server to unsync this uuid. On success
     * it clears the answer and redraws through onResumePrivate. A transport failure shows the
     * generic error dialog, and an error response leaves everything unchanged.
     */
    void slideToLeft() {
        Log.d(TAG, "slideToLeft");
        if (mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("waiting")) {
            RequestHelper.unSync(uuid).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.errorBody() == null) {
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString(APP_PREFERENCES_ACC_ANSWER, "");
                        editor.apply();
                        onResumePrivate();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    DialogHelper.showSomethingWentWrongErrorDialog(MainActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Asks for Tencent fixes every 10000 ms (10 s), at administrative-area detail, with GPS,
     * direction and indoor mode allowed. onPause removes these updates through
     * removeUpdates(this).
     */
    void startTenCentLocation() {
        Log.e("startTenCentLocation", "starting");
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setInterval(10000);
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setAllowGPS(true);
        request.setAllowDirection(true);
        request.setIndoorLocationMode(true);
        mLocationManager.requestLocationUpdates(request, this);
        mLocationManager.requestLocationUpdates(request, this, Looper.getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume ");
        // Marks the app as in the foreground; onDestroy sets the flag back.
        App.background = false;
        // The flag defaults to true, so the first launch only shows the tutorial. commit writes
        // synchronously, so when the tutorial returns and this activity resumes again, the else
        // branch runs.
        if (mSettings.getBoolean(APP_PREFERENCES_FIRST_START, true)) {
            Log.e(TAG, "TutorialActivity ");
            mSettings.edit().putBoolean(APP_PREFERENCES_FIRST_START, false).commit();
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            Log.e(TAG, "else else... ");
            fallbackLocationTracker.start(this);
            startTenCentLocation();
            // After a denial the flag stays false, so later resumes stop asking. Only
            // showLocationPermissionDialog asks again.
            if (locationPermission) {
                if (RuntimePermissionChecker.grantLocationAccess(this, 3)) {
                    locationPermission = true;
                    uuid = UuidHelper.getUniqueID(this);
                    Log.e(TAG, "uuid=" + uuid);
                } else {
                    locationPermission = false;
                }
            }

            // Push is initialised on every resume. When push is stopped, it is resumed and the
            // current registration id is saved under jpush_id in the same preferences file.
            JPushInterface.init(getApplicationContext());

            if (JPushInterface.isPushStopped(getApplicationContext())) {
                JPushInterface.resumePush(getApplicationContext());
                Log.e(TAG, "resumePush");
                String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
                SharedPreferences settings = getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(APP_PREFERENCES_JPUSH_ID, registrationID).commit();
            }
            JPushInterface.onResume(this);

            // Redraws from stored settings right away, so the screen is correct before the first
            // poll result arrives five seconds later.
            onResumePrivate();

            // The timer thread only posts to the UI thread, so checkSync and the view and
            // preference work that follows it run on the main thread like everything else here.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSync();
                        }
                    });
                }
            };

            startTimer();
        }
    }

    /**
     * Puts the strip into the state the settings describe. Synced: open with the panic alert text.
     * Waiting: closed with the awaiting-approval text. Accepted or no answer: open with the setup
     * text. initMem then runs and may change these texts again, and checkSync starts a network
     * refresh.
     */
    private void onResumePrivate() {
        // Without a saved language the device language from onCreate stays.
        mLang = mSettings.getString(APP_PREFERENCES_LANGUAGE, mLang);


        if (mSettings.getBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, false)) {
            mSwipeRevealLayout.open(false);
            mTextPanic.setText(this.getResources().getString(R.string.panic_alert));
        } else if (mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("waiting")) {
            mSwipeRevealLayout.close(false);
            mTextPanic.setText(this.getResources().getString(R.string.waitingApprove));
        } else if (mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("accept")) {
            mTextPanic.setText(this.getResources().getString(R.string.panicSetup));
            mSwipeRevealLayout.open(false);
        } else {
            mTextPanic.setText(this.getResources().getString(R.string.panicSetup));
            mSwipeRevealLayout.open(false);
        }

        // The arrow follows the position just set, so it is turned 180 degrees when open and 0
        // when closed.
        mArrowImageView.setRotation(mSwipeRevealLayout.isOpened() ? 180 : 0);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        setVersionName();

        initMem();
        checkSync();
        // The listener is set after initMem has rebuilt the menu, so it applies to the freshly
        // inflated items.
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.setItemIconTintList(null);

        // Badge counts are only requested with a stored login. The request sends the token kept
        // under the token key.
        if (mSettings.getBoolean(APP_PREFERENCES_IS_LOGGED_IN, false)) {
            getNewMessage();
        }
    }

    /**
     * Checks whether the Facebook app package is installed. If it is, returns its page scheme URI
     * with PAGE_ID; if the lookup throws for any reason, returns the web page address.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            return "fb://page/" + PAGE_ID;
        } catch (Exception e) {
            return "https://www.facebook.com/exampleapp"; //normal web url
        }
    }

    /**
     * Runs the task after 5000 ms and then every 5000 ms. Timer.schedule throws
     * IllegalStateException on a cancelled timer, as onPause leaves it. The catch then drops that
     * timer and calls itself again, which builds a new one.
     */
    private void startTimer() {
        try {
            if (mTimer != null) {
                mTimer.schedule(mTimerTask, 5000, 5000);
            } else {
                mTimer = new Timer();
                mTimer.schedule(mTimerTask, 5000, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mTimer = null;
            startTimer();
        }
    }


    /**
     * Rebuilds the drawer from the settings in four steps: the menu (by login state and "ZH"), the
     * header (by panic button status), the strip texts and position (by accAnswer), and the main
     * logo and social icon listeners. Because accAnswer is applied after the header, it wins
     * whenever the two steps set the same text.
     */
    void initMem() {
        // Inflating adds items to the menu, so it is cleared first to avoid duplicate entries on
        // each redraw.
        mNavigationView.getMenu().clear();
        if (mSettings.getBoolean(APP_PREFERENCES_IS_LOGGED_IN, false)) {
            if (mLang.equals("ZH")) {
                mNavigationView.inflateMenu(R.menu.activity_main_drawer_logged_drarovo_zh);
            } else {
                mNavigationView.inflateMenu(R.menu.activity_main_drawer_logged);
            }
            mSwipeRevealLayout.open(false);
            mArrowImageView.setRotation(180);
            showMessageCount();
        } else {
            if (mLang.equals("ZH")) {
                mNavigationView.inflateMenu(R.menu.activity_main_drawer_unlogged_drarovo_zh);
            } else {
                mNavigationView.inflateMenu(R.menu.activity_main_drawer_unlogged);
            }

			// In the logged-out menu, the first item is hidden once the button is synced and shown
			// again when it is not.
			if (mSettings.getBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, false)) {
                mNavigationView.getMenu().getItem(0).setVisible(false);
            } else {
                mNavigationView.getMenu().getItem(0).setVisible(true);
            }
        }

        // The old header is removed before a new one is added at the end of the header step, so
        // the drawer keeps exactly one header.
        mNavigationView.removeHeaderView(mNavigationView.getHeaderView(0));
        View header;

        // Any status other than 1, including the default 0, shows the logo header and the setup
        // text with the name line hidden.
        if (mSettings.getInt(APP_PREFERENCES_PANIC_BUTTON_STATUS, 0) != 1){
            mTextPanic.setText(this.getResources().getString(R.string.panicSetup));
            mTextPanicName.setVisibility(View.GONE);
            mClosedTextView.setText(this.getResources().getString(R.string.cancel));
            header = getLayoutInflater().inflate(R.layout.nav_header_main, null);
            ImageView img = header.findViewById(R.id.header_logo);
            if (mLang.equals("ZH")) {
                img.setImageResource(R.drawable.logo_header);
            } else {
                img.setImageResource(R.drawable.logo_header);
            }
        } else {
            mTextPanic.setText(this.getResources().getString(R.string.myPanicButton));
            mTextPanicName.setVisibility(View.VISIBLE);
            mTextPanicName.setText(mSettings.getString(APP_PREFERENCES_FULL_NAME, ""));

            mClosedTextView.setText(this.getResources().getString(R.string.cancel));
            header = getLayoutInflater().inflate(R.layout.nav_header_user, null);
            TextView textView = header.findViewById(R.id.textView);
            textView.setText(mSettings.getString(APP_PREFERENCES_FULL_NAME, ""));

            // Picasso loads the stored photo address with a placeholder shown until it arrives. An
            // empty address loads the placeholder drawable directly.
            if (!TextUtils.isEmpty(mSettings.getString(APP_PREFERENCES_PHOTO, ""))) {
                Picasso
                        .with(MainActivity.this)
                        .load(mSettings.getString(APP_PREFERENCES_PHOTO, ""))
                        .placeholder(R.drawable.placeholder)
                        .into((ImageView) header.findViewById(R.id.civ));
            } else {
                Picasso
                        .with(MainActivity.this)
                        .load(R.drawable.placeholder)
                        .into((ImageView) header.findViewById(R.id.civ));

            }
        }

        mNavigationView.addHeaderView(header);

        // "waiting" shows the strip closed with a cancel-request label. "accept" shows it open
        // with the member's name. Any other value shows it open with the setup text.
        if (mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("waiting")) {
            mTextPanic.setText(R.string.panicSetup);
            mSwipeRevealLayout.close(false);
            mArrowImageView.setRotation(0);
            mClosedTextView.setText(this.getResources().getString(R.string.cancelRequest));
        } else if (mSettings.getString(APP_PREFERENCES_ACC_ANSWER, "").equals("accept")) {
            mTextPanic.setText(this.getResources().getString(R.string.myPanicButton));
            mTextPanicName.setVisibility(View.VISIBLE);
            mTextPanicName.setText(mSettings.getString(APP_PREFERENCES_FULL_NAME, ""));

            mClosedTextView.setText(this.getResources().getString(R.string.cancel));
            mSwipeRevealLayout.open(false);
            mArrowImageView.setRotation(180);
            if (!checkSyncWear) {
                checkSyncWear = true;
            }
        } else {
            mTextPanic.setText(this.getResources().getString(R.string.panicSetup));
            mSwipeRevealLayout.open(false);
            mArrowImageView.setRotation(180);
            mClosedTextView.setText(this.getResources().getString(R.string.cancel));
        }

        // In portrait the main logo drawable is used; in any other orientation the header logo is
        // used.
        int orientation = this.getResources().getConfiguration().orientation;

        ImageView img = this.findViewById(R.id.main_logo);

        if (mLang.equals("ZH")) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                img.setImageResource(R.drawable.logo_main);
            } else {
                img.setImageResource(R.drawable.logo_header);
            }

            // Both language branches attach the same shared listener to all eight social icons.
            // Each menu must give navi_item_social an action view that holds every one of these
            // ids.
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_facebook).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_insta).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_twitter).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_youtube).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_www).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_wechat).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_youku).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_weibo).
                    setOnClickListener(mSocialClickListener);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                img.setImageResource(R.drawable.logo_main);
            } else {
                img.setImageResource(R.drawable.logo_header);
            }

            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_facebook).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_twitter).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_youtube).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_www).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_insta).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_wechat).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_youku).
                    setOnClickListener(mSocialClickListener);
            this.mNavigationView.getMenu().findItem(R.id.navi_item_social)
                    .getActionView().findViewById(R.id.iv_weibo).
                    setOnClickListener(mSocialClickListener);
        }
    }

    /**
     * Fetches the unread counts using the stored token. A successful response saves both counts
     * and redraws the badges. Exceptions such as a missing body are only printed, and transport
     * failures are ignored.
     */
    void getNewMessage() {
        RequestHelper.getNewMessage(mSettings.getString(APP_PREFERENCES_TOKEN, "")).enqueue(new Callback<GetBadgesResult>() {
            @Override
            public void onResponse(Call<GetBadgesResult> call, Response<GetBadgesResult> response) {
                if (response.errorBody() == null) {
                    try {
                        mMessage = response.body().getMessages();
                        mAlerts = response.body().getAlerts();
                        showMessageCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetBadgesResult> call, Throwable t) {

            }
        });
    }

    /**
     * Each count that is not zero becomes a white number centred over a circle drawable, set as
     * the action view of its menu item. For example, mAlerts=3 and mMessage=0 gives a "3" badge on
     * the alerts item and leaves the messages item unchanged. A menu without these items throws
     * NullPointerException, which is caught here.
     */
    void showMessageCount() {
        ImageView circleView = new ImageView(MainActivity.this);
        circleView.setImageResource(R.drawable.circle);
        try {
            if (mAlerts != 0) {
                TextView alertCount = new TextView(MainActivity.this);
                alertCount.setText(String.valueOf(mAlerts));
                alertCount.setTextColor(getResources().getColor(android.R.color.white));
                alertCount.setGravity(Gravity.CENTER);
                FrameLayout badgeLayout = new FrameLayout(MainActivity.this);
                circleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                badgeLayout.addView(circleView);
                badgeLayout.addView(alertCount);
                mNavigationView.getMenu().findItem(R.id.alerts2).setActionView(badgeLayout);
            }

            if (mMessage != 0) {
                TextView messageCount = new TextView(MainActivity.this);
                messageCount.setText(String.valueOf(mMessage));
                messageCount.setTextColor(getResources().getColor(android.R.color.white));
                messageCount.setGravity(Gravity.CENTER);
                FrameLayout badgeLayout = new FrameLayout(MainActivity.this);
                // A new ImageView is needed because a View can have only one parent, and the first
                // circle may already be inside the alerts badge.
                circleView = new ImageView(MainActivity.this);
                circleView.setImageResource(R.drawable.circle);
                circleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                badgeLayout.addView(circleView);
                badgeLayout.addView(messageCount);
                mNavigationView.getMenu().findItem(R.id.messages2).setActionView(badgeLayout);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Without an ice id, it unsyncs this uuid and stops polling once any response arrives.
     * Otherwise it reads the sync status and stores what the server says: status 1 stores the
     * accepted answer, phone, name and photo; any other status marks the request as waiting; an
     * error response clears the answer. Transport failures leave the settings as they were.
     */
    void checkSync() {
        if (TextUtils.isEmpty(mSettings.getString(APP_PREFERENCES_ICE_ID, ""))) {
            RequestHelper.unSync(
                    uuid).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        } else {
            RequestHelper.checkSync(uuid).enqueue(new Callback<SyncDeviceResult>() {
                @Override
                public void onResponse(Call<SyncDeviceResult> call, Response<SyncDeviceResult> response) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    int oldStatus = mSettings.getInt(APP_PREFERENCES_PANIC_BUTTON_STATUS, 0);
                    // newStatus stays 0 when the response is an error, so for polling purposes an
                    // error response counts the same as status 0.
                    int newStatus = 0;
                    if (response.errorBody() == null) {
                        newStatus = response.body().status;
                        if (response.body().status == 1) {
                                editor.putString(APP_PREFERENCES_ACC_ANSWER, "accept");
                                editor.putString(APP_PREFERENCES_PHONE_CODE, response.body().phone.code);
                                editor.putString(APP_PREFERENCES_PHONE_NUMBER, response.body().phone.number);
                                editor.putBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, true);
                                editor.putString(APP_PREFERENCES_FULL_NAME, response.body().member.fullName);
                                editor.putString(APP_PREFERENCES_PHOTO, response.body().member.photo);
                                mTextPanicName.setVisibility(View.VISIBLE);

                            } else {
                            editor.putString(APP_PREFERENCES_ACC_ANSWER, "waiting");
                            editor.putBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, false);
                            mTextPanic.setText("");
                            mTextPanicName.setVisibility(View.GONE);
                        }
                    } else {
                            editor.putBoolean(APP_PREFERENCES_IS_PANIC_BUTTON_SYNCED, false);
                            mTextPanic.setText(getResources().getString(R.string.panicSetup));
                            editor.putString(APP_PREFERENCES_ACC_ANSWER, "");
                            mTextPanicName.setVisibility(View.GONE);
                    }

                    // A drop from 1 to 0 ends the session. For example, stored status 1 followed
                    // by an error response logs the user out, removes the token and deletes the
                    // app's data files.
                    if (oldStatus == 1 && newStatus == 0) {
                        editor.putBoolean(APP_PREFERENCES_IS_LOGGED_IN, false);
                        editor.remove(APP_PREFERENCES_TOKEN);
                        clearApplicationData();
                    }
                    // The status is written only when it changes. After apply, initMem redraws the
                    // drawer and strip from the updated values.
                    if (oldStatus != newStatus) {
                        editor.putInt(APP_PREFERENCES_PANIC_BUTTON_STATUS, newStatus);
                    }
                    editor.apply();
                    MainActivity.this.initMem();
                }

                @Override
                public void onFailure(Call<SyncDeviceResult> call, Throwable t) {

                }
            });
        }
    }

    /**
     * The parent of the cache directory is the app's private data directory. Every entry in it
     * except "lib" is removed recursively.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Works depth first and gives up at the first child that cannot be deleted. A plain file skips
     * the loop and is deleted directly. The result is whether the given path itself was removed.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Back closes an open drawer. Otherwise the task moves to the background and this activity is
     * not finished.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Undoes what onResume started: the GPS tracker, Tencent updates, the push pause hook and the
     * poll timer. If no timer was ever created, the NullPointerException is caught and the field
     * is set to null. A cancelled timer otherwise stays in the field until startTimer replaces it.
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        if (fallbackLocationTracker != null) {
            fallbackLocationTracker.stop();
        }
        mLocationManager.removeUpdates(this);
        JPushInterface.onPause(this);
        try {
            mTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            mTimer = null;

        }
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Marks the app as in the background, the reverse of the flag set in onResume.
        App.background = true;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");

    }

    /**
     * Returns true only when Google Play services report success. When the problem cannot be
     * resolved by the user, the activity also finishes. A resolvable problem just returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * nav_close defaults to true, so an intent without that extra closes the drawer. Closing runs
     * before the opening checks, so nav_open=true or an explicit package still leaves the drawer
     * open. lang_change recreates the activity, and SHOULD_FINISH ends it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
        if (intent.getBooleanExtra("nav_close", true)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        if (intent.getBooleanExtra("nav_open", false)) {
            mDrawer.openDrawer(GravityCompat.START);
        }

        if (intent.getBooleanExtra("lang_change", false)) {
            this.recreate();
        }
        if (!TextUtils.isEmpty(intent.getPackage())) {
            mDrawer.openDrawer(GravityCompat.START);
        }
        if (intent.getBooleanExtra(SHOULD_FINISH, false)) {
            this.finish();
        }
    }

    /**
     * Alerts, messages and sign-up open the QR dialog with matching text. Settings, about and
     * tutorial start their activities. Every item returns true, so the selection is always
     * reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        String token = mSettings.getString(APP_PREFERENCES_TOKEN, "");

        switch (menuItem.getItemId()) {
            case R.id.alerts2:
                showDialog(this.getResources().getString(R.string.alert_text));
                break;

            case R.id.messages2:
                showDialog(this.getResources().getString(R.string.message_text));

                break;

            case R.id.settings2:

                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.about2:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.tutorial:
                startActivity(new Intent(this, TutorialActivity.class));
                break;

            case R.id.register_2:
                showDialog(this.getResources().getString(R.string.sign_up_text));
                break;

        }

        return true;
    }

    /**
     * Opens a dialog without a title that only its cancel button closes. A long press on the QR
     * image saves it, asking for gallery write permission under code 5 first if needed. Tapping
     * the text opens WeChat only when the shown message contains "messages" or "alert"; that test
     * is case-sensitive and runs on the localized string.
     */
    private void showDialog(final String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_dialog);
        Button btncancel = dialog.findViewById(R.id.cancel);
        TextView tvMessage = dialog.findViewById(R.id.textView);
        tvMessage.setText(message);
        imageViewQRCode = dialog.findViewById(R.id.imageView);
        imageViewQRCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (RuntimePermissionChecker.grantGalleryWrite(MainActivity.this, 5)) {
                    saveQRImage(imageViewQRCode);
                }
                return true;
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (message.contains("messages")){
                   openWeChatApp();
               }else if (message.contains("alert")){
                    openWeChatApp();
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens WeChat when its package is present. Otherwise it opens the app's store listing in a
     * browser or store app.
     */
    private void openWeChatApp() {
        if (appInstalledOrNot()) {
            api.openWXApp();
        } else {
            //Launches PlayStore to download the Wechat application
            Intent intent= new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm&hl=en"));
            startActivity(intent);
            System.out.println("App is not currently installed on your phone");
        }
    }

//function to check whether Wechat app is installed or not
    private boolean appInstalledOrNot() {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is what makes this return false.
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * The image's drawable must be a BitmapDrawable for the cast to work. The image is written as
     * QRCode.jpg at JPEG quality 100 into a folder named after the app at the external storage
     * root, replacing any earlier file. It is then passed to the media scanner so galleries list
     * it.
     */
    private void saveQRImage(ImageView im) {
        Bitmap bitmap = ((BitmapDrawable) im.getDrawable()).getBitmap();

        File sdCardDirectory = Environment.getExternalStorageDirectory();

        File folder = new File(sdCardDirectory.getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
        folder.mkdirs();
        File image = new File(folder, "QRCode.jpg");
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.qrCodeSuccessMessage), Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaScannerConnection.scanFile(this, new String[]{image.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }


    /**
     * Opens the site's base address with the given path appended, in an external viewer.
     */
    private void openExternalWebBrowser(String url) {
        Log.e("account", "https://www.app-site.example/" + url);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app-site.example/" + url)));
    }

    /**
     * One listener serves every social icon and chooses the target by view id. The website opens
     * with a language hash, and the WeChat icon shows the QR dialog instead of a link.
     */
    View.OnClickListener mSocialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_facebook:
                    try {
                        Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getFacebookPageURL(MainActivity.this)));
                        startActivity(facebookAppIntent);
                        Log.e("url",getFacebookPageURL(MainActivity.this));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/exampleapp")));
                    }
                    break;
                case R.id.iv_twitter:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/exampleapp")));
                    break;
                case R.id.iv_insta:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.instagram.com/exampleapp")));
                    break;
                case R.id.iv_youtube:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID")));
                    break;
                case R.id.iv_youku:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://i.youku.com/i/EXAMPLE_USER_ID/playlists")));
                    break;
                case R.id.iv_weibo:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://weibo.com/u/1000000000")));
                    break;
                case R.id.iv_www:
                    // With no saved language the default is "en". "en" maps to en-US and "zh" to
                    // zh-CN, matched in any case; any other value sends an empty lang parameter.
                    String web_lang;
                    String lang = mSettings.getString(MainActivity.APP_PREFERENCES_LANGUAGE, "en");
                    if (lang.equalsIgnoreCase("en")) {
                        web_lang = "#/?lang=en-US";
                    } else if (lang.equalsIgnoreCase("zh")) {
                        web_lang = "#/?lang=zh-CN";
                    } else {
                        web_lang = "#/?lang=";
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.app-site.example/" + web_lang)));
                    break;
                case R.id.iv_wechat:
                    showDialog(getResources().getString(R.string.we_chat_Message));
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Acts only when verifyPermissions accepts the results. Codes 3 and 4 are location requests
     * and read the uuid. Code 5 is gallery write and saves the image held in imageViewQRCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
            switch (requestCode) {
                case 3:
                    uuid = UuidHelper.getUniqueID(this);
                    break;
                case 4:
                    uuid = UuidHelper.getUniqueID(this);
                    break;
                case 5:
                    saveQRImage(imageViewQRCode);
                    break;
            }
        }
    }


    /**
     * Platform fixes only update App's latitude, longitude and time while no good Tencent fix is
     * flagged, so Tencent results take priority.
     */
    @Override
    public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
        if (!((App) getApplication()).getBdLocation()){
            ((App) getApplication()).setLatitude(newLoc.getLatitude());
            ((App) getApplication()).setLongitude(newLoc.getLongitude());
            ((App) getApplication()).setLastLocationTime(newTime);
            Log.e("android.location", newLoc.toString()+" hello");
        }
    }

    /**
     * A successful Tencent fix sets the flag and the coordinates without a time. An error or a
     * null location clears the flag, which lets onUpdate write platform fixes again.
     */
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        if (tencentLocation != null) {
            Log.e("tencent", "lat" + tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");
            if (error == TencentLocation.ERROR_OK) {
                ((App) getApplication()).setBdLocation(true);
                ((App) getApplication()).setLatitude(tencentLocation.getLatitude());
                ((App) getApplication()).setLongitude(tencentLocation.getLongitude());
            }else {
                ((App) getApplication()).setBdLocation(false);
                Log.e("tencent", "error "+tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");
            }
        }else{
            ((App) getApplication()).setBdLocation(false);
            Log.e("tencent", "error location is null hello");
        }
    }

    /**
     * Tencent provider status changes are only logged.
     */
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        Log.e("onStatusUpdate", name + " hello");
    }
}
