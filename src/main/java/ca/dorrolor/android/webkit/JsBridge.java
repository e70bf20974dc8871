/*
 * Object exposed to page JavaScript: downloadFile passes a URL to the web view's throttled,
 * domain-checked download path, and initializeEnvironment tags Sentry reports with the given
 * environment name.
 */
package ca.dorrolor.android.webkit;

import android.webkit.JavascriptInterface;

import io.sentry.Sentry;

public class JsBridge {
    private DorrolorWebView webView;

    public JsBridge(DorrolorWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void downloadFile(String url) {
        webView.downloadFile(url);
    }

    @JavascriptInterface
    public void initializeEnvironment(String env) {
        Sentry.getContext().addTag("environment", env);
    }
}
