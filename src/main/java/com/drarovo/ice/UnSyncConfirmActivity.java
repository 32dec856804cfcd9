/*
 * Asks the user to confirm, then unlinks this device from its account on the server and wipes the
 * matching local state. onCreate reads a device id, and the unsync button calls unSync, which
 * checks connectivity, shows the progress view and sends the id through RequestHelper.unSync as an
 * asynchronous call. A response without an error body removes a fixed list of account and login
 * keys from the "mySettings" preferences, clears WebView storage, stops JPush and closes the
 * screen after 500 ms. An error response shows the server's message and also closes, leaving local
 * data alone, while a transport failure shows a dialog and keeps the screen open.
 */
package com.drarovo.ice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.api.GoogleApiClient;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.RuntimePermissionChecker;
import com.drarovo.ice.utils.UuidHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnSyncConfirmActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Id of the icon-only home item added in onCreateOptionsMenu. It only has to differ from the
     * other item ids, android.R.id.home included, so that onOptionsItemSelected can tell the items
     * apart.
     */
    private static final int HOME_BUTTON_ID = 345;
    private static final String MOBILE_PATH = "/data-mobile";
    View mCancel;
    View mUnSync;
    View mProgress;
    GoogleApiClient mGoogleApiClient;
    /**
     * Device id sent with the request. It is set in onCreate and read again after request code 4
     * is granted.
     */
    private String uuid="";
    private boolean mResolvingError = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_sync_confirm);
        uuid = UuidHelper.getUniqueID(this);


        getSupportActionBar().setTitle(R.string.unsyncPanic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCancel = findViewById(R.id.btn_cancel);
        mUnSync = findViewById(R.id.btn_UnSync);
        mProgress = findViewById(R.id.progress_bar);

        mCancel.setOnClickListener(this);
        mUnSync.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_UnSync:
                unSync();
                break;

            case R.id.btn_cancel:
            case android.R.id.home:
               finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("onStart", "onStart");
    }

    void unSync()
    {
        if(DialogHelper.isNetworkAvailable(this)) {

            mProgress.setVisibility(View.VISIBLE);
            // Retrofit runs these callbacks on the main thread, so they can change views and post
            // the delayed finish directly.
            RequestHelper.unSync(uuid).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // Retrofit leaves errorBody null only for a successful (2xx) response.
                    if (response.errorBody() == null) {
                        // Only the listed keys are removed. Other keys in "mySettings", such as
                        // "language" read by the tutorial pages, stay.
                        SharedPreferences pref = getSharedPreferences("mySettings", MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.remove("isPanicButtonSynced");
                        edit.remove("panicButtonStatus");
                        edit.remove("accAnswer");
                        edit.remove("accFullName");
                        edit.remove("isLoggedIn");
                        edit.remove("token");
                        edit.remove("web_language");
                        edit.remove("ice_id");
                        edit.remove("phone_code");
                        edit.remove("phone_number");
                        edit.remove("login");
                        edit.remove("password");
                        edit.remove("last_update_time");
                        edit.remove("jpush_id");
                        edit.remove("onesignal_id");
                        edit.remove("onesignal_reg_id");
                        edit.remove("photo");
                        edit.remove("user_type");
                        // commit writes synchronously, so the removals are on disk before the
                        // screen closes; apply would write in the background.
                        edit.commit();

                        WebStorage.getInstance().deleteAllData();
                        JPushInterface.stopPush(getApplicationContext());

                        // The progress view is left visible on this path until the screen closes.
                        delayToExit();

                    } else {

                        try {
                            // Expects a body shaped {"error":{"message":...}}. If reading or
                            // parsing fails, the generic error is the toast. Either way the screen
                            // closes below with stored data untouched.
                            Toast.makeText(getApplicationContext(),new JSONObject(response.errorBody().string()).getJSONObject("error").getString("message"),Toast.LENGTH_SHORT).show();
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.error_message, Toast.LENGTH_SHORT).show();
                        }
                        mProgress.setVisibility(View.GONE);
                        delayToExit();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // The screen does not close here, so the unsync button stays available for
                    // another try.
                    mProgress.setVisibility(View.GONE);
                    DialogHelper.showSomethingWentWrongErrorDialog(UnSyncConfirmActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    }).show();
                }
            });
        }
        else
        {

            // When offline, no request is sent and the progress view is never shown.
            DialogHelper.showInternetErrorDialog(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                }
            }).show();
        }

    }

    public void clearApplicationData() {
        File cache = UnSyncConfirmActivity.this.getCacheDir(); File appDir = new File(cache.getParent()); if (appDir.exists()) { String[] children = appDir.list(); for (String s : children) { if (!s.equals("lib")) { deleteDir(new File(appDir, s)); Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************"); } } }
    }

    public static boolean deleteDir(File dir) { if (dir != null && dir.isDirectory()) { String[] children = dir.list(); for (int i = 0; i < children.length; i++) { boolean success = deleteDir(new File(dir, children[i])); if (!success) { return false; } } } return dir.delete(); }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // The title is empty, so only the home icon shows, in the action bar when there is room.
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Closes this screen and opens MainActivity with the extra "nav_close" set to true.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            // The up arrow returns RESULT_OK. The unsync paths finish without calling setResult,
            // so a caller that started this screen for a result gets RESULT_CANCELED from them.
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The no-argument Handler binds to the calling thread's looper, here the main one, so finish
     * runs on that thread 500 ms after this call.
     */
    private void delayToExit()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },500);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is acted on: a grant re-reads the device id, a denial closes the
        // screen, and other codes are ignored.
        if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
            switch (requestCode) {
                case 4:
                    uuid = UuidHelper.getUniqueID(this);
                    break;
            }
        } else {
            switch (requestCode) {
                case 4:
                    finish();
                    break;
            }
        }
    }
}
