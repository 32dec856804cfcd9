/*
 * Shows the messages layout under a titled action bar. The Up arrow finishes the screen, and a
 * home icon finishes it and returns to MainActivity.
 */
package com.drarovo.ice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MessagesActivity extends BaseActivity {

    // This is the code we use for the home button
    private static final int HOME_BUTTON_ID = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        getSupportActionBar().setTitle(getResources().getString(R.string.messages));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            // Unlike Up, this case also starts MainActivity with "nav_close" set to true.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
