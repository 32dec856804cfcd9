/*
 * Links this device to a member account and logs it in, either with a phone number and password or
 * with a WeChat authorization, while collecting device location into the App object. onCreate
 * fills the country-code spinner and prefills the number from the SIM or from the "phoneNumber"
 * extra; the submit button then calls syncDevice and, on success, logIn, writing the results to
 * the "mySettings" preferences before sendDataWearApp schedules finish. The WeChat route spans two
 * resumes: weChatLogin hands off to the WeChat app, the token comes back through the static
 * WXEntryActivity.token, and onResume passes it to loginWithWeChat, which opens
 * VerificationCodeActivity instead when the server replies 201. The public static
 * IsFromVerification and errorMessage fields let other code steer the next onResume. Location
 * arrives from the Tencent manager in onLocationChanged and from the fallback tracker in onUpdate,
 * and the App's BdLocation flag gives the Tencent fix priority.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.devspark.robototextview.widget.RobotoTextView;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.CountriesModelItem;
import com.drarovo.ice.network.models.LatLong;
import com.drarovo.ice.network.models.alert_model.AlertModel;
import com.drarovo.ice.network.models.alert_model.Location;
import com.drarovo.ice.network.models.alert_model.Phone;
import com.drarovo.ice.network.models.login_model.LoginResult;
import com.drarovo.ice.network.models.sync_device_model.JsonParamsBuilder;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceModel;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.network.models.sync_wechat.JsonParamsBuilder2;
import com.drarovo.ice.network.models.sync_wechat.WeChatSyncDeviceModel;
import com.drarovo.ice.utils.CountriesHelper;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.FallbackLocationTracker;
import com.drarovo.ice.utils.Helper;
import com.drarovo.ice.utils.KeyboardHideHelper;
import com.drarovo.ice.utils.LocationTracker;
import com.drarovo.ice.utils.ProviderLocationTracker;
import com.drarovo.ice.utils.RuntimePermissionChecker;
import com.drarovo.ice.utils.UuidHelper;
import com.drarovo.ice.wxapi.WXEntryActivity;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetDataForSyncAccountActivity extends BaseActivity implements
        View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, LocationTracker.LocationUpdateListener, TencentLocationListener {

    /**
     * Item id for the home icon added in onCreateOptionsMenu; onOptionsItemSelected tells it apart
     * from android.R.id.home by this value, so the two must stay different.
     */
    private static final int HOME_BUTTON_ID = 345;
    /**
     * Relative fragment that openExternalWebBrowser appends to its fixed base address; the
     * forgot-password click adds a lang query after it.
     */
    public static final String FORGOT_PASSWORD_URL = "#/forget-password/email";
    private EditText mPassword, mNumber;
    private Spinner mCountryCode;

    private ScrollView mScrollView;
    private Button mSubmit;
    private RobotoTextView mRobotoTextViewForgot;
    private View mProgressBar;
    /**
     * True only until the first onItemSelected callback, which fires when the adapter is set in
     * onCreate, so that first selection does not move focus to the number field.
     */
    boolean mHideKeyboard;
    private FallbackLocationTracker fallbackLocationTracker;
    private EditText weChatErrorMessage;
    private ImageView weChatImage;
    private IWXAPI api;
    private TextView weChatButton;
    /**
     * Holds the WeChat token taken from WXEntryActivity.token in onResume.
     */
    private String AccessToken = "";
    /**
     * Device id from UuidHelper, reread after permission request 4 is granted; while it is empty,
     * both sync paths show the exit dialog instead of sending a request.
     */
    private String uuid = "";
    private TextView warningMessage;
    private ImageView imgWarning;
    private TencentLocationManager mLocationManager;

    /**
     * Read in onResume only when IsFromVerification is true; a non-empty value is shown as the
     * error on weChatErrorMessage.
     */
    public static String errorMessage = "";

    public boolean IsToken = false;
    /**
     * When true at onResume, the WeChat authorization is restarted and the error field shown;
     * onResume resets it, so this happens once per setting.
     */
    public static boolean IsFromVerification = false;
    SharedPreferences mSettings;
    List<CountriesModelItem> mCountriesModelItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_data_for_sync_account);

        // Reports GPS fixes to onUpdate; started in onResume and stopped in onPause, so it only
        // runs while the screen is in front.
        fallbackLocationTracker = new FallbackLocationTracker(this, ProviderLocationTracker.ProviderType.GPS);

        mLocationManager = TencentLocationManager.getInstance(this.getApplicationContext());

        // Asks for a fix every 10 s at administrative-area level; fixes reach onLocationChanged,
        // and onDestroy removes this listener.
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setInterval(10000);//设置定位周期(位置监听器回调周期)为10s
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        // 设置是否允许使用GPS
        request.setAllowGPS(true);
        request.setAllowDirection(true);
        request.setIndoorLocationMode(true);
        //启动定位,设置两个location的返回
        mLocationManager.requestLocationUpdates(request, this);
        mLocationManager.requestLocationUpdates(request, this, Looper.getMainLooper());

        // Read before any click can use it; it may be empty here, and onRequestPermissionsResult
        // reads it again when request 4 is granted.
        uuid = UuidHelper.getUniqueID(this);

        mProgressBar = findViewById(R.id.progress_bar);
        mPassword = findViewById(R.id.editPassword);
        mNumber = findViewById(R.id.editPhoneNumber);

        mCountryCode = findViewById(R.id.spinner_country_codes);
        mScrollView = findViewById(R.id.sv);
        mRobotoTextViewForgot = findViewById(R.id.tv_forgot);
        mSubmit = findViewById(R.id.submit_account_data_button);

        // The same app id has to be passed to registerApp in weChatLogin.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        // Same preferences file that the network callbacks write through getSharedPreferences, so
        // the language read here and the phone values read in sendDataWearApp come from the same
        // store.
        this.mSettings = this.getSharedPreferences("mySettings", Context.MODE_PRIVATE);

        mHideKeyboard = true;
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        weChatErrorMessage = findViewById(R.id.weChatErrorMessage);

        // Passes the touch on so the field still reacts, then hides the soft keyboard and consumes
        // the event, so tapping the read-only error field never leaves the keyboard open.
        weChatErrorMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        weChatImage = findViewById(R.id.img_weChat);
        weChatImage.setOnClickListener(this);
        imgWarning = findViewById(R.id.imgWarning);
        weChatButton = findViewById(R.id.weChat_button);
        warningMessage = findViewById(R.id.warningMessage);
        weChatButton.setOnClickListener(this);
        mRobotoTextViewForgot.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setVerticalScrollBarEnabled(false);

        mPassword.addTextChangedListener(this);
        mNumber.addTextChangedListener(this);


        getSupportActionBar().setTitle(R.string.panicSetup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());


        mCountriesModelItemList = CountriesHelper.getAssetJsonData(GetDataForSyncAccountActivity.this);
        Log.e("mCountriesModelItemList", "" + mCountriesModelItemList.size());
        // Each entry is expected to start with "+<code> ", because the prefill loop below matches
        // that prefix and the sync paths keep only the entry's digits as the code.
        List<String> list = CountriesHelper.getListCountryPhoneCode(GetDataForSyncAccountActivity.this);
        Log.e("list", "" + list.size());

        // China is taken out and reinserted at index 1; if it is missing, remove(-1) throws
        // IndexOutOfBoundsException, which is caught, and the insert below still adds it once.
        try {
            list.remove(list.indexOf(getResources().getString(R.string.country_china)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Index 0 is the hint; the adapter greys and disables it, and check(), onClick and
        // loginWithWeChat all treat position 0 as no country chosen. Resulting order: hint, China,
        // then the remaining entries.
        list.add(0, getResources().getString(R.string.countryCode));
        list.add(1, getResources().getString(R.string.country_china));

        // Only with the "zh" language setting is the Taiwan entry moved to the end of the list,
        // using the same remove-and-catch pattern as above.
        if (mSettings.getString("language", "en").equalsIgnoreCase("zh")) {
            try {
                list.remove(list.indexOf(getResources().getString(R.string.country_taiwan_china)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(list.size(), getResources().getString(R.string.country_taiwan_china));
        }


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);


                // The cast holds because simple_spinner_dropdown_item inflates a single text view.
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the disable item text color
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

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

        mCountryCode.setAdapter(dataAdapter);
        mCountryCode.setOnItemSelectedListener(this);

        // Prefill order: SIM country code and device number first; if either is missing, both are
        // taken from the "phoneNumber" extra split by UuidHelper.
        String simCountriCode = null, phone_number = null;
        try {
            // If getSimCountry throws, the code stays null and the spinner stays on the hint,
            // which forces the extra fallback below.
            simCountriCode = "+" + CountriesHelper.getSimCountry(this).getPhonecode();
        } catch (Exception e) {
            e.printStackTrace();
            mCountryCode.setSelection(0);
        }

        try {
            phone_number = CountriesHelper.getPhoneNumber(GetDataForSyncAccountActivity.this);
            // An empty number counts as missing so the extra fallback runs; a null return makes
            // equalsIgnoreCase throw and lands in the catch with phone_number still null.
            if (phone_number.equalsIgnoreCase("")) {
                phone_number = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mNumber.setText("");
        }
        if (phone_number == null || simCountriCode == null) {
            // String concatenation leaves both values non-null after this block.
            String full_number = getIntent().getStringExtra("phoneNumber");
            simCountriCode = "" + UuidHelper.getPhoneCountryCode(full_number);
            phone_number = "" + UuidHelper.getPhoneNumber(full_number);
        }


        // The trailing space in the prefix keeps a code such as "+1" from matching an entry that
        // starts "+1268 ". There is no break, so if several entries match, the last one is
        // selected; the code is stripped from the number before it is shown.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).indexOf(simCountriCode + " ") == 0) {
                if (phone_number != null) {
                    mNumber.setText(phone_number.replace(simCountriCode, ""));
                    mCountryCode.setSelection(i);
                }
            }
        }

        // Sets the submit button state for the prefilled values; later changes reach check()
        // through the text watcher and the spinner listener.
        check();

    }

    @Override
    protected void onPause() {
        // Paired with start in onResume so GPS updates stop while the screen is in the background.
        if (fallbackLocationTracker != null)
            fallbackLocationTracker.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fallbackLocationTracker.start(this);
        KeyboardHideHelper.setupUI(findViewById(R.id.root_view), this);
        // WeChat token handed over through a static field; it is cleared after use so the next
        // resume does not send the same token again.
        if (WXEntryActivity.token != null) {
            AccessToken = WXEntryActivity.token;
            Log.e("AccessToken", "received");
            loginWithWeChat(AccessToken);
            WXEntryActivity.token = null;
        }
        // weChatLogin clears the field's error first, so the error set below is the only one that
        // shows.
        if (IsFromVerification) {
            weChatLogin();
            IsFromVerification = false;
            weChatErrorMessage.setVisibility(View.VISIBLE);
            if (errorMessage.equals("")) {
                weChatErrorMessage.setError(null);
                warningMessage.setVisibility(View.INVISIBLE);
                imgWarning.setVisibility(View.INVISIBLE);
            } else {
                weChatErrorMessage.setError(errorMessage);
                warningMessage.setVisibility(View.INVISIBLE);
                imgWarning.setVisibility(View.INVISIBLE);
            }
        } else {
            weChatErrorMessage.setVisibility(View.GONE);
            weChatErrorMessage.setError(null);
            warningMessage.setVisibility(View.INVISIBLE);
            imgWarning.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Icon-only item with an empty title, always shown in the action bar.
        menu.add(0, HOME_BUTTON_ID, 0, "").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Leaves this screen and opens MainActivity with the "nav_close" extra.
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    private void openExternalWebBrowser(String uri) {

        // The argument is appended as is, so it must already carry any fragment and query.
        String url = "https://www.rescue-service.example/" + uri;

        Log.e("forgot", url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Registers the app, then asks WeChat for a userinfo authorization. Without WeChat installed
     * (registration then fails too), its store page opens. If registration fails with WeChat
     * installed, nothing happens. The resulting token comes back to onResume through
     * WXEntryActivity.token.
     */
    private void weChatLogin() {
        IsToken = true;
        weChatErrorMessage.setError(null);
        if (api.registerApp("YOUR_WECHAT_APP_ID") || !api.isWXAppInstalled()) {
            if (api.isWXAppInstalled()) {
                final SendAuth.Req req = new SendAuth.Req();
                // Asks for user-info scope; the state value comes back unchanged with the
                // authorization reply.
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm&hl=en"));
                startActivity(intent);
            }
        }
    }

    /**
     * Validates the selected country and the typed number like the password path but asks for no
     * password, then posts the WeChat token with the device uuid to weChatSyncDevice. A 200 reply
     * stores the sync data and starts a WeChat login keyed by email, uuid and device id; a 201
     * reply opens VerificationCodeActivity with the built model.
     */
    private void loginWithWeChat(final String token) {

        Spinner spn = this.findViewById(R.id.spinner_country_codes);

        // Keeps only the digits of the selected entry, for example "86" from an entry starting
        // "+86 ".
        final String phoneCode = spn.getSelectedItem().toString().replaceAll("\\D", "");
        final String phoneNumber = mNumber.getText().toString();
        final int phoneCodeSpin = spn.getSelectedItemPosition();


        // A number under 5 characters or the hint position puts the error on the number field and
        // sends nothing.
        if (phoneNumber.length() < 5 || phoneCodeSpin == 0) {
            mNumber.setError(getString(R.string.incorrect_telephone_number));
        } else {
            mNumber.setError(null);

            if (!DialogHelper.isNetworkAvailable(this)) {
                internetErrorMessageWithoutUnSync();
                return;
            }

            // Exceptions thrown while building or enqueuing the request, such as Integer.valueOf
            // on a code with no digits, are only logged.
            try {
                if (!uuid.equals("")) {

                    String iceId = getIntent().getStringExtra("member_id");
                    final WeChatSyncDeviceModel model = new WeChatSyncDeviceModel();
                    model.setUuid(uuid);
                    model.setAccess_token(token);
                    model.setMemberId(iceId);
                    // Sent as "+<code> <number>", e.g. code 86 and number 12345 give "+86 12345".
                    model.setPhoneNumber("+" + phoneCode + " " + phoneNumber);

                    // The model's phone code becomes the country id whose phone code equals the
                    // digits; with no break the last match wins, and with no match it stays unset.
                    int phoneCodeInt = Integer.valueOf(phoneCode);

                    List<CountriesModelItem> list = CountriesHelper.getAssetJsonData(this);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getPhonecode() == phoneCodeInt) {
                            model.setPhoneCode(String.valueOf(list.get(i).getId()));
                        }
                    }
                    // Every failing branch below hides the progress bar again; the success path
                    // keeps it until the delayed finish.
                    mProgressBar.setVisibility(View.VISIBLE);
                    View currentFocus = getCurrentFocus();
                    if (null != currentFocus) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                                0);
                    }


                    RequestHelper
                            .weChatSyncDevice(uuid, JsonParamsBuilder2.getJsonWeChatSyncDeviceModel(model))
                            .enqueue(new Callback<SyncDeviceResult>() {
                                @Override
                                public void onResponse(Call<SyncDeviceResult> call, Response<SyncDeviceResult> response) {
                                    Log.e("response code", response.code() + "");
                                    // A null errorBody means a 2xx reply, so only 200 and 201 are
                                    // told apart inside this branch.
                                    if (response.errorBody() == null) {
                                        if (response.code() == 200) {

                                            Log.e("email", response.body().member.email);

                                            SharedPreferences.Editor e = getSharedPreferences("mySettings", MODE_PRIVATE)
                                                    .edit();
                                            // These keys are later read by sendDataWearApp to fill
                                            // the alert's phone and id.
                                            e.putBoolean("isPanicButtonSynced", true);
                                            e.putString("ice_id", model.getMemberId());
                                            e.putString("phone_code", response.body().phone.code);
                                            e.putString("phone_number", response.body().phone.number);
                                            // Without a returned device id the earlier stored
                                            // value stays in place, because the editor only
                                            // changes keys that are put.
                                            if (response.body().getDevice_id() != null) {
                                                e.putString("device_id", response.body().getDevice_id());
                                            }
                                            e.apply();
                                            // On a token, the success path stores it, marks the
                                            // user logged in and reaches sendDataWearApp, which
                                            // finishes the screen after 500 ms.
                                            RequestHelper
                                                    .weChatLogIn(response.body().member.email, uuid, response.body().getDevice_id())
                                                    .enqueue(new Callback<LoginResult>() {
                                                        @Override
                                                        public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                                                            Log.e("response coding", response.toString() + "");
                                                            if (response.errorBody() == null) {
                                                                if (response.body().getToken() != null) {
                                                                    SharedPreferences.Editor e = getSharedPreferences("mySettings", MODE_PRIVATE)
                                                                            .edit();
                                                                    e.putString("token", response.body().getToken());
                                                                    e.putBoolean("isLoggedIn", true);
                                                                    e.putString("accAnswer", "accept");
                                                                    e.apply();

                                                                    sendDataWearApp();

                                                                } else {
                                                                    mProgressBar.setVisibility(View.INVISIBLE);
                                                                    // Every error dialog on this WeChat path passes
                                                                    // false, so dismissing it does not call unSync; only
                                                                    // the network failure of this login call passes
                                                                    // true.
                                                                    showSomethingWentWrongMessageWithUnSync(false);
                                                                }


                                                            } else {
                                                                try {
                                                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                                    String error = jObjError.getJSONObject("error").getString("message");
                                                                    onlyErrorMessageWithUnSync(error, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    showSomethingWentWrongMessageWithUnSync(false);
                                                                }
                                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                            }

                                                        }

                                                        @Override
                                                        public void onFailure(Call<LoginResult> call, Throwable t) {
                                                            mProgressBar.setVisibility(View.INVISIBLE);
                                                            showSomethingWentWrongMessageWithUnSync(true);
                                                        }
                                                    });
                                            // Set as soon as the sync reply is 200, before the
                                            // login reply arrives, so the caller sees RESULT_OK
                                            // whether or not the login then succeeds.
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);

                                        } else if (response.code() == 201) {
                                            // Verification code required
                                            mProgressBar.setVisibility(View.INVISIBLE);
                                            Intent intent = new Intent(GetDataForSyncAccountActivity.this, VerificationCodeActivity.class);
                                            intent.putExtra("model", model);
                                            startActivity(intent);
                                        } else {
                                            mProgressBar.setVisibility(View.INVISIBLE);
                                            showSomethingWentWrongMessageWithUnSync(false);
                                        }
                                    } else {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        // A 401 body carries the message at top level, while 400
                                        // bodies nest it under "error"; if parsing fails, the
                                        // generic dialog is shown instead.
                                        if (response.code() == 401) {
                                            try {
                                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                String error = jObjError.getString("message");
                                                onlyErrorMessageWithUnSync(error, false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showSomethingWentWrongMessageWithUnSync(false);
                                            }

                                        } else if (response.code() == 400) {
                                            try {
                                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                String error = jObjError.getJSONObject("error").getString("message");
                                                onlyErrorMessageWithUnSync(error, false);
                                                Log.e("error", error);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showSomethingWentWrongMessageWithUnSync(false);
                                            }
                                        } else {
                                            showSomethingWentWrongMessageWithUnSync(false);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<SyncDeviceResult> call, Throwable t) {
                                    Log.e("failure_message", "failure");
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    showSomethingWentWrongMessageWithUnSync(false);
                                }
                            });
                } else {
                    appExitDialog();
                }
            } catch (Exception e) {
                Log.e("error", e.getLocalizedMessage());
            }

        }
    }

    /**
     * Shown when no device id is available; it cannot be cancelled, so the only way out is OK,
     * which closes the app.
     */
    private void appExitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.app_exit_message);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(R.string.allow_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });


        alertDialog.create().show();
    }

    private void exitApp() {
        // finishAffinity closes this task's stack on API 16 and later; older versions restart
        // MainActivity with clear-top and the "appFinish" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appFinish", true);
            startActivity(intent);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_weChat:
                weChatLogin();
                break;
            // Any of the three failed checks (empty password, short number, hint position) is
            // reported on the password field.
            case R.id.submit_account_data_button:
                Spinner spn = this.findViewById(R.id.spinner_country_codes);

                String phoneCode = spn.getSelectedItem().toString().replaceAll("\\D", "");

                String password = mPassword.getText().toString();
                String phoneNumber = mNumber.getText().toString();
                int phoneCodeSpin = spn.getSelectedItemPosition();

                if (password.equals("") || phoneNumber.length() < 5 || phoneCodeSpin == 0) {
                    mPassword.setError(getString(R.string.incorrectIdPassword));
                } else {
                    mPassword.setError(null);

                    if (!DialogHelper.isNetworkAvailable(this)) {
                        internetErrorMessageWithoutUnSync();
                        return;
                    }

                    if (!uuid.equals("")) {

                        String iceId = getIntent().getStringExtra("member_id");
                        final SyncDeviceModel model = new SyncDeviceModel();
                        model.setUuid(uuid);
                        model.setMemberId(iceId);
                        model.setEmail("");
                        model.setPassword(password);
                        // Same "+<code> <number>" form as the WeChat path.
                        model.setPhoneNumber("+" + phoneCode + " " + phoneNumber);

                        // Country id lookup as in loginWithWeChat: last match wins, no match
                        // leaves it unset. A NumberFormatException here is not caught on this
                        // path.
                        int phoneCodeInt = Integer.valueOf(phoneCode);

                        List<CountriesModelItem> list = CountriesHelper.getAssetJsonData(this);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getPhonecode() == phoneCodeInt) {
                                model.setPhoneCode(String.valueOf(list.get(i).getId()));
                            }
                        }
                        mProgressBar.setVisibility(View.VISIBLE);
                        View currentFocus = getCurrentFocus();
                        if (null != currentFocus) {
                            InputMethodManager inputManager =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                                    0);
                        }
                        RequestHelper
                                .syncDevice(JsonParamsBuilder.getJsonSyncDeviceModel(model))
                                .enqueue(new Callback<SyncDeviceResult>() {
                                    @Override
                                    public void onResponse(Call<SyncDeviceResult> call, Response<SyncDeviceResult> response) {
                                        Log.e("response code", response.toString());
                                        if (response.errorBody() == null) {
                                            // A 2xx reply counts as success only when it names a
                                            // member; otherwise the generic dialog appears and its
                                            // dismissal calls unSync.
                                            if (response.body().member != null) {

                                                SharedPreferences.Editor e = getSharedPreferences("mySettings", MODE_PRIVATE)
                                                        .edit();
                                                e.putBoolean("isPanicButtonSynced", true);
                                                e.putString("ice_id", model.getMemberId());
                                                e.putString("phone_code", response.body().phone.code);
                                                e.putString("phone_number", response.body().phone.number);
                                                // MainActivity's token refresh logs in again with these.
                                                e.putString("login", response.body().member.email);
                                                e.putString("password", password);
                                                if (response.body().getDevice_id() != null) {
                                                    e.putString("device_id", response.body().getDevice_id());
                                                }
                                                e.apply();

                                                // Logs in with the member email returned by the sync
                                                // and the typed password; on a token, the success
                                                // path reaches sendDataWearApp and the delayed
                                                // finish.
                                                RequestHelper
                                                        .logIn(response.body().member.email, password, response.body().getDevice_id())
                                                        .enqueue(new Callback<LoginResult>() {
                                                            @Override
                                                            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                                                                Log.e("response code", response.toString());
                                                                if (response.errorBody() == null) {
                                                                    if (response.body().getToken() != null) {

                                                                        SharedPreferences.Editor e = getSharedPreferences("mySettings", MODE_PRIVATE)
                                                                                .edit();
                                                                        e.putString("token", response.body().getToken());
                                                                        e.putBoolean("isLoggedIn", true);
                                                                        e.putString("accAnswer", "accept");
                                                                        e.apply();

                                                                        sendDataWearApp();

                                                                    } else {
                                                                        mProgressBar.setVisibility(View.INVISIBLE);
                                                                        // This path passes true to the error dialogs, so
                                                                        // dismissing any of them calls unSync for this uuid.
                                                                        showSomethingWentWrongMessageWithUnSync(true);
                                                                    }
                                                                } else {
                                                                    try {
                                                                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                                        String error = jObjError.getJSONObject("error").getString("message");
                                                                        onlyErrorMessageWithUnSync(error, true);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        showSomethingWentWrongMessageWithUnSync(true);
                                                                    }
                                                                    mProgressBar.setVisibility(View.INVISIBLE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(Call<LoginResult> call, Throwable t) {
                                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                                showSomethingWentWrongMessageWithUnSync(true);
                                                            }
                                                        });
                                                // RESULT_OK is set before the login reply arrives,
                                                // as in the WeChat path.
                                                Intent intent = new Intent();
                                                setResult(RESULT_OK, intent);
                                            } else {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                showSomethingWentWrongMessageWithUnSync(true);
                                            }
                                        } else {
                                            // A 400 reply shows the server message in a dialog
                                            // whose dismissal calls unSync; any other error code
                                            // shows the message on the password field instead,
                                            // with unSync only if the body cannot be parsed.
                                            if (response.code() == 400) {
                                                try {
                                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                    String error = jObjError.getJSONObject("error").getString("message");
                                                    onlyErrorMessageWithUnSync(error, true);
                                                    Log.e("error", error);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    showSomethingWentWrongMessageWithUnSync(true);
                                                }

                                                mProgressBar.setVisibility(View.INVISIBLE);
                                            } else {
                                                try {
                                                    JSONObject obj = new JSONObject(response.errorBody().string());
                                                    JSONObject jObjError = obj.getJSONObject("error");
                                                    String message = jObjError.getString("message");
                                                    mPassword.setError(message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    showSomethingWentWrongMessageWithUnSync(true);
                                                }
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<SyncDeviceResult> call, Throwable t) {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        showSomethingWentWrongMessageWithUnSync(true);
                                    }
                                });
                    } else {
                        appExitDialog();
                    }
                }
                break;
            case R.id.tv_forgot:
                // The language is lowercased into the query, so the default gives
                // FORGOT_PASSWORD_URL followed by "?/&lang=en".
                openExternalWebBrowser(FORGOT_PASSWORD_URL + "?/&lang=" + mSettings.getString("language", "en")
                        .toLowerCase());
                break;
            case R.id.weChat_button:
                weChatLogin();
                break;
        }
    }

    /**
     * Cancelling the no-network dialog does nothing; no sync was started, so there is nothing to
     * undo.
     */
    private void internetErrorMessageWithoutUnSync() {
        DialogHelper.showInternetErrorDialog(GetDataForSyncAccountActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }).show();
    }


    /**
     * The check flag decides whether cancelling the dialog also calls unSync; the password path
     * passes true and the WeChat path mostly false.
     */
    private void onlyErrorMessageWithUnSync(String error, final boolean check) {
        DialogHelper.showErrorDialog(GetDataForSyncAccountActivity.this, error, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (check) {
                    unSync();
                }
            }
        }).show();
    }


    /**
     * Same cancel rule as onlyErrorMessageWithUnSync, with the generic message instead of a server
     * one.
     */
    private void showSomethingWentWrongMessageWithUnSync(final boolean check) {
        DialogHelper.showSomethingWentWrongErrorDialog(GetDataForSyncAccountActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (check) {
                    unSync();
                }
            }
        }).show();
    }


    /**
     * Enables submit only for a real country, a number of at least 5 characters and a non-empty
     * password. Clearing the password error on each call means the next keystroke removes a server
     * message shown there.
     */
    private void check() {
        mPassword.setError(null);
        if (mCountryCode.getSelectedItemPosition() == 0 || mNumber.getText().toString().length() < 5 || mPassword.getText().toString().isEmpty()) {
            mSubmit.setEnabled(false);
        } else {
            mSubmit.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        check();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * From the second selection on, focus moves to the number field so the user can type it
     * straight away.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (!mHideKeyboard)
            mNumber.requestFocus();
        mHideKeyboard = false;
        check();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Posts unSync for the current uuid while the progress bar shows; success also clears the
     * password field's error, and a network failure shows the generic dialog with no further
     * action.
     */
    void unSync() {
        mProgressBar.setVisibility(View.VISIBLE);
        RequestHelper.unSync(uuid)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.errorBody() == null) {
                            mPassword.setError(null);
                            mProgressBar.setVisibility(View.GONE);

                        } else {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        mProgressBar.setVisibility(View.GONE);
                        DialogHelper.showSomethingWentWrongErrorDialog(GetDataForSyncAccountActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }).show();
                    }
                });
    }

    private void sendDataWearApp() {

        AlertModel model = new AlertModel();
        Location location = new Location();


        // Without a current Tencent fix, the App's stored coordinates go through
        // Helper.getCorrectLatLongChina and are zeroed when older than 10 whole minutes. Example:
        // a fix taken 660000 ms ago gives 660 s, then 11 minutes, so 0,0 is used; 10 min 59 s
        // gives 10 by integer division and the fix is kept.
        LatLong correctedLatLong;
        if (!((App) getApplication()).getBdLocation()) {
            correctedLatLong = Helper.getCorrectLatLongChina(
                    this,
                    ((App) getApplication()).getLatitude(),
                    ((App) getApplication()).getLongitude());
            long lastLocationTime = ((App) getApplication()).getLastLocationTime();
            long currentTime = System.currentTimeMillis();
            long secondsAlll = (currentTime - lastLocationTime) / 1000;
            long minutes = secondsAlll / 60;
            if (minutes > 10) {
                correctedLatLong.lat=0.0;
                correctedLatLong.lng=0.0;
            }
        } else {
            // A valid Tencent fix is used as stored, with no age check.
            correctedLatLong = new LatLong(((App) getApplication()).getLatitude(),
                    ((App) getApplication()).getLongitude());
        }
        location.setLatitude(correctedLatLong.lat);
        location.setLongitude(correctedLatLong.lng);
        // Phone and ice id come from the values the sync callbacks stored just before the login.
        location.setSource("native");

        Phone phone = new Phone();
        phone.setCode(mSettings.getString("phone_code", ""));
        phone.setNumber(mSettings.getString("phone_number", ""));
        model.setPhone(phone);
        model.setIceId(mSettings.getString("ice_id", ""));
        model.setUuid(uuid);
        model.setLocation(location);
        model.setType("panic");
        // Closing happens here on both login success paths, whatever the location outcome.
        delayToExit();

    }

    private void delayToExit() {
        // The handler binds to the calling thread's looper; Retrofit on Android delivers the
        // callbacks that reach this method on the main thread, where finish must run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the Tencent listener registered in onCreate so it no longer calls into a
        // destroyed activity.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!RuntimePermissionChecker.verifyPermissions(grantResults)) {
            // Only request code 4 has handling: denial closes the screen, a grant rereads the
            // device id so the sync paths no longer see it empty.
            if (requestCode == 4) {
                finish();
            }
            return;
        }

        switch (requestCode) {
            case 4: {
                uuid = UuidHelper.getUniqueID(this);
                break;
            }
        }
    }


    @Override
    public void onUpdate(android.location.Location oldLoc, long oldTime, android.location.Location newLoc, long newTime) {
        Log.e("android.location", newLoc.toString() + " hello");

        // GPS fixes are stored only while no valid Tencent fix is flagged, so a Tencent fix is
        // never overwritten; the fix time is kept for the age check in sendDataWearApp.
        if (!((App) getApplication()).getBdLocation()) {
            ((App) getApplication()).setLatitude(newLoc.getLatitude());
            ((App) getApplication()).setLongitude(newLoc.getLongitude());
            ((App) getApplication()).setLastLocationTime(newTime);

        }

    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        if (tencentLocation != null) {
            Log.e("tencent Location", "tencent lat" + tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");
            // A good fix sets the flag and coordinates but no fix time; any error or a null
            // location clears the flag, so the next GPS fix from onUpdate is used instead.
            if (error == TencentLocation.ERROR_OK) {
                ((App) getApplication()).setBdLocation(true);
                ((App) getApplication()).setLatitude(tencentLocation.getLatitude());
                ((App) getApplication()).setLongitude(tencentLocation.getLongitude());
            } else {
                ((App) getApplication()).setBdLocation(false);
                Log.e("tencent Location", "error " + tencentLocation.getLatitude() + "  long" + tencentLocation.getLongitude() + " hello");

            }
        } else {
            ((App) getApplication()).setBdLocation(false);
            Log.e("tencent Location", "error " + reason + " hello");

        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }
}
