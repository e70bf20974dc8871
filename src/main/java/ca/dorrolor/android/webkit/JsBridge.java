package ca.dorrolor.android.webkit;

import android.webkit.JavascriptInterface;

import c.b.b_2;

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
        b_2.a().a("environment", env);
    }
}
