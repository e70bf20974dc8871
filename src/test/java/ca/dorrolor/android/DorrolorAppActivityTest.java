/*
 * Robolectric tests that drive the activity's web view through the clients it installs, calling
 * their callbacks by hand as the WebView would. Each test then checks what the user and error
 * reporting see. startApp gives every test a freshly set-up activity and pulls its WebViewClient
 * and WebChromeClient from the shadow web view. Checks cover the start-up settings, restore after
 * recreation, the loading overlay and link routing. They also cover network, HTTP and SSL errors
 * with their Sentry breadcrumbs and log, media permission for pages, and the script bridge's
 * environment tag.
 */
package ca.dorrolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ca.dorrolor.android.webkit.JsBridge;

import com.medeohealth.eqv.R;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DorrolorAppActivityTest {
    /**
     * Must equal the home URL the app loads from its resources; the start-up and fallback checks
     * compare against it.
     */
    private static final String HOME = "https://app.telecare.example/";

    private ActivityController<DorrolorAppActivity> controller;
    private DorrolorAppActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chromeClient;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(DorrolorAppActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chromeClient = shadowWebView.getWebChromeClient();
    }

    /**
     * Minimal request for the client callbacks: only the URL and main-frame flag vary, and every
     * request is a GET with a gesture and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private View errorPanel() {
        return activity.findViewById(R.id.error_layout);
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    /**
     * Takes the newest breadcrumb on Sentry's context; an empty list throws here rather than
     * failing an assertion.
     */
    private Breadcrumb lastBreadcrumb() {
        List<Breadcrumb> breadcrumbs = Sentry.getContext().getBreadcrumbs();
        return breadcrumbs.get(breadcrumbs.size() - 1);
    }

    @Test
    public void startOpensTheWebApp() {
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals("TelecareAndroidApp/1.0", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(client);
        assertNotNull(shadowWebView.getDownloadListener());
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof JsBridge);
        // The overlay is still up because no page has finished. The console callback returning
        // true shows the chrome client consumes page console output.
        assertTrue(activity.isLoadingVisible());
        assertTrue(chromeClient.onConsoleMessage(
                new ConsoleMessage("hello", HOME, 1, ConsoleMessage.MessageLevel.LOG)));
    }

    @Test
    public void recreatedActivityReopensTheLastPage() {
        String page = HOME + "patient/visits";
        webView.loadUrl(page);
        // recreate() saves state, destroys the activity and builds a new one, so the new web view
        // must load the URL saved in onSaveInstanceState.
        controller.recreate();
        WebView reopened = controller.get().findViewById(R.id.webview);
        assertEquals(page, shadowOf(reopened).getLastLoadedUrl());

        // Saved state without the key falls back to the home URL.
        DorrolorAppActivity fresh = Robolectric.buildActivity(DorrolorAppActivity.class)
                .setup(new Bundle()).get();
        assertEquals(HOME, shadowOf((WebView) fresh.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void overlayEndsWhenThePageIsReady() {
        // Below 100 percent no script is evaluated, so the overlay cannot change yet.
        chromeClient.onProgressChanged(webView, 60);
        assertNull(shadowWebView.getLastEvaluatedJavascriptCallback());

        // At 100 a script probes the page and the callbacks stand in for its result. The quoted
        // value Loading... keeps the overlay up.
        chromeClient.onProgressChanged(webView, 100);
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Loading...\"");
        assertTrue(activity.isLoadingVisible());

        // Any other value hides the overlay. Idling the looper lets the fade-out's end action set
        // it GONE, which isLoadingVisible needs.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Welcome\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isLoadingVisible());

        // Once the page commits visibly, the web view itself is made visible.
        client.onPageCommitVisible(webView, HOME);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void onlyAllowedLinksStayInTheWebView() {
        // A main-frame link inside the app's site returns false, so the web view loads it itself
        // and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "patient/issues", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other hosts and even unparsable text go to the system as ACTION_VIEW intents. The web
        // view never loads them, so its last loaded URL stays home.
        for(String url : new String[] {"https://www.telecare.example/", "not a url"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());

        // checkActivities(true) makes Robolectric fail starts that no activity can handle. The
        // launch then fails and a toast reports it, while the method still returns true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://evil.example/", true)));
        assertEquals("Could not launch page in browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorShowsThePanelAndRetriesOnce() {
        String failing = HOME + "patient/visits";
        // Uses the older onReceivedError form that takes a numeric code, a description and the
        // failing URL.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", failing);

        // The description becomes the panel text, the overlay hides, and the breadcrumb stores the
        // code and URL as strings.
        assertEquals(View.VISIBLE, errorPanel().getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", errorText());
        assertFalse(activity.isLoadingVisible());
        Breadcrumb breadcrumb = lastBreadcrumb();
        assertEquals("Page Load Error", breadcrumb.getMessage());
        assertEquals("-2", breadcrumb.getData().get("errorCode"));
        assertEquals(failing, breadcrumb.getData().get("url"));

        // Finishing the failed page loads blank data over it. Finishing that blank data: page must
        // not load blank again, which the unchanged LoadData object proves.
        client.onPageFinished(webView, failing);
        ShadowWebView.LoadData blank = shadowWebView.getLastLoadData();
        assertEquals("", blank.data);
        client.onPageFinished(webView, "data:text/html,");
        assertSame(blank, shadowWebView.getLastLoadData());

        // Retry reloads the failed URL, not the blank page on screen.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(failing, shadowWebView.getLastLoadedUrl());
        assertTrue(activity.isLoadingVisible());
        assertEquals(View.GONE, errorPanel().getVisibility());

        // After a later explicit load, retry no longer goes back to the old failed URL.
        webView.loadUrl(HOME);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void httpErrorsOnlyCountForTheMainFrame() {
        // A subresource failure, here an image, leaves the panel hidden. Only a main-frame failure
        // shows it, with the status code in the text and in the breadcrumb.
        WebResourceResponse response = new WebResourceResponse(
                "text/html", "utf-8", 503, "Service Unavailable", Map.of(), null);
        client.onReceivedHttpError(webView, request(HOME + "logo.png", false), response);
        assertEquals(View.GONE, errorPanel().getVisibility());

        client.onReceivedHttpError(webView, request(HOME, true), response);
        assertEquals(View.VISIBLE, errorPanel().getVisibility());
        assertEquals("HTTP Error 503", errorText());
        assertEquals("503", lastBreadcrumb().getData().get("errorCode"));
    }

    @Test
    public void sslErrorCancelsTheLoadAndReportsIt() {
        // One-element array so the anonymous handler can record the call; cancel is the only
        // method it overrides.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME);

        // The load must be cancelled, never proceeded. The error's toString becomes the panel
        // text, and an entry under the Crashlytics log tag carries the error number and URL.
        client.onReceivedSslError(webView, handler, error);

        assertTrue(cancelled[0]);
        assertEquals(error.toString(), errorText());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage()
                .contains("SSL error 3 on " + HOME));
    }

    @Test
    public void pageMediaRequestsAreGrantedOnlyToAllowedOrigins() {
        // Only the app's own origin is granted the requested resources; another origin and a
        // missing origin are both denied.
        assertEquals("granted", answerMediaRequest("https://app.telecare.example"));
        assertEquals("denied", answerMediaRequest("https://evil.example"));
        assertEquals("denied", answerMediaRequest(null));
    }

    /**
     * Returns granted only if grant receives the very array that was requested, partly for any
     * other array, denied on deny, and null if neither was called.
     */
    private String answerMediaRequest(String origin) {
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] answer = {null};
        chromeClient.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer[0] = granted == resources ? "granted" : "partly"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void pageScriptSetsTheEnvironmentTag() {
        // The method page script calls stores its argument as the environment tag on Sentry's
        // context.
        JsBridge bridge = (JsBridge) shadowWebView.getJavascriptInterface("Android");
        bridge.initializeEnvironment("staging");
        assertEquals("staging", Sentry.getContext().getTags().get("environment"));
    }
}
