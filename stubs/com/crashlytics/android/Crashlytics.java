// Stand-in for Crashlytics, which no registry here serves: it only writes what it is given to
// Android's log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Unlike Crashlytics, which records the throwable as a non-fatal report for upload, this stub
     * keeps and sends nothing.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
