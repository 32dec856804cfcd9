/*
 * Shows the settings screen. It has a language entry that opens SelectLanguageActivity, an unsync
 * entry that opens UnSyncConfirmActivity, and an account settings button that every path here
 * hides. onCreate wires the click handlers and opens the "mySettings" preferences once. onResume
 * redoes the title, the labels and the unsync button's visibility on every return, so a language
 * or sync change made on another screen shows up here. The Up arrow and the extra home icon both
 * close this screen, and the home icon also opens MainActivity.
 */
package com.drarovo.ice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity {

    private Button mButtonAccountSettings;
    private Button unSyncDevice;
    private View mProgress;
    /**
     * Opened once in onCreate and read again on each onResume, so values written elsewhere while
     * this screen was paused are seen when it comes back.
     */
    SharedPreferences mSettings;

    /**
     * Used as the id of the menu's home icon and also matched as a request code in
     * onActivityResult.
     */
    private static final int HOME_BUTTON_ID = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Add back button to the top bar
        getSupportActionBar().setTitle(getResources().getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        unSyncDevice = findViewById(R.id.btnUnSync);

        mButtonAccountSettings = findViewById(R.id.btn_acc_settings);

        mProgress = findViewById(R.id.progress_bar);
        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);

        // Language button
        findViewById(R.id.language_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SelectLanguageActivity.class);
                startActivity(intent);
            }
        });

        unSyncDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, UnSyncConfirmActivity.class);
                startActivity(intent);
            }
        });

        // Always hide Account settings button
        mButtonAccountSettings.setVisibility(View.GONE);

        mButtonAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the saved "token", which is an empty string when absent, puts it into the
                // portal's auth path and hands the result to whatever app handles ACTION_VIEW.
                SharedPreferences settings = getSharedPreferences("mySettings",
                        Context.MODE_PRIVATE);

                String token = settings.getString("token", "");
                String url = "https://www.app-portal.example/index.html#/auth/" + token +
                        "?redirect-to=/account/settings";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so the title is reloaded from the current resources after
        // returning from the language screen.
        getSupportActionBar().setTitle(getResources().getString(R.string.settings));

        // Change the "Language" title in settings menu to the corresponding language
        TextView textView=findViewById(R.id.language_button);
        textView.setText(R.string.language);

        // Show unsync button only if a panic button is synced

        // Check sync status
        if (mSettings.getBoolean("isPanicButtonSynced", false)) {
            // A missing flag counts as not synced, so the unsync button stays hidden until the
            // flag is true.
            unSyncDevice.setVisibility(View.VISIBLE);
        }
        else {
            unSyncDevice.setVisibility(View.GONE);
        }

        // Always hide Account settings button
        if (!mSettings.getBoolean("isLoggedIn", false)) {
            mButtonAccountSettings.setVisibility(View.GONE);
        }
        else {
            mButtonAccountSettings.setVisibility(View.GONE);
        }

        // Labels are reassigned on every resume for the same reason as the title.
        unSyncDevice.setText(R.string.unsyncPanic);
        mButtonAccountSettings.setText(R.string.accountSettings);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK with the HOME_BUTTON_ID request code does anything: it closes this screen
        // and opens MainActivity with "nav_close". Other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == HOME_BUTTON_ID) {
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
            }
        }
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
        switch (item.getItemId())
        {
            case android.R.id.home :
                // RESULT_OK lets a caller that started this screen for a result react to the Up
                // arrow.
                setResult(RESULT_OK);
                finish();
                return true;
            case HOME_BUTTON_ID :
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
