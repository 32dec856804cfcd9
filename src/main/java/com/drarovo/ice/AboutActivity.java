/*
 * Shows an information screen whose buttons open web pages or a video playlist in another app
 * through ACTION_VIEW intents. onCreate loads the shared "mySettings" preferences and registers
 * the activity itself as click listener for all six buttons. onClick then turns the stored
 * language into a query suffix and hands a page key to openExternalWebBrowser, which joins it to
 * the base address. The up arrow only closes the screen, while the added home icon also reopens
 * MainActivity.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final int RES = 1224;
    private static final int HOME_BUTTON_ID = 345;
    /**
     * Base address that ends in a fragment marker, so each page key and its query are appended
     * inside that fragment.
     */
    private String mBaseUrl;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setTitle(getResources().getString(R.string.aboutMenu));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        mBaseUrl = "https://www.ice-rescue.example/index.html#/";

        findViewById(R.id.about_button).setOnClickListener(this);
        findViewById(R.id.faq_button).setOnClickListener(this);
        findViewById(R.id.contact_us_button).setOnClickListener(this);
        findViewById(R.id.terms_of_use_button).setOnClickListener(this);
        findViewById(R.id.privacy_policy_button).setOnClickListener(this);
        findViewById(R.id.learn_more_button).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        // The stored language is normally "EN" or "ZH" as App writes it, so these case-insensitive
        // checks match it, and any other value leaves the query empty. Example: "ZH" with the FAQ
        // button yields the key "faq?logout=1&lang=zh-CN".
        String language = prefs.getString("language", "default");
        String query = "";
        if (language.equalsIgnoreCase("en")) {
            query = "?logout=1&lang=en-US";
        } else if (language.equalsIgnoreCase("zh")) {
            query = "?logout=1&lang=zh-CN";
        }
        switch (v.getId()) {
            case R.id.about_button:
                openExternalWebBrowser("aboutus" + query);
                break;
            case R.id.faq_button:
                openExternalWebBrowser("faq" + query);
                break;
            case R.id.contact_us_button:
                openExternalWebBrowser("contactus" + query);
                break;
            case R.id.terms_of_use_button:
                openExternalWebBrowser("terms" + query);
                break;
            case R.id.privacy_policy_button:
                openExternalWebBrowser("privacyapp" + query);
                break;
            case R.id.learn_more_button:
                // Unlike the checks above, this comparison is exact and defaults to "EN", so only
                // a stored "EN" or no value picks the first playlist, and "ZH" or anything else
                // picks the second.
                if (getSharedPreferences("mySettings", Context.MODE_PRIVATE).getString("language", "EN").equals("EN")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLWKglRm0jSTyxLJFOyyO-zB6h-Os7Ov4f"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://i.youku.com/i/UMjk1NDU3OTY3Mg==/playlists"));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs the full address and opens it in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    private void openExternalWebBrowser(String key) {
        Log.e("url", mBaseUrl + key);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBaseUrl + key));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the home icon as an extra action item with an empty title; onOptionsItemSelected
        // matches it by HOME_BUTTON_ID.
        menu.add(0, HOME_BUTTON_ID, 0, "").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Closes this screen and opens MainActivity, passing "nav_close" as true for that
            // activity to read.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
