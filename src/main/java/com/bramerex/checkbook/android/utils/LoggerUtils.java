/*
 * Forwards breadcrumb messages and caught exceptions to Firebase Crashlytics; log joins its parts
 * as "message/action: data".
 */
package com.bramerex.checkbook.android.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LoggerUtils {

    public static void log(String message, String action, String data) {
        FirebaseCrashlytics.getInstance().log(message + "/" + action + ": " + data);
    }

    public static void logException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
