/*
 * Shows the result of a sent alert: a confirmation message with the user's stored phone number,
 * the street address geocoded from the passed latitude and longitude, and one row per contact from
 * the "alertResult" JSON extra. Each row's button either opens the dialer with the contact's
 * number or, when the contact has no phone, copies the contact's email to the clipboard. The
 * button label decides which action a click takes.
 */
package com.drarovo.ice;

import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.alert_model.Contact;
import com.drarovo.ice.network.models.alert_model.Phone;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyCallActivity extends BaseActivity {

    // This is the code we use for the home button
    private static final int HOME_BUTTON_ID = 345;

    private LinearLayout mLinearLayout;
    private TextView mAddressTV;
    private TextView mTextViewTourAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_call);

        mTextViewTourAlert = findViewById(R.id.tv_tour_alert);
        mLinearLayout = findViewById(R.id.layout_call);
        mAddressTV = findViewById(R.id.address_text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.panicAlert);

        Intent intent = getIntent();
        // A missing extra gives 0, so coordinates 0,0 are geocoded.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        String alertResultJson = intent.getStringExtra("alertResult");

        Gson gson = new Gson();

        // Gson parses the alert JSON from the intent; its contacts list is used to build the rows
        // below.
        AlertResult alertResult = gson.fromJson(alertResultJson, AlertResult.class);

        String phoneNumber = getSharedPreferences("mySettings", Context.MODE_PRIVATE).getString("phone_number", "");

        String message = getString(R.string.triggerPanicSuccessfulMessage);

        // Puts the stored "phone_number" into the "{phone}" placeholder; if none is stored, the
        // placeholder becomes empty.
        mTextViewTourAlert.setText(message.replace("{phone}", phoneNumber));

        SharedPreferences settings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // The geocoder language comes from the "language" setting, which defaults to "EN".
        Geocoder geocoder = new Geocoder(this, new Locale(settings.getString("language", "EN")));
        try {
            // Get address by location
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if(addresses !=null && addresses.size() != 0) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder(getResources().getString(R.string.yourCurrentLocation) + "\n");

                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        sb.append(address.getAddressLine(i)).append(", ");
                    }

                } else {
                    try {
                        sb.append(address.getAddressLine(0));
                    } catch (Exception e) {
                    }

                }
                mAddressTV.setText(sb.toString());

            } else {
                // An empty or null result shows the "location not available" text; an IOException
                // instead leaves the address blank.
                mAddressTV.setText(getString(R.string.locationNotAvailable));
            }

        } catch (IOException e) {
            // Handle IOException
            e.printStackTrace();
            mAddressTV.setText("");
        }

        List<Contact> contactList = alertResult.contacts;
        for (final Contact contact : contactList) {
            View view = this.getLayoutInflater().inflate(R.layout.item_call, null);
            final Button callButton = view.findViewById(R.id.btn_call);

            // The contact's phone field is either a Boolean, meaning there is no number, or an
            // object. A Boolean row gets an empty number and a "copy" button.
            if (contact.phone instanceof Boolean) {
                ((TextView) view.findViewById(R.id.tv_phone)).setText("");
                callButton.setText(getResources().getString(R.string.copy));
            } else {
                // The phone value is written back to JSON and read as Phone, turning the generic
                // parsed object into a typed one. The number is also stored as the button's tag
                // for dialing.
                Gson gson2 = new Gson();
                String phoneJson = gson2.toJson(contact.phone);
                Phone phone = gson2.fromJson(phoneJson, Phone.class);
                ((TextView) view.findViewById(R.id.tv_phone)).setText(phone.number);
                callButton.setTag(phone.number);
                callButton.setText(getResources().getString(R.string.call));
            }

            // When the full name is null or blank, the row shows the email instead.
            if (contact.fullName == null || contact.fullName.trim().equals("")) {
                ((TextView) view.findViewById(R.id.tv_name)).setText(contact.email);

            } else {
                ((TextView) view.findViewById(R.id.tv_name)).setText(contact.fullName);
            }

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's label, not the contact data, chooses the action: a "copy" label
                    // copies the email, and any other label dials.
                    if (callButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.copy))) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                        // A contact without a phone is reached by email, whether or not the row
                        // shows a name.
                        clipboard.setText(contact.email);
                        Toast.makeText(MyCallActivity.this, getResources().getString(R.string.copyied), Toast.LENGTH_SHORT).show();
                    } else {
                        // ACTION_DIAL opens the dialer with the number from the button's tag
                        // filled in; it does not place the call itself.
                        Uri number = Uri.parse("tel:" + (String) view.getTag());
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                }
            });

            mLinearLayout.addView(view);
        }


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
                // Only the Up arrow returns RESULT_OK to the caller; the home icon finishes
                // without setting a result.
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

}
