/*
 * Steers an in-app WebView's navigation, camera and microphone gate, and error display, reporting
 * each outcome to the hosting activity. Each visited-history update runs the permission gate,
 * which backs away from matching pages and goes forward again once both permissions are granted.
 * The generic, HTTP main-frame and SSL error callbacks set a shared pageErrored flag and record
 * the failing URL. onPageFinished then replaces the page with a blank document, and
 * shouldInterceptRequest clears the flag when the current page is requested again. URL overrides
 * send any address the validator rejects to the outside browser.
 */
package ca.dorrolor.android.webkit;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.sentry.Sentry;
import io.sentry.context.Context;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

import ca.dorrolor.android.DorrolorAppActivity;
import ca.dorrolor.android.util.PermissionUtil;
import ca.dorrolor.android.util.UrlValidator;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

class DorrolorWebViewClient extends WebViewClient {
    private DorrolorWebView webView;
    private DorrolorAppActivity activity;
    /**
     * Set by all three error callbacks and cleared only from shouldInterceptRequest;
     * onPageFinished reads it to decide whether to blank the view.
     */
    private boolean pageErrored = false;

    DorrolorWebViewClient(DorrolorWebView webView, DorrolorAppActivity activity) {
        super();
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Returns true when the current URL is one of the matched screens and camera or microphone is
     * missing, after starting a permission request; the caller then goes back. A breadcrumb with
     * both permission states is recorded on every call, whether or not the page is blocked.
     */
    private boolean blockWithoutPermissions(WebView view) {
        String url = view.getUrl();
        // String.matches needs the whole URL to match, so ".../appointments/" or
        // ".../patient/issues/new" match but ".../appointments/5" does not.
        boolean matches = url.matches("(?:.*appointments?/?|.*patient/issues/(?:new|_\\S*)/?|.*settings/(?:audio-video-test|user_media)/?)");
        boolean cameraPermission = PermissionUtil.checkPermission(activity, Manifest.permission.CAMERA);
        boolean micPermission = PermissionUtil.checkPermission(activity, Manifest.permission.RECORD_AUDIO);
        String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        final Map<String, String> errorMap = new HashMap<>();
        errorMap.put("cameraPermission", String.valueOf(cameraPermission));
        errorMap.put("micPermission", String.valueOf(micPermission));
        errorMap.put("url", url);

        Context sentryContext = Sentry.getContext();
        BreadcrumbBuilder builder = new BreadcrumbBuilder();
        builder.setMessage("WebView blocking for permissions");
        builder.setCategory("permissions");
        builder.setLevel(Breadcrumb.Level.ERROR);
        builder.setData(errorMap);
        sentryContext.recordBreadcrumb(builder.build());

        // With both permissions already granted nothing is requested and navigation goes through.
        if (matches && (!cameraPermission || !micPermission)) {
            PermissionUtil.requestPermissions(
                activity,
                permissions,
                permissionGrants -> {
                    // Both granted: the page was left by goBack in doUpdateVisitedHistory, so
                    // going forward returns to it.
                    if (permissionGrants.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && permissionGrants.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (view.canGoForward()) {
                            view.goForward();
                        }
                    } else if (PermissionUtil.hasAllPermissions(activity, permissions)) {
                        PermissionUtil.showRationale(activity);
                    }
                }
            );

            return true;
        }

        return false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // Go back when the page is blocked for missing permissions
        if (blockWithoutPermissions(view)) {
            view.goBack();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // WebView only calls this on API 23 and up; it tells the activity the new page is about to
        // be drawn, before onPageFinished.
        activity.onPageVisible(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Writes cookies to persistent storage after each load so they outlast the process.
        CookieManager.getInstance().flush();

        // pageErrored stays set until the current page is requested again, and until then every
        // finish but the blank page's own blanks the view.
        if (pageErrored && !url.equals("data:text/html,")) {
            // The activity is told this load failed, while the failed content is swapped for an
            // empty document.
            view.loadData("", "", null);
            activity.onPageLoaded(true);
        } else if (url.equals("data:text/html,")) {
            return;
        } else {
            activity.onPageLoaded(false);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the flag and failing URL are set here; onPageLoaded(true) is left to
        // onPageFinished.
        pageErrored = true;
        webView.setFailingUrl(failingUrl);
        activity.setLoadingVisible(false, false);
        activity.showError(description);

        final Map<String, String> errorMap = new HashMap<>();
        errorMap.put("errorCode", String.valueOf(errorCode));
        errorMap.put("description", description);
        errorMap.put("url", failingUrl);

        Context sentryContext = Sentry.getContext();
        BreadcrumbBuilder builder = new BreadcrumbBuilder();
        builder.setMessage("Page Load Error");
        builder.setCategory("navigation");
        builder.setLevel(Breadcrumb.Level.ERROR);
        builder.setData(errorMap);
        sentryContext.recordBreadcrumb(builder.build());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Failures of subresources such as images or scripts are ignored; only the top-level
        // document counts as a page error.
        if (request.isForMainFrame()) {
            pageErrored = true;
            webView.setFailingUrl(view.getUrl());
            activity.setLoadingVisible(false, false);
            activity.showError("HTTP Error " + errorResponse.getStatusCode());
            // Unlike onReceivedError, the activity is told at once that the load failed.
            activity.onPageLoaded(true);

            final Map<String, String> errorMap = new HashMap<>();
            errorMap.put("errorCode", String.valueOf(errorResponse.getStatusCode()));
            errorMap.put("url", view.getUrl());

            Context sentryContext = Sentry.getContext();
            BreadcrumbBuilder builder = new BreadcrumbBuilder();
            builder.setMessage("Page Load Error");
            builder.setCategory("navigation");
            builder.setLevel(Breadcrumb.Level.ERROR);
            builder.setData(errorMap);
            sentryContext.recordBreadcrumb(builder.build());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling refuses the certificate and stops the load instead of proceeding over the
        // failed connection.
        handler.cancel();
        pageErrored = true;
        webView.setFailingUrl(error.getUrl());
        activity.setLoadingVisible(false, false);
        activity.showError(error.toString());

        // SSL errors go to Crashlytics as a logged exception carrying the primary error code and
        // URL, not to Sentry as a breadcrumb.
        Crashlytics.logException(new RuntimeException(
            "SSL error " + error.getPrimaryError() + " on " + error.getUrl()));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Clear the error state when the current page itself is requested again
        activity.runOnUiThread(() -> {
            if (view.getUrl().equals(request.getUrl().toString())) {
                pageErrored = false;
            }
        });

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Returning true stops the WebView from loading the URL, which opens externally instead;
        // false lets the WebView load it in place.
        if (!UrlValidator.isAllowedUrl(url)) {
            Log.e("Dorrolor", "Illegal request, opening in native browser…");
            webView.openInBrowser(url);

            return true;
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!UrlValidator.isAllowedUrl(url)) {
            Log.e("Dorrolor", "Illegal request, opening in native browser…");
            webView.openInBrowser(url);

            return true;
        }

        return false;
    }
}
