/*
 * Robolectric tests for file downloads started by links in the web view or by the page's script
 * bridge. They run against a download manager shadow that can answer status queries. The tests
 * check what is enqueued, the request's cookie and description, and the snackbars and their
 * actions. They also check the storage-permission path, the completion receiver that reports each
 * finished download by name or by failure reason, and the blocking of disallowed URLs. Repeated
 * downloads are debounced by real time, so the tests sleep through waitABit between downloads.
 */
package ca.dorrolor.android;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import ca.dorrolor.android.webkit.JsBridge;

import com.medeohealth.eqv.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.DeviceDownloadManager.class)
public class DownloadsTest {
    private static final String FILE_URL = "https://app.telecare.example/files/report.pdf";

    /**
     * The device's download manager: Robolectric's records requests; this one also reports each
     * download's status, failure reason and type as a test sets them.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Rows keyed by download id, each holding status, reason and media type in the column
         * order set in query. The map is static, so startApp clears it before every test.
         */
        static final Map<Long, Object[]> rows = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Reads the query's ids by reflection and answers only the first one; an id with no
            // row gives an empty cursor.
            long[] ids = ReflectionHelpers.getField(query, "mIds");
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Arrays.asList(
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_MEDIA_TYPE));
            Object[] row = rows.get(ids[0]);
            cursor.setResults(row == null ? new Object[0][] : new Object[][] {row});
            return cursor;
        }
    }

    private ActivityController<DorrolorAppActivity> controller;
    private DorrolorAppActivity activity;
    private WebView webView;
    private DownloadListener listener;
    private DownloadManager manager;

    @Before
    public void startApp() {
        // Clearing the rows and Robolectric's recorded requests makes download ids start again at
        // 0 in every test.
        DeviceDownloadManager.rows.clear();
        ShadowDownloadManager.reset();
        controller = Robolectric.buildActivity(DorrolorAppActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        listener = shadowOf(webView).getDownloadListener();
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowDownloadManager downloads() {
        return Shadow.extract(manager);
    }

    private void startFromLink(String url) {
        // Mimics the web view's listener call with URL, user agent, content disposition, MIME type
        // and a length of 100.
        listener.onDownloadStart(url, "TelecareAndroidApp/1.0", "attachment", "application/pdf", 100);
    }

    /** Lets time pass: the debounce reads the wall clock, snackbars the main looper's. */
    private void waitABit() throws InterruptedException {
        // The sleep is real time because looper idling doesn't move the wall clock; the idle then
        // runs queued snackbar work.
        Thread.sleep(310);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String snackbarText() throws InterruptedException {
        // Waits first so the snackbar is shown before its text view is looked up.
        waitABit();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    private void clickSnackbarAction() {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Receivers registered on the application for the download-complete action; an empty list
     * means none is registered.
     */
    private List<BroadcastReceiver> completionReceivers() {
        Intent completion = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        return shadowOf(activity.getApplication()).getReceiversForIntent(completion);
    }

    /** As on a device, a receiver that the activity registered is handed the activity. */
    private void broadcastCompletion(long id) {
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Copying into a set delivers once to each receiver and keeps the loop intact if a
        // receiver unregisters itself during onReceive.
        for(BroadcastReceiver receiver : new HashSet<>(completionReceivers())) {
            receiver.onReceive(activity, intent);
        }
    }

    @Test
    public void linkDownloadIsEnqueuedWithThePageCookie() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie(FILE_URL, "session=abc");

        startFromLink(FILE_URL);
        // The identical second start falls inside the debounce window and is dropped, so only one
        // request is recorded.
        startFromLink(FILE_URL);

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        assertEquals(Uri.parse(FILE_URL), shadowRequest.getUri());
        // The page's cookie for the URL is copied into a lowercase cookie header, so the download
        // carries the page's session.
        assertTrue(shadowRequest.getRequestHeaders().contains(new Pair<>("cookie", "session=abc")));
        assertEquals("Downloading file…", ReflectionHelpers.getField(request, "mDescription"));
        assertEquals("Downloading file…", snackbarText());

        // The snackbar action opens the system's list of downloads.
        clickSnackbarAction();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        waitABit();
        // Once the wait has passed, the same file can be enqueued again, and the new snackbar
        // reads in the plural.
        startFromLink(FILE_URL + "?copy=2");
        assertEquals(2, downloads().getRequestCount());
        assertEquals("Downloading files…", snackbarText());
    }

    @Test
    public void refusedStoragePermissionOffersRetry() throws Exception {
        // A first refusal: the system may ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Without storage permission a link starts a prompt instead of a download. A refusal that
        // allows a rationale gives a snackbar and enqueues nothing.
        startFromLink(FILE_URL);
        PermissionsTest.answerPrompt(activity, PERMISSION_DENIED);
        assertEquals("Storage permission is needed to download files.", snackbarText());
        assertEquals(0, downloads().getRequestCount());

        // The snackbar's retry action prompts again, and granting there enqueues the original
        // download.
        clickSnackbarAction();
        waitABit(); // the user answers the prompt
        PermissionsTest.answerPrompt(activity, PERMISSION_GRANTED);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void finishedDownloadShowsItsNameOrItsFailure() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        startFromLink(FILE_URL);
        // Status, reason and type the completion receiver reads for id 0, the first id after
        // reset.
        DeviceDownloadManager.rows.put(0L, new Object[] {DownloadManager.STATUS_SUCCESSFUL, 0, "application/pdf"});
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"report.pdf"}});
        // The display name comes from querying the downloaded file's URI through the content
        // resolver.
        shadowOf(activity.getContentResolver()).setCursor(manager.getUriForDownloadedFile(0), name);

        broadcastCompletion(0);
        assertEquals("report.pdf downloaded", snackbarText());
        // The action opens the file with ACTION_VIEW, typed with the media type from the status
        // row.
        clickSnackbarAction();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // Each pair is a failure reason and its expected message. Insufficient space has no
        // message of its own and falls back to the generic text.
        int[][] reasons = {
                {DownloadManager.ERROR_HTTP_DATA_ERROR, R.string.download_error_http},
                {DownloadManager.ERROR_DEVICE_NOT_FOUND, R.string.download_error_device_not_found},
                {DownloadManager.ERROR_FILE_ALREADY_EXISTS, R.string.download_error_file_exists},
                {DownloadManager.ERROR_FILE_ERROR, R.string.download_error_file_error},
                {DownloadManager.ERROR_INSUFFICIENT_SPACE, R.string.download_error_generic},
        };
        for(int[] reason : reasons) {
            // Each round waits out the debounce so the same URL is enqueued again and gets the
            // next id.
            waitABit();
            startFromLink(FILE_URL);
            long id = downloads().getRequestCount() - 1; // ids count from 0 after reset()
            DeviceDownloadManager.rows.put(id, new Object[] {DownloadManager.STATUS_FAILED, reason[0], null});
            broadcastCompletion(id);
            assertEquals(activity.getString(reason[1]), snackbarText());
        }

        // With none running the receiver is gone. While one runs, ids that this app did not
        // enqueue, or already heard of, change nothing, and closing the app unregisters it.
        assertTrue(completionReceivers().isEmpty());
        // A new download registers the receiver again. The unknown id 99 and the already reported
        // id 0 both leave the snackbar showing the download description.
        waitABit();
        startFromLink(FILE_URL);
        broadcastCompletion(99);
        broadcastCompletion(0);
        assertEquals(activity.getString(R.string.download_desc), snackbarText());
        // Destroying the activity unregisters the receiver even while a download is still pending.
        controller.pause().stop().destroy();
        assertTrue(completionReceivers().isEmpty());
    }

    @Test
    public void pageScriptDownloadsOnlyAllowedUrls() throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        // A URL the bridge allows is enqueued straight from script.
        bridge.downloadFile(FILE_URL);
        assertEquals(1, downloads().getRequestCount());

        // A foreign host and an empty string are refused with the same snackbar, and the request
        // count stays at one.
        for(String url : new String[] {"https://evil.example/malware.apk", ""}) {
            waitABit();
            bridge.downloadFile(url);
            assertEquals(1, downloads().getRequestCount());
            assertEquals("This file cannot be downloaded.", snackbarText());
        }
        // The snackbar action explains the block in a dialog.
        clickSnackbarAction();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download blocked", shadowOf(dialog).getTitle().toString());
    }
}
