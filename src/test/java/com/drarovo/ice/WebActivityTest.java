/*
 * Drives WebActivity under Robolectric against a loopback HTTP server that answers any path ending
 * in .pdf with the fixed PDF bytes and every other path with a small HTML page. Each test opens
 * the activity through open with url and type extras, then calls the WebViewClient callbacks
 * itself (onPageFinished, onPageStarted, shouldOverrideUrlLoading, onReceivedError). It then
 * checks the last loaded URL, the preferences, the dialogs, the toasts and the intents the
 * activity starts. Before each test, setUp runs Host.backend and RequestHelper.newInstance and
 * stores ZH as the language in the mySettings preferences.
 */
package com.drarovo.ice;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovo.ice.network.RequestHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: the web screen, its language push and its markers, against pages served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The server returns these bytes for any .pdf path, and the card test compares the saved file
     * with them byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4\n% ICE card\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private Application app;
    private SharedPreferences prefs;
    private HttpServer site;
    private String base;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        app = RuntimeEnvironment.getApplication();
        // RequestHelper is set up with the test application before any test calls
        // RequestHelper.logIn or opens the activity.
        RequestHelper.newInstance(app);
        prefs = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // ZH is the value the first test expects copied into web_language once a page finishes;
        // commit writes it before the activity reads it.
        prefs.edit().putString("language", "ZH").commit();
        // Port 0 lets the system pick a free port, and base is built afterwards from the port
        // actually bound.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            // Only the path is checked, so card.pdf?pdfcard=1 still counts as a PDF because the
            // query is not part of getPath.
            boolean pdf = ex.getRequestURI().getPath().endsWith(".pdf");
            byte[] out = pdf ? PDF : "<html><body>ICE</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html");
            // The exact length is sent, so the body is not chunked; close then ends the exchange.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so each test's port is released before the next
        // setUp binds a new one.
        site.stop(0);
    }

    /**
     * setup takes the activity through create, start and resume; a null type is still put as an
     * extra, which the third menu case relies on.
     */
    private WebActivity open(String url, String type) {
        return Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", url).putExtra("type", type)).setup().get();
    }

    /**
     * The shadow gives access to the client the activity set, the last loaded URL and the goBack
     * count.
     */
    private static ShadowWebView web(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    @Test
    public void loggedInPageGetsTheLanguageAndSavesThePdfCard() throws Exception {
        // The token comes from a login through RequestHelper and is stored with isLoggedIn and an
        // ICE id, as a logged-in user would have them.
        String token = RequestHelper.logIn("anna.lee@example.com", "anna1234", null).execute().body().getToken();
        prefs.edit().putBoolean("isLoggedIn", true).putString("token", token).putString("ice_id", "123456789012").commit();
        String page = base + "index.html#/card";
        WebActivity a = open(page, null);
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView w = web(a);
        // The activity loads the given URL by itself at start, and the test waits for that before
        // driving the client.
        assertTrue(Host.waitFor(() -> page.equals(w.getLastLoadedUrl())));

        // The first finished page gets the language and is reloaded; the reload's finish is not.
        WebViewClient client = w.getWebViewClient();
        // web_language starts empty, so this finish stores ZH, and the last loaded URL stays page,
        // which means a reload and not a script.
        client.onPageFinished(view, page);
        assertEquals("ZH", prefs.getString("web_language", ""));
        assertEquals(page, w.getLastLoadedUrl());
        // With web_language removed, the second finish still loads a javascript: URL instead of
        // reloading, so that choice does not rest on this key.
        prefs.edit().remove("web_language").commit();
        client.onPageFinished(view, page);
        assertTrue(w.getLastLoadedUrl().startsWith("javascript:"));

        // A tapped card link is seen twice (link and page start) but downloads once.
        Intent pdf = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        // Registers an activity for ACTION_VIEW with the PDF type so that a viewer resolves;
        // without it the download ends in the error toast checked below.
        ResolveInfo pdfViewer = new ResolveInfo();
        pdfViewer.activityInfo = new ActivityInfo();
        pdfViewer.activityInfo.packageName = "pdf.viewer";
        pdfViewer.activityInfo.name = "pdf.viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pdf, pdfViewer);
        String card = base + "card.pdf?pdfcard=1";
        // true means the web view does not load the link itself, and the onPageStarted for the
        // same URL must not start a second download, so exactly one dialog is shown.
        assertTrue(client.shouldOverrideUrlLoading(view, card));
        client.onPageStarted(view, card, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The viewer intent appears later than the tap, so the test waits for it.
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The path comes from the viewer intent's data URI; the file must sit in Ice-PDF under
        // external storage and hold exactly the served bytes.
        File saved = new File(viewer.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Ice-PDF"), saved.getParentFile());
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));

        // No app views PDFs: the error shows and nothing is started.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(pdf, "pdf.viewer");
        assertTrue(client.shouldOverrideUrlLoading(view, card));
        assertTrue(Host.waitFor(() -> app.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A tel: link goes to the dialer with ACTION_DIAL and the number unchanged, not into the
        // web view.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+8613800000000"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+8613800000000", dial.getDataString());

        // A back=1 marker in a started URL finishes the activity.
        client.onPageStarted(view, page + "?back=1", null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void markersBackWinsHomeExternalAndLoadError() {
        WebActivity a = open(base + "index.html", null);
        WebView view = a.findViewById(R.id.webView);
        WebViewClient client = web(a).getWebViewClient();
        assertEquals(base + "index.html", web(a).getLastLoadedUrl());
        // All three markers are in one URL and back wins: the activity finishes, and neither the
        // download dialog nor a browser intent appears.
        client.onPageStarted(view, base + "x?back=1&pdfcard=1&external=1", null);
        assertTrue(a.isFinishing());
        // No download (its progress dialog) and no browser.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());

        a = open(base + "index.html", null);
        client = web(a).getWebViewClient();
        view = a.findViewById(R.id.webView);
        // The web app's home address counts as home: the activity finishes and starts MainActivity
        // with nav_close set to true.
        client.onPageStarted(view, "https://www.webapp.example/#/", null);
        assertTrue(a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("nav_close", false));

        // The register link opens the browser once per 5 s and the web view goes back each time.
        a = open(base + "index.html", null);
        client = web(a).getWebViewClient();
        view = a.findViewById(R.id.webView);
        // canGoBack is forced to true so that each goBack the activity makes for an external link
        // is recorded.
        web(a).setCanGoBack(true);
        String register = base + "register?external=1";
        // Two taps in a row start only one browser intent, yet goBack is counted for both of them.
        assertTrue(client.shouldOverrideUrlLoading(view, register));
        assertTrue(client.shouldOverrideUrlLoading(view, register));
        assertEquals(register, shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(2, web(a).getGoBackInvocations());
        // Advancing the main looper by 5 s lets the same link open the browser again, this time
        // through onPageStarted; the other external URL right after it is not held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        client.onPageStarted(view, register, null);
        assertEquals(register, shadowOf(a).getNextStartedActivity().getDataString());
        client.onPageStarted(view, base + "shop?external=1", null);
        assertEquals(base + "shop?external=1", shadowOf(a).getNextStartedActivity().getDataString());

        // A failed image or script leaves the page open; only the page's own error closes it.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? false : null);
        client.onReceivedError(view, image, null);
        assertFalse(a.isFinishing());
        // The four-argument callback is taken as an error of the page: the activity finishes and
        // shows the description as a toast, unchanged.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", base);
        assertTrue(a.isFinishing());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuScriptFollowsTypeAndSync() {
        // Each case holds the type extra, isPanicButtonSynced and the list index the script must
        // remove: card with sync removes list[0], card without sync removes list[2], and no type
        // removes list[5].
        String[][] cases = {{"card", "true", "list[0]"}, {"card", "false", "list[2]"}, {null, "false", "list[5]"}};
        for (String[] c : cases) {
            prefs.edit().putBoolean("isPanicButtonSynced", Boolean.parseBoolean(c[1])).commit();
            WebActivity a = open(base + "index.html", c[0]);
            web(a).getWebViewClient().onPageFinished(a.findViewById(R.id.webView), base + "index.html");
            String script = web(a).getLastLoadedUrl();
            assertTrue(script, script.startsWith("javascript:") && script.contains("removeChild(" + c[2] + ")"));
            // list[0] appears in the script exactly when the panic button is synced, so the
            // unsynced cases never touch it.
            assertEquals(c[1].equals("true"), script.contains("list[0]"));
        }
    }

    @Test
    public void failedLanguageCallShowsTheInternetDialogThatCloses() throws Exception {
        // The logged-in state makes the activity's language call run before any page loads, and
        // after Host.unreachable that call is expected to fail.
        prefs.edit().putBoolean("isLoggedIn", true).putString("token", "t").commit();
        Host.unreachable();
        WebActivity a = open(base + "index.html", null);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet_message), shadowOf(d).getMessage().toString());
        // Nothing was loaded, because the page waits on the language call, and a failed call
        // leaves the web view empty.
        assertNull(web(a).getLastLoadedUrl());
        // Cancelling the dialog and then idling the main looper runs its cancel handling, which
        // must finish the activity.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
