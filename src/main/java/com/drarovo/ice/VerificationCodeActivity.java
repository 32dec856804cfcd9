/*
 * Collects a six-character verification code, adds it to the WeChatSyncDeviceModel passed in under
 * MODEL and submits the model through RequestHelper. The result reaches
 * GetDataForSyncAccountActivity through its static fields IsFromVerification and errorMessage
 * rather than an activity result, which is why onCreate clears errorMessage first. A text mask
 * formats the input, each text change re-runs check to enable or disable the submit button, and a
 * click strips the mask's space before sending. A 200 response and a readable 406 both close the
 * screen; any other outcome shows a toast and keeps the screen open for another try.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.jalrato.phonemask.PhoneMaskManager;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.network.models.sync_wechat.JsonParamsBuilder2;
import com.drarovo.ice.network.models.sync_wechat.WeChatSyncDeviceModel;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerificationCodeActivity extends BaseActivity implements TextWatcher {

    private static final int HOME_BUTTON_ID = 345;
    private EditText mCode;
    private Button mSubmit;
    /**
     * Intent extra key. The caller must put the model under it, because the submit click calls
     * setPincode on the model without a null check.
     */
    public static String MODEL = "model";
    private WeChatSyncDeviceModel weChatSyncDeviceModel;
    private LinearLayout mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veification_code);
        GetDataForSyncAccountActivity.errorMessage = "";
        weChatSyncDeviceModel = (WeChatSyncDeviceModel) getIntent().getSerializableExtra(MODEL);

        getSupportActionBar().setTitle(getResources().getString(R.string.verification_code));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCode = findViewById(R.id.editCode);
        mSubmit = findViewById(R.id.submit_code);
        mProgressBar = findViewById(R.id.progress_bar);
        mCode.addTextChangedListener(this);

        mCode.setFocusableInTouchMode(true);
        mCode.requestFocus();

        // Posting to the view's queue makes setSelection run after the setup work in onCreate has
        // finished.
        mCode.post(new Runnable() {
            @Override
            public void run() {
                mCode.setSelection(0);
            }
        });

        // The mask inserts a space after three characters, so "123456" shows as "123 456", which
        // is seven characters long. check counts that space, and the click handler removes it to
        // send "123456".
        PhoneMaskManager mask = new PhoneMaskManager().withMask("### ###");
        mask.bindTo(mCode);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinCode = mCode.getText().toString().replace(" ", "");
                weChatSyncDeviceModel.setPincode(pinCode);
                verificationCode();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, HOME_BUTTON_ID, 0, "").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        check();
    }

    private void check() {
        mCode.setError(null);

        // Seven characters, space included, means a complete six-character code; anything shorter
        // disables submit.
        if (mCode.length() >= 7) {
            mSubmit.setEnabled(true);
        } else {
            mSubmit.setEnabled(false);
        }
    }

    private void verificationCode() {
        keyboardHide(findViewById(R.id.root_view));
        mProgressBar.setVisibility(View.VISIBLE);
        // The body is built from the whole model, including the pincode set just before this call.
        RequestHelper.weChatCodeVerification(JsonParamsBuilder2.getJsonWeChatPinCodeModel(weChatSyncDeviceModel)).enqueue(new Callback<SyncDeviceResult>() {
            @Override
            public void onResponse(Call<SyncDeviceResult> call, Response<SyncDeviceResult> response) {
                mProgressBar.setVisibility(View.INVISIBLE);
                if (response.errorBody() == null) {
                    // Only a code of exactly 200 closes the screen; any other 2xx code hides the
                    // progress and leaves the screen as it is.
                    if (response.code() == 200) {
                        GetDataForSyncAccountActivity.IsFromVerification = true;
                        finish();
                    }
                } else {

                    // The flag is set to false first, so it stays false unless a 406 body is
                    // parsed below.
                    GetDataForSyncAccountActivity.IsFromVerification = false;
                    if (response.code() == 406) {
                        String message = null;
                        try {
                            // Expects a flat {"message":...} body. The flag and message are stored
                            // only after parsing succeeds, and a failure keeps the screen open
                            // with a generic toast.
                            JSONObject jo = new JSONObject(response.errorBody().string());
                            message = jo.getString("message");
                            GetDataForSyncAccountActivity.IsFromVerification = true;
                            GetDataForSyncAccountActivity.errorMessage =  message;
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastMessage(getResources().getString(R.string.error_message));
                        }
                    } else {
                        toastMessage(getResources().getString(R.string.error_message));
                    }
                }
            }

            @Override
            public void onFailure(Call<SyncDeviceResult> call, Throwable t) {
                mProgressBar.setVisibility(View.INVISIBLE);
                toastMessage(getResources().getString(R.string.error_message));
            }
        });
    }

    /**
     * Hides the soft keyboard using the root view's window token, and does nothing when the input
     * service is unavailable.
     */
    private void keyboardHide(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
