/*
 * Confirms a triggered emergency alert. It reads the alert result and the coordinates from the
 * launching intent, shows a thank-you line and alert text that name the member, turns the
 * coordinates into a readable address, and builds one row per contact. Each row's call button
 * carries its number as a view tag, which onClick reads to open the dialer. The intent must carry
 * an "alertResult" extra, because reading model.member on a null model throws.
 */
package com.drarovo.ice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.alert_model.Contact;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallActivity extends BaseActivity implements View.OnClickListener {
    private static final int HOME_BUTTON_ID = 345;
    TextView mTextViewThank,mTextViewTourAlert;
    LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        mTextViewThank = findViewById(R.id.tv_thank);
        mTextViewTourAlert = findViewById(R.id.tv_tour_alert);
        mLinearLayout = findViewById(R.id.layout_call);

        ScrollView scrollView = findViewById(R.id.sv);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        getSupportActionBar().setTitle(R.string.emergencyAlert);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent data = getIntent();


        // Missing coordinates default to 0.0, and the geocoder looks that point up like any other.
        double latitude = data.getDoubleExtra("latitude", 0.0);
        double longitude = data.getDoubleExtra("longitude", 0.0);

        data.getStringExtra("phone_number");
        data.getStringExtra("phone_code");

        AlertResult model = (AlertResult) data.getSerializableExtra("alertResult");

        String name = model.member.fullName;

        mTextViewThank.setText(getString(R.string.thankYouForHelping) + " " + name);
        // Fills the {name} placeholder in the template, then appends the angel's number after a
        // space.
        mTextViewTourAlert.setText(getString(R.string.yourAlertHasBeenTriggered).replace("{name}", name) + " " + model.angel.number);

        TextView addressText = findViewById(R.id.address_text);

        // get Address from Location
        SharedPreferences sharedPreferences = getSharedPreferences("mySettings",MODE_PRIVATE);

        // Addresses come back in the stored language; for example "ZH" builds Locale("zh"). Only
        // one result is requested.
        Geocoder geocoder = new Geocoder(this, new Locale(sharedPreferences.getString("language", "EN")));
        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if (addressList == null || addressList.size() == 0) {
                addressText.setText(getString(R.string.locationNotAvailable));
            } else {
                Address address = addressList.get(0);
                StringBuilder str = new StringBuilder(getResources().getString(R.string.yourCurrentLocation) + "\n");
                // With several address lines, each is appended followed by ", ", so two lines give
                // "line0, line1, " under the heading.
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        str.append(address.getAddressLine(i)).append(", ");
                    }
                } else {
                    try {
                        str.append(address.getAddressLine(0));
                    } catch (Exception e) {
                    }
                }
                addressText.setText(str.toString());
            }
        } catch (IOException e) {
            // A geocoder service failure, such as no network, blanks the address instead of ending
            // the screen.
            e.printStackTrace();
            addressText.setText("");
        }

        for (Contact contact : model.contacts) {
            // Inflating with a null parent drops the row layout's own layout parameters, so
            // addView applies the container's defaults.
            View view = getLayoutInflater().inflate(R.layout.item_call, null);
            TextView tvPhone = view.findViewById(R.id.tv_phone);
            // phone is a phone object (read as a map) or false: the row shows and dials its number
            String number = contact.phone instanceof Map ? String.valueOf(((Map) contact.phone).get("number")) : "";
            tvPhone.setText(number);
            TextView tvName = view.findViewById(R.id.tv_name);
            tvName.setText(contact.fullName);
            Button btnCall = view.findViewById(R.id.btn_call);
            // The tag ties this button to its row's number, so one shared listener can serve every
            // row.
            btnCall.setTag(number);
            btnCall.setOnClickListener(this);
            mLinearLayout.addView(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports RESULT_OK to the launching activity; the home icon below
                // finishes without setting a result.
                setResult(RESULT_OK);
                finish();
                return true;
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call. A contact without a phone map gives an empty number and a bare "tel:" URI.
        Uri uri = Uri.parse("tel:" + (String) v.getTag());
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }
}
