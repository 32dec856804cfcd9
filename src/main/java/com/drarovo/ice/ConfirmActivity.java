/*
 * Shows a waiting-for-approval message naming the person from the "name" extra, and lets the user
 * back out, continue, or share a link over WeChat. Cancel, back and the up arrow go through
 * unSync. Only while the saved accAnswer is "waiting", unSync asks the server to undo the sync,
 * and on success deletes accAnswer and ice_id before returning to MainActivity. OK and the custom
 * home menu item go straight to MainActivity with nav_close set. The uuid sent to the server is
 * read in onCreate, and read again after a granted permission request with code 4.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.RuntimePermissionChecker;
import com.drarovo.ice.utils.UuidHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmActivity extends BaseActivity implements View.OnClickListener {

    private TextView mMessage;
    /**
     * Id of the home icon added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int HOME_BUTTON_ID = 345;
    private View mBtnOk;
    private View mBtnCancel;
    private View mProgress;
    private SharedPreferences mSettings;
    private String uuid = "";
    private IWXAPI api;
    private LinearLayout layWeChat;
    private TextView weChatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        uuid = UuidHelper.getUniqueID(this);
        // The API object used for the installed-app check and for sending the share request.
        api = WXAPIFactory.createWXAPI(ConfirmActivity.this, "WECHAT_APP_ID", true);
        layWeChat = findViewById(R.id.lay_weChat);
        layWeChat.setOnClickListener(this);
        weChatButton = findViewById(R.id.weChat_button);
        weChatButton.setOnClickListener(this);
        getSupportActionBar().setTitle(R.string.panicSetup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        mBtnOk = findViewById(R.id.btn_ok);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mProgress = findViewById(R.id.progress_bar);
        mMessage = findViewById(R.id.tv_message);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        Log.e("name", getIntent().getStringExtra("name"));
        // String.replace substitutes the literal {fullName} with the name extra; no regex is
        // involved.
        mMessage.setText(getString(R.string.waitingApproveMessage).replace("{fullName}", getIntent().getStringExtra("name")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                unSync();
                break;
            case R.id.btn_ok:
                finish();
                // Same exit as the home menu item and a successful unSync: close this screen and
                // open MainActivity with nav_close true.
                startActivity(new Intent(ConfirmActivity.this, MainActivity.class).putExtra("nav_close", true));
                break;

            // The button and its surrounding layout both trigger the same share.
            case R.id.weChat_button:
                WeChatShare();
                break;
            case R.id.lay_weChat:
                WeChatShare();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // unSync only starts an asynchronous request, and super.onBackPressed then closes the
        // screen. When accAnswer is not "waiting", this is a plain back.
        unSync();
        super.onBackPressed();
    }

    void unSync() {
        // A missing or other accAnswer value makes the whole method do nothing, with no request
        // and no progress shown.
        if (mSettings.getString("accAnswer", "").equals("waiting")) {
            mProgress.setVisibility(View.VISIBLE);

            RequestHelper.unSync(uuid).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Removing both keys clears the saved pending sync before returning to
                    // MainActivity.
                    if (response.errorBody() == null) {
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.remove("accAnswer");
                        editor.remove("ice_id");
                        editor.apply();
                        finish();
                        startActivity(new Intent(ConfirmActivity.this, MainActivity.class).putExtra("nav_close", true));
                        mProgress.setVisibility(View.INVISIBLE);
                    } else {
                        mProgress.setVisibility(View.INVISIBLE);
                        try {
                            // Expects {"error":{"message":...}}; a body that does not parse shows
                            // the generic error toast instead.
                            JSONObject jsonObjectError = new JSONObject(response.errorBody().string());
                            String errorMsgServer = jsonObjectError.getJSONObject("error").getString("message");
                            Toast.makeText(ConfirmActivity.this, errorMsgServer, Toast.LENGTH_LONG).show();
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ConfirmActivity.this, R.string.error_message, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    mProgress.setVisibility(View.INVISIBLE);
                    try {
                        // The empty cancel listener leaves the user on this screen after the
                        // dialog closes.
                        DialogHelper.showSomethingWentWrongErrorDialog(ConfirmActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Icon-only item with an empty title, always shown in the action bar.
        menu.add(Menu.NONE, HOME_BUTTON_ID, Menu.NONE, "").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(ConfirmActivity.this, MainActivity.class).putExtra("nav_close", true));
                return true;
            // The up arrow starts unSync and finishes right away without waiting for the reply.
            case android.R.id.home:
                unSync();
                finish();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For WeChat SHARE
     */
    private void WeChatShare() {
        // Shares a web page when WeChat is installed; otherwise opens WeChat's store page.
        if (api.isWXAppInstalled()) {
            String title = getResources().getString(R.string.we_chat_share_title);
            String bodyText = getResources().getString(R.string.we_chat_share_message);

            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = "https://www.panic-service.example/#/account/messages";

            WXMediaMessage msg = new WXMediaMessage(webPage);

            msg.title = title;
            msg.description = bodyText;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Transaction tag built from the type and the current time: millis 12345 gives
            // "webpage12345".
            req.transaction = buildTransaction("webpage");
            req.message = msg;

            api.sendReq(req);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm&hl=en"));
            startActivity(intent);
        }
    }

    private String buildTransaction(final String type) {
        // A null type yields the millis alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled: a grant re-reads the uuid and a denial closes the
        // screen. Any other code is ignored.
        if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
            if (requestCode == 4) {
                uuid = UuidHelper.getUniqueID(ConfirmActivity.this);
            }
        } else {
            if (requestCode == 4) {
                finish();
            }
        }
    }
}
