/*
 * Collects a phone number and country code to sync this device with a member account, then sends
 * them to the server. onCreate builds the country spinner, pre-fills the number from the SIM or
 * from the "phoneNumber" extra, and wires the submit button. Every text change and spinner
 * selection calls check(), which enables submit only for a real country and at least five
 * characters; the click handler repeats that test. A successful request stores the member id and a
 * "waiting" answer in "mySettings" and opens ConfirmActivity; a failed one shows the server
 * message, a generic error or a dialog.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.CountriesModelItem;
import com.drarovo.ice.network.models.sync_device_model.JsonParamsBuilder;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceModel;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.utils.CountriesHelper;
import com.drarovo.ice.utils.DialogHelper;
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

/**
 * The activity is its own TextWatcher for both edit fields and its own selection listener for the
 * spinner, so each edit or pick goes through check().
 */
public class GetDataForSyncMemberActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * Device id from UuidHelper that is sent as the sync request's uuid; it is read again after
     * permission request 4 is granted.
     */
    private String uuid = "";

    /**
     * Country records loaded in onCreate; the submit handler loads its own copy from
     * CountriesHelper rather than reading this one.
     */
    private List<CountriesModelItem> mCountriesModelItemList;

    private EditText mEmail;
    private EditText mNumber;
    private Button   mSubmit;

    private Spinner mCountry;
    private View    mProgressBar;
    private ScrollView mScrollView;

    // This is the code we use for the home button
    private static final int HOME_BUTTON_ID = 345;

    /**
     * The "mySettings" preferences; onCreate reads "language" from them to decide where the Taiwan
     * entry goes.
     */
    SharedPreferences mSettings;
    /**
     * True until the first spinner selection callback, so the spinner's initial selection does not
     * move focus to the number field.
     */
    boolean mHideKeyboard;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_data_for_sync_member);
        mHideKeyboard = true;


        uuid = UuidHelper.getUniqueID(this);

        mProgressBar = findViewById(R.id.progress_bar);
        mEmail = findViewById(R.id.editEmail_member);
        mNumber = findViewById(R.id.editPhoneNumber_member);
        mCountry = findViewById(R.id.spinner_country_codes_member);
        mSubmit = findViewById(R.id.submit_member_data_button);
        mScrollView = findViewById(R.id.sv);

        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);

        ScrollView scrollV = findViewById(R.id.sv);
        scrollV.setHorizontalScrollBarEnabled(false);
        scrollV.setVerticalScrollBarEnabled(false);
        KeyboardHideHelper.setupUI(findViewById(R.id.root_view), this);
        getSupportActionBar().setTitle(R.string.panicSetup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNumber.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);

        // The field is read-only and shows the "name" extra set near the end of onCreate, not an
        // editable email.
        mEmail.setEnabled(false);

        mCountriesModelItemList = CountriesHelper.getAssetJsonData(this);
        List<String> list = CountriesHelper.getListCountryPhoneCode(this);
        try {
            // Takes China out of its sorted place so it can be put back at position 1. If it is
            // absent, indexOf returns -1, remove(-1) throws, and the catch leaves the list
            // unchanged.
            list.remove(list.indexOf(getResources().getString(R.string.country_china)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position 0 is the "country code" prompt. The adapter greys it out and disables it, and
        // check() and the click handler treat it as no selection.
        list.add(0, getResources().getString(R.string.countryCode));
        list.add(1, getResources().getString(R.string.country_china));
        // With language "zh", the Taiwan entry is moved to the end of the list, after the same
        // remove-then-add step used for China.
        if (mSettings.getString("language", "en").equalsIgnoreCase("zh")) {
            try {
                list.remove(list.indexOf(getResources().getString(R.string.country_taiwan_china)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(list.size(), getResources().getString(R.string.country_taiwan_china));
        }

        // Position 0 is drawn grey and isEnabled returns false for it, so the prompt cannot be
        // picked from the dropdown; every other row is drawn black.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                if (position == 0) {
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position != 0) {
                    return true;
                } else {
                    return false;
                }
            }

        };

        mCountry.setAdapter(adapter);
        mCountry.setOnItemSelectedListener(this);
        // Sets the initial submit state: the prompt is selected, so submit starts disabled.
        check();

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removes every non-digit from the selected entry, so an entry such as "+49
                // Germany" gives "49". Any other digits in the entry would be kept too.
                String countryCode = mCountry.getSelectedItem().toString().replaceAll("\\D","");
                String userEmail = getIntent().getStringExtra("email");
                String number = mNumber.getText().toString();


                int countryPosition = mCountry.getSelectedItemPosition();

                // Repeats the rule in check(): fewer than five characters, or the prompt still
                // selected, is rejected with an error on the number field.
                if (number.length() <  5 || countryPosition == 0) {
                    mNumber.setError(getString(R.string.incorrect_telephone_number));
                } else {
                    mNumber.setError(null);

                    if(DialogHelper.isNetworkAvailable(GetDataForSyncMemberActivity.this)) {
                        String memberId = getIntent().getStringExtra("member_id");
                        final SyncDeviceModel model = new SyncDeviceModel();
                        model.setUuid(uuid);
                        model.setMemberId(memberId);
                        model.setEmail(userEmail);
                        model.setPassword("");
                        // Joins the code and the number as typed, for example "49" and "1512345"
                        // give "+49 1512345".
                        model.setPhoneNumber("+" + countryCode + " " + number);

                        // The country code is converted to an int so it can be compared with the
                        // integer phone code of each country record.
                        int code_mobile = Integer.valueOf(countryCode);

                        List<CountriesModelItem> countriesModelItemList = CountriesHelper.getAssetJsonData(GetDataForSyncMemberActivity.this);
                        // The loop does not stop early, so if several records share the phone
                        // code, the last one's id becomes the phone code. If none match,
                        // setPhoneCode is never called.
                        for (int i = 0; i < countriesModelItemList.size(); i++) {
                            if (countriesModelItemList.get(i).getPhonecode() == code_mobile) {
                                model.setPhoneCode(String.valueOf(countriesModelItemList.get(i).getId()));
                            }
                        }

                        // The spinner is shown and the keyboard hidden before the asynchronous
                        // call; every response and failure path hides the spinner again.
                        mProgressBar.setVisibility(View.VISIBLE);
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        Call<SyncDeviceResult> call = RequestHelper.syncDevice(JsonParamsBuilder.getJsonSyncDeviceModel(model));

                        call.enqueue(new Callback<SyncDeviceResult>() {
                            @Override
                            public void onResponse(Call<SyncDeviceResult> call, Response<SyncDeviceResult> response) {
                                // A null errorBody means Retrofit got a successful HTTP status.
                                // Only then is the member id stored as "ice_id" and "accAnswer"
                                // set to "waiting" before the confirm screen opens with the
                                // returned account name.
                                if (response.errorBody() == null) {

                                    SharedPreferences.Editor editor = getSharedPreferences("mySettings", Context.MODE_PRIVATE).edit();
                                    editor.putString("ice_id", model.getMemberId());
                                    editor.putString("accAnswer", "waiting");
                                    editor.apply();

                                    Log.e("name", response.body().accountFullName);
                                    String name = response.body().accountFullName;
                                    startActivity(new Intent(GetDataForSyncMemberActivity.this, ConfirmActivity.class).putExtra("name",name));
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                } else {
                                    try {
                                        // Expects {"error":{"message":...}} and shows the message
                                        // on the number field. If the body cannot be read or
                                        // parsed, the field shows the generic error.
                                        JSONObject responseObject = new JSONObject(response.errorBody().string());
                                        String message = responseObject.getJSONObject("error").getString("message");
                                        mNumber.setError(message);
                                    } catch (IOException | JSONException e) {
                                        e.printStackTrace();
                                        mNumber.setError(getString(R.string.error_message));
                                    }

                                    mProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(Call<SyncDeviceResult> call, Throwable t) {
                                // Called when no HTTP response arrived, for example a network
                                // error. Nothing is stored and the dialog's cancel listener does
                                // nothing.
                                mProgressBar.setVisibility(View.INVISIBLE);
                                DialogHelper.showSomethingWentWrongErrorDialog(GetDataForSyncMemberActivity.this,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                            }
                                        }).show();
                            }

                        });
                    } else {
                        // When DialogHelper reports no network, no request is built and only the
                        // internet error dialog is shown.
                        DialogHelper.showInternetErrorDialog(GetDataForSyncMemberActivity.this,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                    }
                                }).show();
                    }
                }
            }
        });


        String name = getIntent().getStringExtra("name");
        mEmail.setText(name);

        // Pre-fill step. It first tries the SIM country's phone code and the device's own number.
        // If either cannot be got, both come from the "phoneNumber" extra instead.
        String userPhone = null;
        String countryCode = null;
        String countryPhoneCode = null;

        try {
            countryCode = "+"+CountriesHelper.getSimCountry(this).getPhonecode();
        } catch (Exception e) {
            e.printStackTrace();
            // When the SIM country cannot be read, countryCode stays null and the spinner keeps
            // the prompt.
            mCountry.setSelection(0);

        }

        try {
            userPhone = CountriesHelper.getPhoneNumber(this);
            // An empty number from the device is treated the same as a missing one, so the
            // fallback below is used.
            if (userPhone.equalsIgnoreCase("")) {
                userPhone = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mNumber.setText("");
        }

        // The empty branch keeps the SIM code and device number. The else branch replaces both
        // with values parsed from the extra, and in that case countryCode is not prefixed with "+"
        // here.
        if(userPhone != null && countryCode != null) {
        } else {
            String parsedPhoneNumber = getIntent().getStringExtra("phoneNumber");
            userPhone =  "" + UuidHelper.getPhoneNumber(parsedPhoneNumber);
            countryPhoneCode = "" + UuidHelper.getPhoneCountryCode(parsedPhoneNumber);
            countryCode = "" + countryPhoneCode;
        }


            // Selects the entry that starts with the code followed by a space. The space stops a
            // code like "+1" from matching an entry whose code only begins with the same digits.
            // The loop does not break, so the last such entry is the one left selected.
            for (int i=0; i <list.size(); i++) {
                if (list.get(i).indexOf(countryCode+" ") == 0) {
                    if (userPhone != null ) {
                        // Removes each occurrence of the country code from the number text, so
                        // "+491512345" with code "+49" is shown as "1512345".
                        mNumber.setText(userPhone.replace(countryCode, ""));
                        mCountry.setSelection(i);
                    }
                }
            }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the keyboard-hiding setup again each time the screen returns to the foreground, as
        // well as in onCreate.
        KeyboardHideHelper.setupUI(findViewById(R.id.root_view), this);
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
            // The home icon closes this screen and opens MainActivity with "nav_close" set to
            // true. The Up arrow only finishes this screen.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Clears any error on the number field, then enables submit only when a country other than the
     * prompt is selected and the number has at least five characters. For example, "1234" with a
     * country selected stays disabled.
     */
    private void check() {
        mNumber.setError(null);
        int sPos = mCountry.getSelectedItemPosition();
        if (sPos == 0 || mNumber.length() < 5) {
            mSubmit.setEnabled(false);
        } else {
            mSubmit.setEnabled(true);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Called for both the email and number fields, so every edit re-checks the submit state and
     * clears the number's error.
     */
    @Override
    public void afterTextChanged(Editable s) {
        check();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skipped on the first call, which comes from the spinner's initial selection; later picks
        // move focus to the number field.
        if(!mHideKeyboard)
        mNumber.requestFocus();
        mHideKeyboard = false;
        check();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled. If the grants are verified, the device id is read again;
        // otherwise the screen closes.
        if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
            if (requestCode == 4) {
                uuid = UuidHelper.getUniqueID(this);
            }
        } else {
            if (requestCode == 4) {
                finish();
            }
        }
    }
}
