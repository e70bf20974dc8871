/*
 * Connects events of the app's WebView to DorrolorAppActivity. It ends the activity's loading
 * state once a page reaches full progress and its status element stops showing loading text. It
 * grants in-page resource requests only to origins that pass UrlValidator, and opens the
 * activity's file chooser after a storage permission request.
 */
package ca.dorrolor.android.webkit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ca.dorrolor.android.DorrolorAppActivity;
import ca.dorrolor.android.util.PermissionUtil;
import ca.dorrolor.android.util.UrlValidator;

class DorrolorChromeClient extends WebChromeClient {
    private DorrolorAppActivity activity;

    DorrolorChromeClient(DorrolorAppActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Returning true marks every console message as handled, so none reaches the default
        // logging.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if(progress != 100) {
            return;
        }

        //Once the page has loaded, end the loading state when the page's
        //status element no longer shows the loading text.
        if(activity.isLoadingVisible()) {
            String script = "(function() { " +
                    "var status = document.getElementsByClassName('qhr-status')[0]; " +
                    "return status ? status.innerText : ''; })()";
            // The script's value arrives JSON-encoded, so a missing status element yields "\"\"",
            // which lacks the loading text and ends the loading state.
            view.evaluateJavascript(script, contents -> {
                if(!contents.contains("Loading...")) {
                    activity.setLoadingVisible(false, true);
                }
            });
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        if(origin != null && UrlValidator.isAllowedUrl(origin.toString())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams
    ) {
        // Returning false without an activity tells the WebView no chooser will be shown.
        if(activity == null)
            return false;

        PermissionUtil.requestPermissionsWithExtras(
                activity,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                },
                map -> {
                    // Only read storage decides; camera and write storage are requested alongside
                    // it but do not block the chooser.
                    if(map.get(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.showFileChooser(callback);
                    } else {
                        // Passing null reports a cancelled selection so the page can open the
                        // chooser again.
                        callback.onReceiveValue(null);
                    }
                }
        );
        // Returning true commits to calling callback later, from one of the two branches above.
        return true;
    }
}
