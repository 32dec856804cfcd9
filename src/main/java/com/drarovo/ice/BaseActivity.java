/*
 * Serves as the common base for the app's screens. It applies the stored language to each
 * activity's context before creation and updates a process-wide static flag from lifecycle
 * callbacks: onStop and onDestroy set the flag, onResume and onPause clear it, and
 * isAppInBackground reads it.
 */
package com.drarovo.ice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovo.ice.utils.LocaleHelper;

public class BaseActivity extends AppCompatActivity {
    private static boolean IS_APP_IN_BACKGROUND = false;
    SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeAppTracking(this);
        setAppInBackgroundFalse();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setAppInBackgroundTrue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAppInBackgroundFalse();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setAppInBackgroundTrue();
    }

    protected static void onResumeAppTracking(Activity activity) {
        isAppInBackground();
    }

    protected static void setAppInBackgroundFalse() {
        IS_APP_IN_BACKGROUND = false;
    }

    protected static void setAppInBackgroundTrue() {
        IS_APP_IN_BACKGROUND = true;
    }

    protected static boolean isAppInBackground() {
        return IS_APP_IN_BACKGROUND;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Reads the preferences through the raw base context, because the activity's own context
        // is not attached yet; the language defaults to "EN" when App has stored none.
        mSettings = base.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        String language = mSettings.getString("language", "EN");
        Log.e("BASE", language);
        // Hands the superclass a context wrapped with the chosen locale, so this activity's string
        // and other resources resolve in that language.
        super.attachBaseContext(LocaleHelper.setLocale(base, language));
    }
}
