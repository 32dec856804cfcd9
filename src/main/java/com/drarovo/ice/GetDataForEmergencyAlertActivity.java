/*
 * Collects a phone number and country code and sends an emergency alert carrying the device
 * location and UUID. On success it opens CallActivity with the number returned by the server.
 * onCreate asks for the phone permission under request code 4, binds the views, and builds a
 * country spinner whose position 0 is a hint. It then pre-fills the number from the SIM or from a
 * stored synced number. check() keeps the submit button enabled only while the input is usable.
 * The submit handler validates again, builds an AlertModel, and enqueues RequestHelper.alert,
 * whose callback either moves on or shows an error.
 */
package com.drarovo.ice;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.CountriesModelItem;
import com.drarovo.ice.network.models.alert_model.AlertModel;
import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.alert_model.JsonParamsBuilder;
import com.drarovo.ice.network.models.alert_model.Location;
import com.drarovo.ice.network.models.alert_model.Phone;
import com.drarovo.ice.utils.CountriesHelper;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.GPSTracker;
import com.drarovo.ice.utils.KeyboardHideHelper;
import com.drarovo.ice.utils.RuntimePermissionChecker;
import com.drarovo.ice.utils.UuidHelper;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetDataForEmergencyAlertActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemSelectedListener  {
    /**
     * Home icon id, handled in onOptionsItemSelected.
     */
    private static final int HOME_BUTTON_ID = Menu.FIRST + 344;

    /**
     * Stays empty until the phone permission is granted. It is filled here in onCreate, or later
     * in onRequestPermissionsResult, and is sent as-is in the alert.
     */
    private String uuid = "";
    @Bind(R.id.progress_bar)
    View mProgressBar;
    @Bind(R.id.sv)
    ScrollView mScrollView;
    @Bind(R.id.spinner_country_codes_for_alert)
    AppCompatSpinner mCountry;
    @Bind(R.id.edit_phone_number_for_alert)
    EditText mNumber;
    @Bind(R.id.submit_account_data_button_for_alert)
    Button mSubmit;
    private List<CountriesModelItem> mCountriesModelItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_data_for_emergency_alert);


        KeyboardHideHelper.setupUI(findViewById(R.id.root_view), this);
        // Request code 4 must match the case in onRequestPermissionsResult, which reads the UUID
        // on grant and closes the screen on denial.
        if (RuntimePermissionChecker.grantReadPhone(this, 4)) {
            uuid = UuidHelper.getUniqueID(this);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.emergencyAlert);

        // Must run before check() and before any use of mCountry, mNumber or mSubmit, since those
        // fields are null until bound.
        ButterKnife.bind(this);

        ScrollView sv = findViewById(R.id.sv);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setVerticalScrollBarEnabled(false);

        // Runs before the adapter is set; the number field is empty here, so its length 0 < 5
        // disables submit.
        check();

        //Set spinner values and country phone codes
        mCountriesModelItemList = CountriesHelper.getListCountry(this);
        // Left as a raw List so the hint string can be inserted at index 0. This shifts every
        // country one position down, so spinner position i is list entry i-1.
        List spinnerArray = CountriesHelper.getListCountryPhoneCode(this);
        //We must add first value of spinner
        //First value is value which will advise to user select a value and this value is unable to user select it
        //We need to add it as spinner item otherwise user will think first country automatically selected and he/she wont select anything
        spinnerArray.add(0, getResources().getString(R.string.countryCode));

        //This adapter does not let to user select first item of spinner which is country code advisor
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray) {
            // Shows the hint row in gray and the real countries in black inside the dropdown.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                if (position == 0) {
                    // Set the disable item text color
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }

            // Position 0 cannot be picked from the dropdown, but setSelection(0) can still show it
            // as the current value.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        mCountry.setAdapter(adapter);
        // Both listeners call check(), so the submit state follows every spinner change and every
        // edit.
        mCountry.setOnItemSelectedListener(this);
        mNumber.addTextChangedListener(this);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumberText = mNumber.getText().toString();
                int countryCodeCurrentItemID = mCountry.getSelectedItemPosition();
                String countryNameWithPhoneCode = mCountry.getSelectedItem().toString();
                // Keeps only the digits of the selected item; for example, an item starting with
                // "+44 " yields "44".
                String countryPhoneCodeText = countryNameWithPhoneCode.replaceAll("\\D", ""); // extract digits only from spinner value

                // Repeats the rule in check(): at least 5 characters and a real country rather
                // than the hint.
                if (phoneNumberText.length() < 5 || countryCodeCurrentItemID == 0) {
                    String errorMessage = getResources().getString(R.string.phoneNumberRequired);
                    DialogHelper.showErrorDialog(GetDataForEmergencyAlertActivity.this, errorMessage, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
                    return;
                }

                if (!DialogHelper.isNetworkAvailable(GetDataForEmergencyAlertActivity.this)) {
                    DialogHelper.showInternetErrorDialog(GetDataForEmergencyAlertActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
                    return;
                }

                Intent intent = getIntent();
                String memberID = intent.getStringExtra("member_id");
                // When neither location permission is granted, the click returns without sending
                // anything.
                if (ActivityCompat.checkSelfPermission(GetDataForEmergencyAlertActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GetDataForEmergencyAlertActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                AlertModel alertModel = new AlertModel();

                Location location = new Location();
                GPSTracker gps;

                // The shared GPSTracker instance is asked for a fix and then read. onResponse
                // reads the same instance again to pass coordinates to CallActivity.
                gps = GPSTracker.getInstance();
                gps.findLocation();

                location.setLatitude(gps.getLatitude());
                location.setLongitude(gps.getLongitude());
                location.setSource("native");
                //end getting gps locations

                Phone phone = new Phone();

                // The dial code is matched against each country's phonecode, and the phone code
                // field gets that country's id, not the dial code. When several countries share a
                // dial code, the last one in the list wins. When none match, no code is set.
                int countryCode = Integer.valueOf(countryPhoneCodeText);
                List<CountriesModelItem> countriesModelItemList = CountriesHelper.getListCountry(GetDataForEmergencyAlertActivity.this);
                for (int i = 0; i < countriesModelItemList.size(); i++) {
                    if (countriesModelItemList.get(i).getPhonecode() == countryCode) {
                        String id = String.valueOf(countriesModelItemList.get(i).getId());
                        phone.setCode(id);
                    }
                }

                // For example, code "44" and number "12345" give "+44 12345".
                phone.setNumber("+" + countryPhoneCodeText + " " + phoneNumberText);


                alertModel.setPhone(phone);
                alertModel.setIceId(memberID);
                alertModel.setUuid(uuid);
                alertModel.setLocation(location);
                alertModel.setType("normal");

                // Hidden again only in the error and failure branches; on success the activity
                // finishes instead.
                mProgressBar.setVisibility(View.VISIBLE);

                // Hides the soft keyboard from whichever view has focus, if any.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Runs asynchronously. Retrofit on Android delivers these callbacks on the main
                // thread, so the views can be changed inside them.
                RequestHelper.alert(JsonParamsBuilder.getJsonObjectAlertModel(alertModel)).enqueue(new Callback<AlertResult>() {
                    @Override
                    public void onResponse(Call<AlertResult> call, Response<AlertResult> response) {

                        // A null errorBody means Retrofit received a successful HTTP status.
                        if (response.errorBody() == null) {
                            Intent intent = new Intent(GetDataForEmergencyAlertActivity.this, CallActivity.class);
                            intent.putExtra("latitude", GPSTracker.getInstance().getLatitude());
                            intent.putExtra("longitude", GPSTracker.getInstance().getLongitude());
                            intent.putExtra("phone_number", response.body().getAngel().getNumber());
                            intent.putExtra("phone_code", response.body().getAngel().getCode());
                            // Passing the whole AlertResult as an extra requires it to be
                            // Serializable or Parcelable.
                            intent.putExtra("alertResult", response.body());
                            Log.e("contact", "" + response.body().toString());
                            startActivity(intent);

                            // RESULT_OK tells the caller the alert was sent. Finishing removes
                            // this form, so going back from CallActivity skips it.
                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            mProgressBar.setVisibility(View.GONE);
                            // An error occurred
                            try {
                                // The error body is expected as {"error":{"message":...}}. If
                                // reading or parsing fails, the generic error is shown instead.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                String errorMessage = jObjError.getJSONObject("error").getString("message");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.error_message, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<AlertResult> call, Throwable t) {
                        // Called on network or conversion failures, when no HTTP response could be
                        // used.
                        mProgressBar.setVisibility(View.GONE);
                        DialogHelper.showSomethingWentWrongErrorDialog(GetDataForEmergencyAlertActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }).show();
                    }
                });
            }
        });


        // Pre-fill section: try the SIM country and the device number first, then the synced
        // number, otherwise leave the hint and an empty field.
        String phoneCCodeText = null;
        String phoneText = null;

        try {
            // Any exception, such as having no SIM country, leaves phoneCCodeText null and selects
            // the hint.
            phoneCCodeText = "+" + CountriesHelper.getSimCountry(GetDataForEmergencyAlertActivity.this).getPhonecode();
        } catch (Exception e) {
            e.printStackTrace();
            mCountry.setSelection(0);
        }


        try {
            phoneText = CountriesHelper.getPhoneNumber(GetDataForEmergencyAlertActivity.this);
            // An empty number counts as missing, so the fallback branch below is used.
            if (phoneText.equalsIgnoreCase("")) {
                phoneText = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mNumber.setText("");
        }

        // An item matches when it starts with the code plus a space. So "+1" does not match an
        // item starting "+1242 ". The code is stripped from the number, and if several items
        // match, the last selection wins.
        if (phoneText != null && phoneCCodeText != null) {
            for (int i = 0; i < spinnerArray.size(); i++) {
                if (spinnerArray.get(i).toString().indexOf(phoneCCodeText + " ") == 0) {
                    mNumber.setText(phoneText.replace(phoneCCodeText, ""));
                    mCountry.setSelection(i);
                }
            }
        } else {
            // Fall back to the number stored when the panic button was synced
            SharedPreferences preferences = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
            boolean isPanicButtonSynced = preferences.getBoolean("isPanicButtonSynced", false);
            if (isPanicButtonSynced) {
                String phoneNumber = preferences.getString("phone_number", null);
                // UuidHelper splits the stored number into its local part and its country code.
                // Both are turned into strings so the same prefix match as above can be used.
                phoneText = "" + UuidHelper.getPhoneNumber(phoneNumber);
                phoneCCodeText = "" + UuidHelper.getPhoneCountryCode(phoneNumber);
                for (int i = 0; i < spinnerArray.size(); i++) {
                    if (spinnerArray.get(i).toString().indexOf(phoneCCodeText + " ") == 0) {
                        mNumber.setText(phoneText.replace(phoneCCodeText, ""));
                        mCountry.setSelection(i);
                    }
                }
            } else {
                // With no source available, the field is left empty and the hint stays selected,
                // so submit stays disabled.
                mNumber.setText("");
                mCountry.setSelection(0);
            }
        }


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
            // Closes this screen and opens MainActivity with nav_close set to true.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(GetDataForEmergencyAlertActivity.this, MainActivity.class).putExtra("nav_close", true));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    ///////////////////////////// ----------------- Spinner onItemSelected Method ------------------- ////////////////////////////////
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Also fires after the setSelection calls in onCreate, so the pre-filled state is
        // re-checked.
        check();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        check();
    }

    ///////////////////////////// ----------------- Edit Text afterTextChanged Method ------------------- ////////////////////////////////
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only the final text matters for enabling submit; the other two TextWatcher methods do
     * nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        check();
    }


    /**
     * For example, four typed digits, or a real number with the hint still selected, both keep
     * submit disabled.
     */
    private void check() {
        int numberLength = mNumber.length();
        int selectedPosition = mCountry.getSelectedItemPosition();
        //We want to prevent to click save button when user choose a value which is first value of spinner
        if (numberLength < 5 || selectedPosition == 0)
            mSubmit.setEnabled(false);
        else
            mSubmit.setEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request code 4, a grant reads the UUID. A denial finishes the activity, so this
        // screen cannot be used without the phone permission.
        if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
            switch (requestCode) {
                case 4:
                    uuid = UuidHelper.getUniqueID(this);
                    break;
            }

            // The user allowed the required permission, you can now proceed
        } else {
            // Without the phone state permission the screen is closed
            switch (requestCode) {
                case 4:
                    finish();
                    break;
            }
        }
    }
}
