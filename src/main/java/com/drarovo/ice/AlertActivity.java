/*
 * Shows the alerts layout with the same action bar setup as the account screen: a title from the
 * alerts string, an up arrow, and a home icon that is always visible.
 */
package com.drarovo.ice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class AlertActivity extends BaseActivity {
    /**
     * Must stay equal to the id used in the switch below, or the home icon falls through to the
     * superclass.
     */
    private static final int HOME_BUTTON_ID = Menu.FIRST + 344;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        getSupportActionBar().setTitle(getResources().getString(R.string.alerts));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "")
                .setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home icon finishes this screen first, then opens MainActivity with nav_close set
            // to true.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(AlertActivity.this, MainActivity.class).putExtra("nav_close", true));
                return true;
            // The up arrow just finishes and returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
