/*
 * Lets the user pick English or Chinese, records the choice in the "mySettings" preferences,
 * applies it to the running app and then returns to the main screen. A button click runs
 * changeLang, which writes the code under two keys, switches the locale and refreshes the button
 * labels. delayToExit then starts MainActivity with a "lang_change" extra after 200 ms and closes
 * this screen. loadLocale reads the saved code back and feeds it through the same changeLang path.
 */
package com.drarovo.ice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.drarovo.ice.utils.LocaleHelper;

import java.util.Locale;

public class SelectLanguageActivity extends BaseActivity {

    PendingIntent pendingIntent;
    /**
     * Id of the extra home icon added in onCreateOptionsMenu; it differs from android.R.id.home,
     * so onOptionsItemSelected can tell the two apart.
     */
    private static final int HOME_BUTTON_ID = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        // Add back button to the top bar
        getSupportActionBar().setTitle(R.string.language);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getIntent()), 0);



        Button buttonEng = findViewById(R.id.button_eng);
        buttonEng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLang("EN");
                delayToExit();
            }
        });

        Button buttonZh = findViewById(R.id.button_zh);
        buttonZh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLang("ZH");
                delayToExit();
            }
        });
    }

    /**
     * Reloads both labels from resources after a locale switch, so the buttons show the new
     * language's strings without the activity being recreated.
     */
    private void updateTexts() {
        Button buttonZh = findViewById(R.id.button_zh);
        buttonZh.setText(R.string.chinese);
        Button buttonEn = findViewById(R.id.button_eng);
        buttonEn.setText(R.string.english);
    }

    /**
     * Empty input returns before anything is written, so loadLocale does nothing when no language
     * was ever saved, because its default is "". lang must not be null.
     */
    public void changeLang(String lang) {
        if (lang.equalsIgnoreCase(""))
            return;

        SharedPreferences settings = getSharedPreferences("mySettings",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Stored upper-cased under "language"; saveLocale separately stores the code as given
        // under "Language", which is the key loadLocale reads.
        editor.putString("language", lang.toUpperCase());
        editor.apply();

        saveLocale(lang);

        // Only on API level 24 exactly are the default Locale and the base context's resource
        // configuration changed in place here. Locale lowercases the language code, so "EN"
        // becomes "en". Every other level goes through LocaleHelper.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        else {
            LocaleHelper.setLocale(this, lang);
        }



        updateTexts();

    }

    /**
     * Uses commit, which writes synchronously, unlike the apply used in changeLang.
     */
    public void saveLocale(String lang) {
        String langPref = "Language";
        SharedPreferences prefs = getSharedPreferences("mySettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        editor.commit();
    }

    // Reapply the saved locale
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("mySettings",
                Context.MODE_PRIVATE);
        String language = prefs.getString("Language", "");
        changeLang(language);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, HOME_BUTTON_ID, 0, "").
                setIcon(R.drawable.ic_home).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate; it reports RESULT_OK to a caller that started this
            // screen for a result, then closes.
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                return true;
            case HOME_BUTTON_ID:
                // Go to main menu
                finish();

                // finish() only schedules the close, so starting MainActivity right after it still
                // works.
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Return to the main screen after a short delay
    private void delayToExit() {
        // A click on the main thread runs this, so the Handler posts back to the main looper.
        // After 200 ms MainActivity starts with "lang_change" set, and this screen finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                startActivity(new Intent(SelectLanguageActivity.this, MainActivity.class).putExtra("lang_change", true));

                finish();
            }
        }, 200);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }




    private void goHome(){
        Intent i = new Intent(this, MainActivity.class);

        // Remove back stack
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);

        finish();

    }

}
