/*
 * Robolectric tests for runtime permissions as PermissionUtil and the web view's clients use them.
 * They cover pages that need the camera and microphone, the file chooser's storage and camera
 * prompt, rationale dialogs, the settings dialog after a permanent refusal, and the request
 * bookkeeping itself. startApp seeds the web view's history with the home page and registers
 * camera and microphone under labelled permission groups, whose labels the settings dialog names.
 * answerPrompt stands in for the system's prompt, and visit stands in for the web view navigating.
 */
package ca.dorrolor.android;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.dorrolor.android.util.PermissionUtil;

import com.medeohealth.eqv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String HOME = "https://app.telecare.example/";
    private static final String VIDEO_TEST = HOME + "settings/audio-video-test";

    private DorrolorAppActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(DorrolorAppActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        // Gives the web view a home entry to step back to when a guarded page is refused.
        shadowWebView.pushEntryToHistory(HOME);
        // The device knows the platform permissions and their groups.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Each pair is a permission and its group label. The group names become group.Camera and
        // group.Microphone, and the labels appear joined in the settings dialog.
        String[][] groups = {{CAMERA, "Camera"}, {RECORD_AUDIO, "Microphone"}};
        for(String[] group : groups) {
            PermissionGroupInfo groupInfo = new PermissionGroupInfo();
            groupInfo.name = "group." + group[1];
            groupInfo.nonLocalizedLabel = group[1];
            packageManager.addPermissionGroupInfo(groupInfo);
            PermissionInfo info = new PermissionInfo();
            info.name = group[0];
            info.group = groupInfo.name;
            packageManager.addPermissionInfo(info);
        }
    }

    /** The system's answer to the last permission prompt, each permission as given. */
    static void answerPrompt(Activity activity, int... results) {
        // Answers only the most recent request. Results are matched to requestedPermissions by
        // index, so there must be no more results than requested permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for(int i = 0; i < results.length; i++) {
            // Granted entries are also granted on the application so later permission checks
            // agree; denied ones are left unchanged.
            if(results[i] == PERMISSION_GRANTED)
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
        }
        // Delivered through the activity, which hands the result to PermissionUtil as it would for
        // the system.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void visit(String url) {
        // History is pushed first so getUrl reports the page, then the client is told of the visit
        // as the WebView would tell it.
        shadowWebView.pushEntryToHistory(url);
        shadowWebView.getWebViewClient().doUpdateVisitedHistory(webView, url, false);
    }

    /**
     * Sets whether the system would show a rationale for both media permissions; false after a
     * refusal makes the refusal permanent.
     */
    private void setRationale(boolean shown) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, shown);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, shown);
    }

    @Test
    public void cameraPageStepsBackUntilBothPermissionsAreGranted() {
        // The appointments page is guarded too: without the permissions the web view steps back to
        // the home entry.
        visit(HOME + "patient/appointments");
        assertEquals(HOME, webView.getUrl());
        // The video test page steps back the same way and prompts for camera and microphone
        // together, in that order.
        visit(VIDEO_TEST);

        assertEquals(HOME, webView.getUrl());
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting both returns the web view to the page that was refused.
        answerPrompt(activity, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(VIDEO_TEST, webView.getUrl());
    }

    @Test
    public void otherPagesAreNotBlocked() {
        // Ordinary pages, and even an empty URL, stay put and never prompt.
        for(String url : new String[] {HOME + "patient/visits", HOME + "patient/issues", ""}) {
            visit(url);
            assertEquals(url, webView.getUrl());
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusalShowsTheRationale() {
        // With a rationale allowed, granting only the camera still counts as a refusal: the page
        // is left and a dialog explains why the camera is needed.
        setRationale(true);
        visit(HOME + "patient/issues/new");
        answerPrompt(activity, PERMISSION_GRANTED, PERMISSION_DENIED);

        assertEquals(HOME, webView.getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Telecare needs your camera"));
    }

    @Test
    public void permanentRefusalLeadsToTheSettingsDialog() {
        setRationale(false);
        visit(VIDEO_TEST);
        // With no rationale, the first refusal shows no dialog.
        answerPrompt(activity, PERMISSION_DENIED, PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second visit must not prompt again, as the unchanged request object shows. It shows
        // the settings dialog naming both group labels instead.
        ShadowActivity.PermissionsRequest firstPrompt = shadowOf(activity).getLastRequestedPermission();
        visit(VIDEO_TEST);
        assertSame(firstPrompt, shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Telecare needs access to your Camera and Microphone. Turn it on in this app's settings.",
                shadowOf(dialog).getMessage().toString());

        // The positive button opens this app's details screen in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void fileInputOpensThePickerAfterTheReadPermission() {
        WebChromeClient chromeClient = shadowWebView.getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;

        // Returning true takes over the chooser. The first step is a prompt for read storage,
        // write storage and camera.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, null));
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Read storage alone is enough for the picker to open; the other two may be refused.
        answerPrompt(activity, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/file/7");
        // A single pick arrives in getData and reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        Uri other = Uri.parse("content://media/external/file/8");
        Intent multiple = new Intent();
        // Two picks arrive as ClipData and reach the page in pick order.
        multiple.setClipData(ClipData.newRawUri("", picked));
        multiple.getClipData().addItem(new ClipData.Item(other));
        chromeClient.onShowFileChooser(webView, callback, null);
        answerPrompt(activity, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[] {picked, other}, received.get(1));

        chromeClient.onShowFileChooser(webView, callback, null);
        answerPrompt(activity, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker still answers the callback, with null, as the third entry.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(3, received.size());
        assertNull(received.get(2));
    }

    @Test
    public void refusedReadPermissionHandsThePageNull() {
        List<Uri[]> received = new ArrayList<>();
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, received::add, null);
        // Refusing read storage answers the page with null at once and starts no picker, even
        // though the other two were granted.
        answerPrompt(activity, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED);

        assertEquals(1, received.size());
        assertNull(received.get(0));
        assertNotEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Refused with no rationale: the settings dialog shows, though storage has no group here.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, received::add, null);
        // This time the page is answered with null straight away.
        assertNull(received.get(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void denialFlagIsSetWithoutRationaleAndClearedByAGrant() {
        String[] camera = {CAMERA};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // When a rationale is still possible, the refusal sets no flag and hasAllPermissions
        // reports true. Without one, it reports false until the permission is granted.
        PermissionUtil.handlePermissionResult(activity, 1, camera, new int[] {PERMISSION_DENIED});
        assertTrue(PermissionUtil.hasAllPermissions(activity, camera));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        PermissionUtil.handlePermissionResult(activity, 1, camera, new int[] {PERMISSION_DENIED});
        assertFalse(PermissionUtil.hasAllPermissions(activity, camera));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionUtil.hasAllPermissions(activity, camera));
    }

    @Test
    public void callbackRunsOnceAndWaitsThroughAnInterruptedResult() {
        List<Map<String, Integer>> results = new ArrayList<>();
        // The callback receives a map from each permission to its result.
        PermissionUtil.requestPermissions(activity, new String[] {CAMERA}, results::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // An empty result, as when the prompt is interrupted, leaves the request pending and the
        // callback uncalled.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(0, results.size());

        // The first real answer runs the callback; repeating it for the same request code finds
        // nothing pending, so the count stays at one.
        answerPrompt(activity, PERMISSION_GRANTED);
        answerPrompt(activity, PERMISSION_GRANTED);
        assertEquals(1, results.size());
        assertEquals(Integer.valueOf(PERMISSION_GRANTED), results.get(0).get(CAMERA));
    }

    @Test
    public void settingsDialogCancelDoesNotReportTwice() {
        setRationale(false);
        // Marks the camera as permanently refused. requestPermissions then answers at once with
        // DENIED and shows the settings dialog instead of prompting.
        PermissionUtil.handlePermissionResult(activity, 1, new String[] {CAMERA}, new int[] {PERMISSION_DENIED});
        List<Map<String, Integer>> results = new ArrayList<>();
        PermissionUtil.requestPermissions(activity, new String[] {CAMERA}, results::add);
        assertEquals(1, results.size());
        assertEquals(Integer.valueOf(PERMISSION_DENIED), results.get(0).get(CAMERA));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Telecare needs access to your Camera. Turn it on in this app's settings.",
                shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog closes it without a second callback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertFalse(dialog.isShowing());
    }
}
