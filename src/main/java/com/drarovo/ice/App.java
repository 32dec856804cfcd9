/*
 * Sets up the process once, before any activity starts. It gives GPSTracker the app context,
 * settles the UI language in the "mySettings" preferences, and starts the request helper and the
 * push service only after the policy has been accepted. BaseActivity.attachBaseContext later reads
 * that language back for each screen. The location fields act as an in-memory store that is shared
 * through the Application object.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.GPSTracker;

import java.util.Locale;

public class App extends MultiDexApplication {

    public static boolean background = true;
    private static final String TAG = "JPush";
    SharedPreferences mSettings;
    /**
     * These location values live only in memory, so they start at zero or false in each new
     * process.
     */
    private long lastLocationTime;
    private boolean isBDLocation;
    private double latitude;
    private double longitude;
    private String lang;
    private Locale locale;


    @Override
    public void onCreate() {
        super.onCreate();
        GPSTracker.setContext(this);
        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // A stored choice wins; otherwise the device locale's country code is used. Example: with
        // nothing stored, a zh_TW device gives "TW", which the switch maps to "ZH", and en_US
        // gives "US", which falls to the default "EN".
        lang = mSettings.getString("language", "default");
        if (lang.equals("default"))
            lang = getResources().getConfiguration().locale.getCountry();

        Log.d("lang", lang);
        switch (lang.toUpperCase()) {
            case "CN":
                lang = "ZH";
                break;
            case "EN":
                lang = "EN";
                break;
            case "ZH":
            case "TW":
            case "HK":
                lang = "ZH";
                break;
            default:
                lang = "EN";
                break;
        }

        // commit writes synchronously, so the normalized "EN" or "ZH" is saved before the first
        // activity reads it in attachBaseContext.
        mSettings.edit().putString("language", lang).commit();

        // The request helper and push setup run only when "accept_policy" is true; when it is
        // false, neither is started here.
        if (mSettings.getBoolean("accept_policy", false)){
            Log.e("TAG", "JPushInterface init ");
            RequestHelper.newInstance(getApplicationContext());
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
        }


    }

    public boolean getBdLocation() {
        return isBDLocation;
    }

    public void setBdLocation(boolean isBDLocation) {
        this.isBDLocation = isBDLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocationTime(long lastLocationTime) {
        this.lastLocationTime = lastLocationTime;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes outside the main dex
        // can load.
        MultiDex.install(this);
    }
}
