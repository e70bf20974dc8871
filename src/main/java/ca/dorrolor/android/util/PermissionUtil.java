/*
 * Runs Android runtime permission requests from an activity and delivers each outcome to a
 * callback keyed by a rising request code. A request stores its callback in pendingCallbacks and
 * then does one of two things. It either asks the system, whose answer the activity must pass back
 * through handlePermissionResult, or, when a checked permission carries a stored denial flag, it
 * answers the callback at once with current grant states and shows a dialog leading to the app's
 * settings page. The flags are booleans named after each permission in the package-named shared
 * preferences: handlePermissionResult sets them and checkPermission clears them once a permission
 * is granted.
 */
package ca.dorrolor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.medeohealth.eqv.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil {
    /**
     * Receives each requested permission name mapped to PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED, in the order the names were requested.
     */
    public interface PermissionCallback {
        void onResult(Map<String, Integer> perms);
    }

    /**
     * Next request code to hand out. Each request takes the current value and then increments it,
     * so codes start at 1000 and are not reused while this static state lives.
     */
    private static int requestCode = 1000;
    /**
     * Callbacks waiting for an answer, keyed by request code. An entry is removed before its
     * callback is called, so each registered callback fires at most once.
     */
    private static Map<Integer, PermissionCallback> pendingCallbacks = new LinkedHashMap<>();

    /**
     * Builds the readable list of permission group labels used in the settings dialog message,
     * looking up each permission's group through the package manager.
     */
    private static String describePermissions(Activity activity, String[] permissions) {
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        List<String> groups = new ArrayList<>();
        for(String permission : permissions) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(
                        info.group, 0
                );
                groups.add(groupInfo.loadLabel(pm).toString());
            } catch(PackageManager.NameNotFoundException err) {
                Log.e("PermissionUtil", "Unable to find permission", err);
            }
        }
        // Joins group labels as "A", "A and B" or "A, B and C". Permissions whose info cannot be
        // found are logged and left out, and with none found the result is empty.
        if(groups.size() == 1) {
            return groups.get(0);
        }
        if(groups.size() <= 2) {
            return TextUtils.join(" and ", groups);
        }
        String last = groups.remove(groups.size() - 1);
        return TextUtils.join(", ", groups) + " and " + last;
    }

    /**
     * Shows a non-cancelable dialog whose message is the av_rationale template filled with the app
     * name; OK only closes it and nothing is requested.
     */
    public static void showRationale(final Activity activity) {
        String template = activity.getString(R.string.av_rationale);
        String description = String.format(template, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permissions_required)
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(R.string.okay, (dialog, i) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Must be forwarded from the activity's permission-result handler with the system's arrays; it
     * records denial flags first, then answers the callback stored under requestCode.
     */
    public static void handlePermissionResult(
            Activity activity, int requestCode, String[] permissions, int[] grantResults
    ) {
        Map<String, Integer> grantMap = new LinkedHashMap<>();
        for(int i = 0; i < permissions.length; i++) {
            // Flag permissions that were denied without a rationale, so later requests go to the settings dialog
            if(
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) &&
                    ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_DENIED
            ) {
                activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(permissions[i], true)
                    .apply();
            }
            // grantResults is read at the same index as permissions, so both arrays are expected
            // to have the same length.
            grantMap.put(permissions[i], grantResults[i]);
        }
        // An empty result, which the system delivers when a request is interrupted, leaves the
        // callback pending instead of calling it with an empty map.
        if(pendingCallbacks.containsKey(requestCode) && grantMap.size() > 0) {
            PermissionCallback callback = pendingCallbacks.remove(requestCode);
            callback.onResult(grantMap);
        }
    }

    private static void requestPermissionsInternal(
            Activity activity, String[] permissions, int requestCode
    ) {
        // This is true when no permission carries a denial flag, and then the system is asked.
        // Otherwise the callback is answered immediately with current states before the settings
        // dialog appears.
        if(hasAllPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            PermissionCallback callback = pendingCallbacks.remove(requestCode);
            callback.onResult(getPermissionResults(activity, permissions));
            showSettingsDialog(activity, permissions, requestCode);
        }
    }

    public static void requestPermissions(
            Activity activity, String[] permissions, PermissionCallback callback
    ) {
        pendingCallbacks.put(requestCode, callback);
        // The post-increment passes the code just stored with the callback and moves the counter
        // on for the next request.
        requestPermissionsInternal(activity, permissions, requestCode++);
    }

    /**
     * Only the required permissions decide whether the system is asked, so a flag on an additional
     * permission does not send the user to settings. In both branches the callback's map covers
     * the combined list, required names first.
     */
    public static void requestPermissionsWithExtras(
            Activity activity, String[] required, String[] additional, PermissionCallback callback
    ) {
        pendingCallbacks.put(requestCode, callback);
        String[] combined = new String[required.length + additional.length];
        System.arraycopy(required, 0, combined, 0, required.length);
        System.arraycopy(additional, 0, combined, required.length, additional.length);

        if(hasAllPermissions(activity, required)) {
            ActivityCompat.requestPermissions(activity, combined, requestCode++);
        } else {
            pendingCallbacks.remove(requestCode);
            callback.onResult(getPermissionResults(activity, combined));
            // The settings dialog names only the required permissions. Its code is the one whose
            // callback was just removed, so its Cancel button finds nothing pending.
            showSettingsDialog(activity, required, requestCode++);
        }
    }

    /**
     * A grant also clears the permission's stored denial flag, so a permission later enabled in
     * settings stops routing requests to the settings dialog.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
        if(hasPermission) {
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(permission, false)
                    .apply();
        }
        return hasPermission;
    }

    /**
     * Returns false when any permission still carries a denial flag after checkPermission has
     * cleared the flags of granted ones. A permission that is denied but not flagged does not make
     * it false, and an empty array gives true.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        boolean hasAll = true;
        for(String permission : permissions) {
            PermissionUtil.checkPermission(context, permission);
            if(
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getBoolean(permission, false)
            ) {
                hasAll = false;
            }
        }

        return hasAll;
    }

    /**
     * Reads the current state of each permission without touching the stored flags; used when the
     * callback is answered without a system request.
     */
    private static Map<String, Integer> getPermissionResults(Context context, String[] permissions) {
        Map<String, Integer> grantMap = new LinkedHashMap<>();
        for(String permission : permissions) {
            grantMap.put(permission, ContextCompat.checkSelfPermission(context, permission));
        }
        return grantMap;
    }

    /**
     * Continue opens this app's details page in system settings and leaves any pending callback in
     * place. Cancel answers a callback still registered under requestCode with current grant
     * states, then closes the dialog.
     */
    private static void showSettingsDialog(
            final Activity activity, final String[] permissions, final int requestCode
    ) {
        // open_settings_message is formatted with the app name first and the joined group labels
        // second.
        String template = activity.getString(R.string.open_settings_message);
        String description = String.format(
                template, activity.getString(R.string.app_name), describePermissions(activity, permissions)
        );
        new AlertDialog.Builder(activity)
            .setTitle(R.string.permissions_required)
            .setMessage(description)
            .setCancelable(false)
            .setPositiveButton(R.string.cont, (dialog, i) -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            })
            .setNegativeButton(R.string.cancel, (dialog, i) -> {
                if(pendingCallbacks.containsKey(requestCode)) {
                    Map<String, Integer> grantMap = new LinkedHashMap<>();
                    for(String permission: permissions) {
                        grantMap.put(permission, ContextCompat.checkSelfPermission(activity, permission));
                    }
                    PermissionCallback callback = pendingCallbacks.remove(requestCode);
                    callback.onResult(grantMap);
                }
                dialog.cancel();
            })
                .show();
    }
}
