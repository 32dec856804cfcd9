/*
 * Links a panic button to the app by its ID, which is typed into a masked field or read from a QR
 * code through ScannerActivity. The submit button stays disabled until check() sees at least 15
 * characters. onSubmitButtonAPI then strips the spaces and sends the ID to
 * RequestHelper.syncVerify. The response picks the next step: an error dialog,
 * GetDataForSyncAccountActivity for an account, or GetDataForSyncMemberActivity for a member whose
 * parent is premium, with the user type stored in "mySettings" first. Those screens are started
 * for a result, and a RESULT_OK under BUTTON_SYNCED_SCANNED closes this one.
 */
package com.drarovo.ice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.github.jalrato.phonemask.PhoneMaskManager;
import com.google.gson.Gson;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.alert_model.Phone;
import com.drarovo.ice.network.models.sync_verify_model.SyncVerifyResult;
import com.drarovo.ice.scanner.ScannerActivity;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.KeyboardHideHelper;
import com.drarovo.ice.utils.RuntimePermissionChecker;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncPanicButtonActivity extends BaseActivity {

    /**
     * Its text carries the spaces added by the mask, so length checks count them and the submit
     * path removes them.
     */
    private EditText mIceId;

    /**
     * Shown while the verify request runs; each callback branch hides it, and so does onResume.
     */
    private View mProgressBar;
    private ScrollView mScrollView;

    /**
     * Request codes. Results from the sync data screens arrive as BUTTON_SYNCED_SCANNED.
     */
    final int QR_CODE_SCANNED = 858;
    /**
     * onActivityResult compares against both codes; keeping them distinct is what separates a scan
     * result from a finished sync.
     */
    final int BUTTON_SYNCED_SCANNED = 859;
    private Button mSubmit;
    /**
     * Holds the last ID delivered by the scanner; each scan result overwrites it before it is
     * formatted into the field.
     */
    private String scanned_id = "";

    /**
     * Passed unchanged as the second argument of every syncVerify call; nothing in this class
     * changes it.
     */
    private String max3SyncValidation = "1";

    private static final int HOME_BUTTON_ID = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_panic_button);

        // Add back button to the top bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.panicSetup);

        KeyboardHideHelper.setupUI(findViewById(R.id.root_view), this);

        mProgressBar = findViewById(R.id.progress_bar);
        mScrollView = findViewById(R.id.sv);

        mSubmit = findViewById(R.id.submit_ice_id);

        this.mIceId = findViewById(R.id.editIceId);

        //disable the scroll bars of scrollview
        ScrollView scrollView = findViewById(R.id.sv);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        //disable submit button until the ID is complete
        check();
        // The mask groups digits in threes, up to 18 digits in six groups. check() has already run
        // above, after mIceId and mSubmit were assigned, so submit starts disabled.
        PhoneMaskManager mask = new PhoneMaskManager()
                .withMask("### ### ### ### ### ###");
        mask.bindTo(mIceId);

        // Re-evaluates the submit button after each edit, including the setText done for a scan
        // result.
        mIceId.addTextChangedListener(new TextWatcher() {

            private int mAfter;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //saving the number of characters after the change
                mAfter = after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                check();
            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the request is never sent, and only an internet error dialog
                // appears; its cancel listener does nothing.
                if (DialogHelper.isNetworkAvailable(SyncPanicButtonActivity.this)) {
                    onSubmitButtonAPI();
                }
                else {
                    DialogHelper.showInternetErrorDialog(SyncPanicButtonActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
                }
            }
        });

        findViewById(R.id.scan_qr_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 1 is matched again in onRequestPermissionsResult; when this call
                // returns true the scanner opens at once.
                if(RuntimePermissionChecker.grantCameraAccess(SyncPanicButtonActivity.this, 1)){
                    openScanner();
                }

            }
        });

    }

    private void openScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, QR_CODE_SCANNED);
    }

    private void onSubmitButtonAPI() {

        // Removes the mask's spaces, so "123 456 789 012" is sent as "123456789012". An empty
        // result shows the ID error and sends nothing.
        final String member_id = mIceId.getText().toString().replace(" ", "");
        if (member_id.equals(""))
            mIceId.setError(getString(R.string.incorrectIdPassword));
        else {
            mIceId.setError(null);
            mProgressBar.setVisibility(View.VISIBLE);

            RequestHelper.syncVerify(member_id, max3SyncValidation).enqueue(new Callback<SyncVerifyResult>() {
                @Override
                public void onResponse(Call<SyncVerifyResult> call, final Response<SyncVerifyResult> response) {
                    // A null error body marks a successful HTTP response; the body is then read as
                    // SyncVerifyResult.
                    if (response.errorBody() == null) {
                        mProgressBar.setVisibility(View.GONE);
                        // Without contacts, no preference is written and only a dialog is shown.
                        if (response.body().isHas_contacts()) {

                            SharedPreferences settings = getSharedPreferences("mySettings",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.apply();

                            if (response.body().getType().equals("account")) {
                                // The user type "ACC" is already stored when the account screen
                                // starts.
                                editor.putString("user_type", "ACC");
                                editor.apply();

                                Intent intent = new Intent(SyncPanicButtonActivity.this, GetDataForSyncAccountActivity.class);
                                intent.putExtra("member_id", member_id);
                                // A Boolean phone value means no phone details; both extras become
                                // empty strings, so the next screen receives them either way.
                                if (response.body().getPhone() instanceof Boolean) {
                                        intent.putExtra("phoneCode", "");
                                        intent.putExtra("phoneNumber", "");
                                }
                                else {
                                    // Convert to Phone object
                                    Gson gson = new Gson();

                                    // Get JSON string and convert to Phone object
                                    String phoneJson = gson.toJson(response.body().getPhone());
                                    // Serializing the value and parsing it again with Gson turns
                                    // whatever generic object the field holds into a Phone with
                                    // code and number.
                                    Phone phoneRes = gson.fromJson(phoneJson, Phone.class);

                                    intent.putExtra("phoneCode", phoneRes.code);
                                    intent.putExtra("phoneNumber", phoneRes.number);
                                }

                                startActivityForResult(intent, BUTTON_SYNCED_SCANNED);
                            }

                            else if (response.body().getType().equals("member")) {

                                // Stays empty when there is no parent, so the no-premium message
                                // then has its {name} placeholder replaced with nothing.
                                String parentName = "";
                                if (response.body().parent != null) {
                                    parentName = response.body().parent.name;
                                }
                                // Sync goes on only when a parent exists and is premium. A null
                                // parent and a non-premium parent both lead to the dialog below.
                                if (response.body().parent != null && response.body().parent.ispremium) {

                                    // Member can sync
                                    editor.putString("user_type", "MEM");
                                    editor.apply();

                                    Intent intent = new Intent(SyncPanicButtonActivity.this, GetDataForSyncMemberActivity.class);
                                    intent.putExtra("member_id", member_id);

                                    if(response.body().getPhone() instanceof Boolean) {
                                            intent.putExtra("phoneCode", "");
                                            intent.putExtra("phoneNumber", "");
                                    }
                                    else {
                                        // Convert to Phone object
                                        Gson gson = new Gson();

                                        // Get JSON string and convert to Phone object
                                        String phoneJson = gson.toJson(response.body().getPhone());
                                        Phone phoneRes = gson.fromJson(phoneJson, Phone.class);

                                        intent.putExtra("phoneCode", phoneRes.code);
                                        intent.putExtra("phoneNumber", phoneRes.number);
                                    }
                                    // Unlike the account branch, the member screen also gets the
                                    // account email and name from the response.
                                    intent.putExtra("email", response.body().getAccount_email());
                                    intent.putExtra("name", response.body().getAccount_name());
                                    startActivityForResult(intent, BUTTON_SYNCED_SCANNED);
                                } else {
                                    // User does not have premium - show error
                                    DialogHelper.showDialogWithOkButton(SyncPanicButtonActivity.this, getResources().getString(R.string.thereIsNoPremium).replace("{name}", parentName));
                                }

                            }
                        }
                        else {
                            // User does not have any emergency contacts
                            DialogHelper.showDialogWithOkButton(SyncPanicButtonActivity.this, getResources().getString(R.string.thereIsNoEmergencyContact));
                        }
                    }
                    else {
                        mProgressBar.setVisibility(View.GONE);
                        try {
                            // Expects a body shaped like {"error":{"message":"..."}} and shows
                            // that message on the ID field. Any other shape, or a failure reading
                            // the body, falls back to the generic error dialog.
                            JSONObject errorResponse = new JSONObject(response.errorBody().string());
                            errorResponse = errorResponse.getJSONObject("error");

                            String error = errorResponse.getString("message");
                            mIceId.setError(error);
                        } catch (Exception e) {
                            somethingWentWrongErrorMessage();
                        }
                    }
                }

                @Override
                public void onFailure(Call<SyncVerifyResult> call, Throwable t) {
                    mProgressBar.setVisibility(View.GONE);
                    // A failure while showing the dialog is caught and only logged.
                    try {
                        DialogHelper.showSomethingWentWrongErrorDialog(SyncPanicButtonActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }).show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    private void somethingWentWrongErrorMessage() {
        DialogHelper.showSomethingWentWrongErrorDialog(SyncPanicButtonActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // INVISIBLE rather than GONE keeps the bar's layout space. Hiding it on every resume means
        // returning from the scanner or a sync screen never leaves it spinning.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears any ID error on each edit, then enables submit at 15 characters or more, counting
     * spaces. For example, 12 digits masked as "123 456 789 012" give exactly 15 and enable it,
     * while 11 digits give 14 and keep it off.
     */
    private void check() {

        mIceId.setError(null);
        // disable submit button until the ID is complete
        if (mIceId.length() >= 15) {
            mSubmit.setEnabled(true);
        } else {
            mSubmit.setEnabled(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Cancelled or failed results of either request are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QR_CODE_SCANNED:
                    EditText edit;
                    try {
                        scanned_id = data.getStringExtra("scanned_id");
                        edit = findViewById(R.id.editIceId);
                        // Needs at least 12 characters. "123456789012" becomes "123 456 789 012";
                        // anything past 12 is dropped. A shorter or null ID throws, and the field
                        // keeps its text and shows the ID error.
                        String str = scanned_id.substring(0, 3) + " " + scanned_id.substring(3, 6);
                        str += " " + scanned_id.substring(6, 9) + " " + scanned_id.substring(9, 12);
                        // setText fires the text watcher, so check() runs again and enables submit
                        // for the 15-character result.
                        edit.setText(str);
                        edit.setSelection(str.length());
                        // Focus moves to the field, with the cursor at the end, so the user can
                        // correct the scanned ID.
                        edit.setFocusableInTouchMode(true);
                        edit.requestFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIceId.setError(getString(R.string.incorrectIdPassword));
                    }
                    break;
                // Only reached with RESULT_OK; any other result from the sync screens leaves this
                // screen open.
                case BUTTON_SYNCED_SCANNED:
                    // Sync finished, close this activity
                    finish();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "").
                setIcon(R.drawable.ic_home).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the scanner only for request code 1, and only when verifyPermissions accepts the
        // grant results; other codes do nothing.
        if(RuntimePermissionChecker.verifyPermissions(grantResults)){
            switch (requestCode) {
                case 1:
                    //permission for the Camera was granted
                    openScanner();
                    break;
            }
        }
    }
}
