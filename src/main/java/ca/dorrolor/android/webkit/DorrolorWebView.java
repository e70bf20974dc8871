/*
 * A WebView that, when hosted by DorrolorAppActivity, sets an app-versioned user agent, enables
 * JavaScript and DOM storage, and installs the chrome and page clients. It also handles file
 * downloads through the system DownloadManager. Downloads enter through the download listener
 * after a storage permission check, or through downloadFile after a UrlValidator check. Both paths
 * share a 300 ms guard on lastDownloadMillis and end in startDownload. Each enqueued id waits in
 * downloadIds until the completion broadcast, when a snackbar offers to open the file or explains
 * the failure. The view can also keep a URL to reload later, restore a saved one, or hand one to
 * an external browser.
 */
package ca.dorrolor.android.webkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import ca.dorrolor.android.DorrolorAppActivity;
import ca.dorrolor.android.util.PermissionUtil;
import ca.dorrolor.android.util.UrlValidator;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.medeohealth.eqv.R;

import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("SetJavaScriptEnabled")
public class DorrolorWebView extends WebView {

    /**
     * Stays null in edit mode or when the context is not a DorrolorAppActivity. In that case
     * downloadIds and lastDownloadMillis also stay null.
     */
    private DorrolorAppActivity activity;
    /**
     * Snackbar of the latest download start or rejected download; showDownloadComplete rewrites
     * its text and action instead of creating a new one.
     */
    private Snackbar snackbar;
    /**
     * URL saved by setFailingUrl for loadPendingUrl to load once.
     */
    private String failingUrl;
    /**
     * Epoch milliseconds of the last accepted download attempt, shared by the download listener
     * and downloadFile so both paths are throttled together.
     */
    private Long lastDownloadMillis;

    /**
     * Ids returned by DownloadManager.enqueue whose completion broadcast has not been handled yet;
     * while it is non-empty the completion receiver stays registered.
     */
    private ArrayList<Long> downloadIds;

    public DorrolorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    /**
     * For a content URI this asks the content resolver for DISPLAY_NAME. Otherwise, or when that
     * yields nothing, it takes the text after the last slash of the path, so
     * /storage/Download/report.pdf gives report.pdf. It returns null when neither a name nor a
     * path exists.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if(Objects.equals(uri.getScheme(), "content")) {
            // try-with-resources closes the cursor even when reading the name throws.
            try (
                    Cursor cursor = activity.getContentResolver().query(
                            uri, null, null, null, null
                    )
            ) {
                if(cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    );
                }
            }
        }
        if(result == null) {
            result = uri.getPath();
            if(result != null) {
                int index = result.lastIndexOf('/');
                if(index != -1) {
                    result = result.substring(index + 1);
                }
            }
        }
        return result;
    }

    /**
     * Maps a DownloadManager failure reason to a message. Resume and HTTP failures share one text,
     * and any other code, such as insufficient space, keeps the generic one.
     */
    private void showDownloadError(int errorCode) {
        int bodyId = R.string.download_error_generic;
        switch(errorCode) {
            case DownloadManager.ERROR_CANNOT_RESUME:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                bodyId = R.string.download_error_http;
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                bodyId = R.string.download_error_device_not_found;
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                bodyId = R.string.download_error_file_exists;
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                bodyId = R.string.download_error_file_error;
                break;
        }
        String description = activity.getString(bodyId);
        // A local snackbar is used, so the field that showDownloadComplete reuses is left
        // unchanged.
        Snackbar snackbar = Snackbar.make(
                activity.findViewById(R.id.main_layout), description, 8000
        );
        snackbar.setText(description);
        snackbar.show();
    }

    private void showDownloadStarted(long downloadId) {
        // The receiver is registered on every start. It ignores ids that are not in downloadIds,
        // and is unregistered once none is pending or the view is destroyed.
        downloadIds.add(downloadId);

        activity.registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
        int bodyId = R.string.download_desc;
        // The plural text appears when another download is still pending, e.g. a second start
        // before the first has completed.
        if(downloadIds.size() > 1) {
            bodyId = R.string.download_desc_multiple;
        }
        snackbar = Snackbar.make(
                activity.findViewById(R.id.main_layout),
                bodyId,
                8000
        );
        snackbar.setAction(R.string.status, v -> {
            Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        });
        snackbar.show();
    }

    private void configure(Context context) {
        if(isInEditMode())
            return;

        if(context instanceof DorrolorAppActivity) {
            activity = (DorrolorAppActivity) context;
            // activity must be assigned before this call, since getUserAgent keeps the default
            // agent while activity is null.
            String userAgent = getUserAgent();
            WebSettings settings = getSettings();
            // The whole default agent is replaced, so pages see only
            // TelecareAndroidApp/<versionName>.
            settings.setUserAgentString(userAgent);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            Log.d("Telecare", "User Agent: " + settings.getUserAgentString());

            setWebChromeClient(new DorrolorChromeClient(activity));

            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are enabled for this view through the process-wide
            // CookieManager.
            cookieManager.setAcceptThirdPartyCookies(this, true);

            setWebViewClient(new DorrolorWebViewClient(this, activity));
            setDownloadListener(downloadListener);
            downloadIds = new ArrayList<>();
            // Starting from 0 lets the first download pass the 300 ms guard.
            lastDownloadMillis = 0L;
        }
    }

    /**
     * Handles ACTION_DOWNLOAD_COMPLETE broadcasts for ids in downloadIds. It drops the id and
     * unregisters itself once none remain, then reads the download's row to show either the
     * open-file snackbar or an error. Statuses other than successful or failed show nothing.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a broadcast without an id, which is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(downloadId == -1) {
                return;
            }
            if(!downloadIds.contains(downloadId)) {
                return;
            }
            // downloadId is a long, so this resolves to remove(Object) with a boxed Long and
            // removes by value; remove(int) cannot take a long argument.
            downloadIds.remove(downloadId);
            // Unregistering happens before the row is read, so an id counts as handled even if the
            // later lookup fails.
            if(downloadIds.isEmpty()) {
                activity.unregisterReceiver(this);
            }

            DownloadManager manager = (DownloadManager) activity.getSystemService(
                    Context.DOWNLOAD_SERVICE
            );
            if(manager == null) {
                Crashlytics.log("DownloadManager was null");
                Snackbar.make(
                        activity.findViewById(R.id.main_layout),
                        R.string.system_error,
                        8000
                ).show();
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = manager.query(query);
            // A download no longer known to the manager has no row; the cursor is closed and
            // nothing is shown.
            if(!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);

            switch(status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    showDownloadComplete(context, manager, downloadId);
                    break;
                case DownloadManager.STATUS_FAILED: {
                    int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(reasonIndex);
                    showDownloadError(reason);
                    break;
                }
            }
            cursor.close();
        }
    };

    /**
     * Turns the stored snackbar into an Open prompt naming the file; Open views the URI with
     * whatever app handles its MIME type. When no app can, a second snackbar says so and links to
     * a details dialog.
     */
    private void showDownloadComplete(Context context, DownloadManager manager, long downloadId) {
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        String name = getFileName(uri);

        // A URI without a path gives nothing to open, so no snackbar is shown.
        if(uri.getPath() == null)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
        // Grants the viewing app read access to the download's URI for this intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String message = String.format(context.getString(R.string.download_complete), name);
        snackbar.setText(message);
        snackbar.setAction(R.string.open, v -> {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException err) {
                String noAppMessage = String.format(context.getString(R.string.download_no_default_app), name);
                Snackbar noAppSnackbar = Snackbar.make(
                        activity.findViewById(R.id.main_layout),
                        noAppMessage,
                        8000
                );
                noAppSnackbar.setText(noAppMessage);
                noAppSnackbar.setAction(R.string.info, view -> {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.no_default_app_title)
                            .setMessage(R.string.no_default_app_details)
                            .setPositiveButton(R.string.okay, (d, i) -> {
                                d.dismiss();
                            })
                            .show();
                });
                noAppSnackbar.show();
            }
        });
        snackbar.show();
    }

    /**
     * Returns TelecareAndroidApp/<versionName>, e.g. TelecareAndroidApp/2.4 for version 2.4, or
     * TelecareAndroidApp/0.0 when the package info cannot be read; without an activity the
     * WebView's current agent is kept.
     */
    private String getUserAgent() {
        if(activity == null) {
            return getSettings().getUserAgentString();
        }
        String version;
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException err) {
            Log.e("Telecare", err.getMessage());
            version = "0.0";
        }
        return String.format("TelecareAndroidApp/%s", version);
    }

    /**
     * Loads the URL stored by setFailingUrl and clears it, so a second call does nothing until
     * another URL is set.
     */
    public void loadPendingUrl() {
        if(this.failingUrl != null) {
            loadUrl(this.failingUrl);
            this.failingUrl = null;
        }
    }

    /**
     * Handles downloads the WebView starts itself. After the throttle it downloads at once when
     * write storage is granted. Otherwise it requests that permission and re-enters this listener
     * with the same arguments on grant, while a denial shows a snackbar whose Retry re-enters it
     * too.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Ignore repeated download requests within 300 ms
            if(System.currentTimeMillis() - lastDownloadMillis < 300)
                return;

            lastDownloadMillis = System.currentTimeMillis();
            if(!PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtil.requestPermissions(
                        activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, map -> {
                            if(map.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED
                            ) {
                                // Re-entry passes through the 300 ms guard again before
                                // startDownload is reached.
                                onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                            } else {
                                Snackbar snackbar = Snackbar.make(
                                        activity.findViewById(R.id.main_layout),
                                        R.string.download_permission_denied,
                                        8000
                                );
                                snackbar.setAction(R.string.retry, v -> {
                                    onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                                });
                                snackbar.show();
                            }
                        }
                );
            } else {
                startDownload(url);
            }
        }
    };

    /**
     * Enqueues url with DownloadManager, copying the WebView's cookies for it into the request so
     * the download is made with the page's session, then records the returned id through
     * showDownloadStarted.
     */
    private void startDownload(String url) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url)
        );
        String cookie = CookieManager.getInstance().getCookie(url);
        request.setDescription(activity.getString(R.string.download_desc));
        request.addRequestHeader("cookie", cookie);
        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();

        DownloadManager manager = (DownloadManager) activity.getSystemService(
                Context.DOWNLOAD_SERVICE
        );
        // Without the download service the user gets a Retry action that runs this method again
        // with the same URL.
        if(manager == null) {
            Crashlytics.log("DownloadManager was null");
            Snackbar snackbar = Snackbar.make(
                    activity.findViewById(R.id.main_layout),
                    R.string.download_error,
                    8000
            );
            snackbar.setAction(R.string.retry, v -> {
                startDownload(url);
            });
            snackbar.show();
            return;
        }
        long id = manager.enqueue(request);
        showDownloadStarted(id);
    }

    /**
     * Builds an engine tag from the installed Chrome package as Chrome/<versionName>, falling back
     * to the WebView package as Android Browser/<versionName> and then to UnknownEngine/0.0.
     */
    private String getWebviewVersion() {
        String engine;
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.android.chrome", 0);
            engine = "Chrome/" + info.versionName;
        } catch (PackageManager.NameNotFoundException err) {
            try {
                PackageInfo info = pm.getPackageInfo("com.google.android.webview", 0);
                engine = "Android Browser/" + info.versionName;
            } catch (PackageManager.NameNotFoundException err2) {
                engine = "UnknownEngine/0.0";
            }
        }
        return engine;
    }

    /**
     * Entry point for page-requested downloads via JsBridge, throttled together with the download
     * listener.
     */
    void downloadFile(String url) {
        // With lastDownloadMillis at 1000 and the clock at 1200 the difference 200 is under 300,
        // so the call returns; at 1300 it goes ahead.
        if(System.currentTimeMillis() - lastDownloadMillis < 300)
            return;

        lastDownloadMillis = System.currentTimeMillis();
        // Only URLs accepted by UrlValidator are downloaded; others get a snackbar whose Info
        // action explains the refusal.
        if(UrlValidator.isAllowedUrl(url)) {
            startDownload(url);
        } else {
            Snackbar snackbar = Snackbar.make(
                    activity.findViewById(R.id.main_layout),
                    R.string.illegal_download_url,
                    8000
            );
            snackbar.setAction(R.string.info, v -> {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.illegal_download_info_title)
                        .setMessage(R.string.illegal_download_info_desc)
                        .setPositiveButton(R.string.okay, (dialog, i) -> {
                            dialog.dismiss();
                        })
                        .show();
            });
            // This rejection snackbar becomes the one a later completion message would rewrite.
            this.snackbar = snackbar;
            this.snackbar.show();
        }
    }

    /**
     * Unregisters the completion receiver only while downloads are pending, because the receiver
     * removes itself when the list empties and unregistering it twice throws
     * IllegalArgumentException.
     */
    @Override
    public void destroy() {
        if(activity != null && !downloadIds.isEmpty()) {
            activity.unregisterReceiver(downloadCompleteReceiver);
        }
        super.destroy();
    }

    public void setFailingUrl(String url) {
        this.failingUrl = url;
    }

    /**
     * Prefers the URL stored under savedUrl in the given state, so a recreated activity can return
     * to a saved page; with no state or no saved URL it loads url.
     */
    public void loadUrlOrRestore(String url, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            String restorableUrl = savedInstanceState.getString("savedUrl");
            if(restorableUrl != null) {
                loadUrl(restorableUrl);
                return;
            }
        }
        loadUrl(url);
    }

    /**
     * Hands url to whatever app handles ACTION_VIEW for it, showing a short toast when no app can;
     * does nothing without an activity.
     */
    void openInBrowser(String url) {
        if(activity == null)
            return;

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch(ActivityNotFoundException err) {
            Toast.makeText(
                    activity, "Could not launch page in browser", Toast.LENGTH_SHORT
            ).show();
        }
    }
}
