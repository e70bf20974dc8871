/*
 * Hosts the web app in one WebView and connects it to the platform. onCreate wires the layout
 * views, installs the script bridge and starts the first load under the loading overlay. The
 * public show and hide methods then let the web view's clients drive the overlay and the error
 * panel. Permission results go straight to PermissionUtil, which holds whatever is waiting on
 * them. A file chooser request parks the page's callback in a field until onActivityResult answers
 * it once and clears it.
 */
package ca.dorrolor.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import ca.dorrolor.android.util.PermissionUtil;
import ca.dorrolor.android.webkit.DorrolorWebView;
import ca.dorrolor.android.webkit.JsBridge;

import com.medeohealth.eqv.R;

/**
 * The launcher activity: holds the DorrolorWebView under a loading overlay and an error panel,
 * and hands permission and file chooser results on to the code that waits for them.
 */
public class DorrolorAppActivity extends Activity {
    /**
     * Ties onActivityResult back to showFileChooser; results carrying any other request code are
     * ignored.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;

    private DorrolorWebView webView;
    private View loading;
    private View errorLayout;
    private TextView errorText;
    /**
     * Callback of the open picker, or null when none is open. Calling showFileChooser again before
     * a result replaces it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        loading = findViewById(R.id.loading);
        errorLayout = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_text);
        // Retry hides the panel, shows the overlay without a fade and reloads the URL the web view
        // kept as pending. The activity tests show this is the page that failed.
        findViewById(R.id.retry_button).setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            setLoadingVisible(true, false);
            webView.loadPendingUrl();
        });

        // Registered before the first load, so the page's scripts find the Android object from
        // their first run.
        webView.addJavascriptInterface(new JsBridge(webView), "Android");
        setLoadingVisible(true, false);
        // With no saved state or no saved URL, the home URL from resources loads. After
        // recreation, the page stored under savedUrl reopens instead.
        webView.loadUrlOrRestore(getString(R.string.home_url), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back through loadUrlOrRestore when the activity is recreated.
        outState.putString("savedUrl", webView.getUrl());
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code goes to PermissionUtil, which matches it to its own pending requests;
        // this activity keeps no permission state.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    public boolean isLoadingVisible() {
        return loading.getVisibility() == View.VISIBLE;
    }

    /**
     * With animate, the overlay fades in or out; otherwise it shows or hides at once.
     */
    public void setLoadingVisible(boolean visible, boolean animate) {
        // Cancelling first stops an older fade from finishing later, such as a fade-out's end
        // action hiding an overlay that was just shown again.
        loading.animate().cancel();
        if(!animate) {
            // Alpha is reset because an interrupted fade may have left the view partly
            // transparent.
            loading.setAlpha(1f);
            loading.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if(visible) {
            // Starting at 0 makes the fade-in run the full range from 0 to 1.
            loading.setAlpha(0f);
            loading.setVisibility(View.VISIBLE);
            loading.animate().alpha(1f);
        } else {
            // The view stays VISIBLE, so isLoadingVisible stays true, until the fade-out ends and
            // its end action runs.
            loading.animate().alpha(0f).withEndAction(() -> loading.setVisibility(View.GONE));
        }
    }

    public void showError(String description) {
        errorText.setText(description);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void onPageLoaded(boolean errored) {
        // Can show the panel without setting new text, so it then shows whatever showError set
        // last.
        errorLayout.setVisibility(errored ? View.VISIBLE : View.GONE);
    }

    public void onPageVisible(String url) {
        webView.setVisibility(View.VISIBLE);
    }

    public void showFileChooser(ValueCallback<Uri[]> callback) {
        fileChooserCallback = callback;
        // GET_CONTENT with the openable category offers content that can be opened as a stream, of
        // any type, with multiple selection allowed.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, or results arriving after the callback was already used, are
        // dropped.
        if(requestCode != FILE_CHOOSER_REQUEST || fileChooserCallback == null)
            return;

        // Stays null on cancel or an empty result; null tells the page nothing was picked.
        Uri[] uris = null;
        if(resultCode == RESULT_OK && data != null) {
            // Several picks arrive as ClipData, while a single pick may only set getData, so
            // ClipData is checked first. Two picks give a two-element array in pick order.
            ClipData clipData = data.getClipData();
            if(clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for(int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            } else if(data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        fileChooserCallback.onReceiveValue(uris);
        // Cleared so that a repeated result can't reach the page a second time.
        fileChooserCallback = null;
    }
}
