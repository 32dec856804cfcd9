/*
 * Shows the page named by the intent's "url" extra in a WebView whose storage and cookies are
 * wiped first, and when the user is logged in it sends the app language to the server before
 * loading. Page start, page finish, link and progress callbacks all pass the current URL to
 * processUrl. That method reacts to markers in the URL: it closes the screen, returns to the main
 * screen, downloads a PDF in the background or opens an external browser. The pdfCheck and
 * stopCheck fields are shared across these callbacks so that a URL reported several times triggers
 * a download or browser launch once. After each page loads, injected script removes menu entries
 * that depend on whether a "type" extra was given.
 */
package com.drarovo.ice;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drarovo.ice.network.RequestHelper;
import com.drarovo.ice.network.models.get_account_details_model.GetAccountDetailsResult;
import com.drarovo.ice.utils.DialogHelper;
import com.drarovo.ice.utils.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class WebActivity extends BaseActivity {
    /**
     * Item id for the home icon; onCreateOptionsMenu adds it and onOptionsItemSelected matches it.
     */
    private static final int HOME_BUTTON_ID = 345;
    SharedPreferences mSettings;
    /**
     * Shown by PdfDownloader while a download runs and dismissed when it ends.
     */
    ProgressDialog progress;
    @Bind(R.id.webView)
    WebView mWebView;
    @Bind(R.id.progress_bar)
    View mProgressBar;
    DownloadManager dManager;
    String lastUrl = "";
    /**
     * Set true when a page finishes without a "type" extra, and false whenever a link is
     * intercepted.
     */
    boolean mFlag = false;
    /**
     * 1 while a PdfDownloader runs and 0 otherwise. processUrl starts a download only at 0,
     * because the same pdfcard URL reaches it from several callbacks.
     */
    int pdfCheck = 0;
    /**
     * True while the external browser may be opened for a register URL. processUrl clears it after
     * opening, and delayTimer sets it back five seconds later.
     */
    boolean stopCheck = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        ButterKnife.bind(this);
        String url = getIntent().getStringExtra("url");
        String type = getIntent().getStringExtra("type");
        final SharedPreferences prefs = getSharedPreferences("mySettings", MODE_PRIVATE);
        // A one-element array so the anonymous WebViewClient can change it. It counts language
        // reloads so that at most one happens per activity.
        final int[] check = {0};
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setSavePassword(false);
        mWebView.setBackgroundResource(R.color.background);
        // Wipes WebView storage and cookies and installs a fresh java.net cookie handler, so each
        // opening starts without data from earlier sessions.
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeExpiredCookie();
        java.net.CookieManager.setDefault(new java.net.CookieManager());
        // Stays visible until onProgressChanged reports 100 or delayTimer hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Running here lets URL markers act before the page renders.
                processUrl(url);
            }

            public void onPageFinished(WebView view, String url) {
                // querySelectorAll returns a static list, so the indexes refer to the original
                // entries even after removals. With a type and a synced panic button, entries 0, 2
                // and 3 go; with a type only, entries 2 and 3; with no type, entries 5 and 4.
                if (type != null) {
                    if (prefs.getBoolean("isPanicButtonSynced", false)) {
                        mWebView.loadUrl("javascript:function remove(){var menu = document.querySelector('#menu-mobile>ul'); var list = document.querySelectorAll('#menu-mobile>ul>li'); menu.removeChild(list[0]); menu.removeChild(list[2]); menu.removeChild(list[3]); } remove();");
                    } else {
                        mWebView.loadUrl("javascript:function remove(){var menu = document.querySelector('#menu-mobile>ul'); var list = document.querySelectorAll('#menu-mobile>ul>li'); menu.removeChild(list[2]); menu.removeChild(list[3]); } remove();");
                    }

                } else {
                    mWebView.loadUrl("javascript:function remove(){var menu = document.querySelector('#menu-mobile>ul'); var list = document.querySelectorAll('#menu-mobile>ul>li'); menu.removeChild(list[5]); menu.removeChild(list[4]); } remove();");
                    mFlag = true;
                }

                processUrl(url);
                // Push the app language into the web page once, then reload it
                if (check[0] == 0) {
                    // Runs only when logged in and the stored "language" differs from
                    // "web_language". For example, "ZH" against "EN" stores "ZH", writes zh-CN to
                    // the page and reloads. Any value other than EN or ZH stores nothing and uses
                    // en-US.
                    if (prefs.getBoolean("isLoggedIn", false)){
                        if (!prefs.getString("language", "").equals(prefs.getString("web_language", ""))) {
                            String language = prefs.getString("language", "");
                            String webLanguage = "en-US";
                            SharedPreferences.Editor editor = prefs.edit();
                            if (language.equals("EN")) {
                                editor.putString("web_language", "EN");
                                webLanguage = "en-US";
                            } else if (language.equals("ZH")) {
                                editor.putString("web_language", "ZH");
                                webLanguage = "zh-CN";
                            }
                            editor.apply();
                            // The escaped quotes make localStorage hold a JSON string, e.g.
                            // "zh-CN" with its quotes.
                            view.loadUrl("javascript:localStorage.setItem('preferredLanguage','\"" + webLanguage + "\"');");
                            // The url here is the finished page's URL, not the extra. The reload
                            // lets the page read the new language, and the counter stops the
                            // reload's own onPageFinished from repeating this step.
                            view.loadUrl(url);
                            check[0]++;
                        }
                    }
                }

                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This overload closes the screen on any reported error and shows its description.
                finish();
                Toast.makeText(WebActivity.this, description, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also reports failed subresources, not only the main page; only a
                // failed main page closes the screen the same way.
                if (request.isForMainFrame()) {
                    finish();
                    Toast.makeText(WebActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL, and false lets it load.
                // processUrl has already started any PDF download or browser launch, so pdfcard
                // and external URLs are only blocked here.
                mFlag = false;
                processUrl(url);
                if (url.equals("https://www.webapp.example/index.html#/")) {
                    startActivity(new Intent(WebActivity.this, MainActivity.class));
                    return true;
                } else if (url.indexOf("pdfcard=1") != -1) {
                    return true;
                } else if (url.indexOf("external=1") != -1) {
                    return true;
                } else if (url.contains("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        });

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reads the view's current URL, which can be null before the first load;
                // processUrl ignores null.
                String pageUrl = mWebView.getUrl();
                processUrl(pageUrl);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // set Language
        SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
        // When logged in, the page loads after the language call gets any HTTP response, error
        // codes included. If the call fails outright, a dialog appears and cancelling it closes
        // the screen.
        if (settings.getBoolean("isLoggedIn", false)) {
            RequestHelper.setLanguage(
                    settings.getString("token", ""),
                    settings.getString("ice_id", ""),
                    settings.getString("language", "EN")
            ).enqueue(new retrofit2.Callback<GetAccountDetailsResult>() {
                @Override
                public void onResponse(Call<GetAccountDetailsResult> call, Response<GetAccountDetailsResult> response) {
                    mWebView.loadUrl(url);
                }

                @Override
                public void onFailure(Call<GetAccountDetailsResult> call, Throwable t) {
                    DialogHelper.showInternetErrorDialog(WebActivity.this, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
                }
            });
        } else {
            mWebView.loadUrl(url);
        }
    }


    /**
     * Posts to the calling thread's looper. After five seconds it allows the next register launch
     * and hides the progress bar shown by processUrl.
     */
    private void delayTimer() {
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                stopCheck = true;
                mProgressBar.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(run, 5 * 1000);
    }

    /**
     * Checks run in order. A back=1 URL closes the screen and skips every later check, while the
     * home URLs close and open the main screen but still reach the later checks.
     */
    void processUrl(String url) {
        if (url == null)
            return;

        if (url.indexOf("back=1") != -1) {
            finish();
            return;
        }
        if (url.equals("https://www.webapp.example/index.html#/") || url.equals("https://www.webapp.example/#/")) {
            finish();
            startActivity(new Intent(WebActivity.this, MainActivity.class).putExtra("nav_close", true));
        }
        if (url.indexOf("pdfcard=1") != -1 && pdfCheck == 0) {
            pdfCheck = 1;
            new PdfDownloader(url).execute();
        }
        if (url.indexOf("external=1") != -1) {
            // For register URLs the browser opens only while stopCheck is set. The WebView then
            // stops and steps back so it stays on the previous page, with the progress bar shown
            // until delayTimer hides it.
            if (url.contains("register?external=1")) {
                mProgressBar.setVisibility(View.VISIBLE);
                if (stopCheck) {
                    openExternalWebBrowser(url);
                    stopCheck = false;
                }
                mWebView.stopLoading();
                mWebView.goBack();
                delayTimer();

            } else {
                // Other external URLs open the browser each time processUrl sees them.
                openExternalWebBrowser(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // An icon with an empty title, always shown in the action bar.
        menu.add(0, HOME_BUTTON_ID, 0, "")
                .setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow returns RESULT_OK to the caller.
            case android.R.id.home:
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

    /**
     * Downloads url into an Ice-PDF folder on external storage on a background thread, then opens
     * the file in a PDF viewer.
     */
    private class PdfDownloader extends AsyncTask<String, Void, String> {

        String url;
        String fileName;

        PdfDownloader(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            //-display pdf progress dialog
            try {
                // A failure to show the dialog is only logged; the dismiss in onPostExecute is
                // guarded the same way.
                progress = ProgressDialog.show(WebActivity.this, "Download", "Please wait...", true);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File folder = new File(extStorageDirectory, "Ice-PDF");
                // The result is ignored, so an existing folder is fine.
                folder.mkdir();

                // getYear counts years since 1900 and getMonth starts at 0. The trailing
                // millisecond count gives different names to downloads made at different moments.
                fileName = "ice-" + (new Date().getYear()) + (new Date().getMonth()) + (new Date().getDate()) + (new Date().getTime()) + ".pdf";
                File pdfFile = new File(folder, fileName);


                try {
                    // A failure here is only logged, and the download is still attempted.
                    pdfFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // download the file start here-
                Downloader.downloadFile("" + url, pdfFile);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception yields null, which onPostExecute treats as a failed download.
                return null;
            }

            return fileName;
        }

        @Override
        protected void onPostExecute(String fileName) {
            // Reset first so the next pdfcard URL can start a new download.
            pdfCheck = 0;
            try {
                progress.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Rebuilds the path from the same folder and name that doInBackground used.
            File pdfFile = new File(Environment.getExternalStorageDirectory() + "/Ice-PDF/" + fileName);
            // -Start opening Pdf--
            PackageManager packageManager = WebActivity.this.getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            testIntent.setType("application/pdf");
            // A failed download, or no app that views PDFs, shows the generic error instead.
            if (fileName == null || packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                Toast.makeText(WebActivity.this, R.string.error_message, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(pdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }


    private void openExternalWebBrowser(String url) {
        // ACTION_VIEW lets the system pick an app that handles the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
