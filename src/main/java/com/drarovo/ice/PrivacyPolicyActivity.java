/*
 * Gates entry to the main screen behind a one-time policy consent stored in the "mySettings"
 * preferences. Each onResume checks "accept_policy": when it is true, the activity forwards to
 * MainActivity; otherwise it raises a non-cancelable dialog. The dialog's message has two tappable
 * spans that open the policy or terms page in an external browser. Agreeing saves the flag after a
 * short delay and moves on, while exiting closes the dialog and the task. Opening the browser
 * pauses this activity, so onResume runs again on return and must not show a second dialog.
 */
package com.drarovo.ice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyPolicyActivity extends BaseActivity {
    /**
     * Null until showDialog first runs; onResume reads it to see whether a dialog is already up,
     * and delayToExit and onDestroy dismiss it.
     */
    private Dialog dialog;
    /**
     * Assigned in onCreate and read for "language" and "accept_policy", so every other method
     * depends on onCreate having run first.
     */
    private SharedPreferences mSettings;
    /**
     * Joined in openBrowser; the lang parameters begin with & because they are only ever appended
     * after logoutUrl, which supplies the ?.
     */
    private String privacyPolicyLink = "#/privacyapp";
    private String termsLink = "#/terms";
    private String logoutUrl = "?logout=1";
    private String langParamEN = "&lang=en-US";
    private String langParamZH = "&lang=zh-CN";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        mSettings = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new dialog and overwrites the field, so callers must check isShowing
     * first; setCancelable(false) leaves Agree and Exit as the only ways to close it.
     */
    public void showDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        final LinearLayout exitLayout, agreeLayout;
        TextView messageView;
        dialog.setContentView(R.layout.custom_dialoge);
        exitLayout = dialog.findViewById(R.id.exit);
        agreeLayout = dialog.findViewById(R.id.agree);
        messageView = dialog.findViewById(R.id.textView_message_start);
        try {
            // The message is four strings appended in order: plain text, the policy link, more
            // plain text, then the terms link.
            SpannableString spannableString1 = new SpannableString(getResources().getString(R.string.privacy_policy_message1));
            spannableString1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, spannableString1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString1);
            SpannableString spannableString2 = new SpannableString(getResources().getString(R.string.privacy_policy_message2));
            // The empty override keeps ClickableSpan from applying its default link color and
            // underline, so the look comes only from the UnderlineSpan and ForegroundColorSpan
            // over the same range.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {

                }
                @Override
                public void onClick(View view) {
                    Log.e("tag....", "Policy");
                    // 1 selects the privacy page in openBrowser; any other value opens the terms
                    // page.
                    openBrowser(1);
                }
            };
            spannableString2.setSpan(new UnderlineSpan(), 0, spannableString2.length(), 0);  //下划线显示
            spannableString2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.background)), 0, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString2.setSpan(clickableSpan, 0, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString spannableString3 = new SpannableString(getResources().getString(R.string.privacy_policy_message3));
            spannableString3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, spannableString3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString spannableString4 = new SpannableString(getResources().getString(R.string.privacy_policy_message4));
            // These spans end at length - 1, so the last character stays unstyled and not
            // clickable; for a 10-character string they cover indices 0 to 8.
            spannableString4.setSpan(new UnderlineSpan(), 0, spannableString4.length() - 1, 0);  //下划线显示
            spannableString4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.background)), 0, spannableString4.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString4.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e("tag....", "terms");
                    openBrowser(2);
                }

                @Override
                public void updateDrawState(TextPaint ds) {

                }
            }, 0, spannableString4.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString1);
            messageView.append(spannableString2);
            messageView.append(spannableString3);
            messageView.append(spannableString4);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans
            // and the links would do nothing.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap only: a second one would post a second start of the main screen.
                v.setOnClickListener(null);
                delayToExit();
            }
        });
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // finishAffinity, available from this level on, closes every activity in the task;
                // on older devices only this one finishes.
                if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }else{
                    finish();
                }
            }
        });
        dialog.show();
    }
    void openBrowser(int value){
        // Only "en" or "zh" in any case add a query; any other value, including the "default"
        // fallback, leaves no logout or lang parameters.
        String language = mSettings.getString("language", "default");
        String query = "";
        if (language.equalsIgnoreCase("en")) {
            query = logoutUrl + langParamEN;
        } else if (language.equalsIgnoreCase("zh")) {
            query = logoutUrl + langParamZH;
        }
        if(value == 1){
            // With language "en" and value 1 the part after the base is
            // "#/privacyapp?logout=1&lang=en-US".
            openExternalWebBrowser("https://www.app-portal.example/" + privacyPolicyLink + query);
        }else {
            openExternalWebBrowser("https://www.app-portal.example/" + termsLink + query);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so once delayToExit has written the flag this screen forwards
        // straight to MainActivity.
        boolean isPolicyAccepted = mSettings.getBoolean("accept_policy", false);
        if (isPolicyAccepted) {
            Log.e("TAG", "PrivacyPolicyActivity ");
            startActivity(new Intent(PrivacyPolicyActivity.this, MainActivity.class));
            finish();
        } else if (dialog == null || !dialog.isShowing()) {
            showDialog();
        }
    }
    private void delayToExit() {
        // The work is posted 100 ms later on this thread's looper; the dialog is dismissed before
        // finish so its window is not left attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // commit writes synchronously, so the flag is stored before MainActivity starts.
                mSettings.edit().putBoolean("accept_policy", true).commit();
                finish();
                startActivity(new Intent(PrivacyPolicyActivity.this, MainActivity.class));
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        // dialog stays null if the flag was already set on the first resume; dismissing a live one
        // here keeps its window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void openExternalWebBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        Log.e("URl", ""+url);
    }
}
