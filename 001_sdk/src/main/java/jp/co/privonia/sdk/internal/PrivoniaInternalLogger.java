/*
 * Writes SDK errors and warnings to the Android log under one fixed tag, putting placeholder text
 * in place of a null throwable, message or warning.
 */
package jp.co.privonia.sdk.internal;

import android.util.Log;

public class PrivoniaInternalLogger {

    private static final String TAG = "Privonia-SDK";

    public static void logDebug(String message) {}

    /**
     * A null throwable logs a fixed line with no stack trace. Otherwise the message is logged with
     * the stack trace, or "error" when the message is null.
     */
    public static void logError(Throwable e) {

        if (e == null) {
            Log.e(TAG, "unexpected error");
            return;
        }
        String msg = e.getMessage();
        Log.e(TAG, (msg!= null) ? msg : "error", e);
    }

    public static void logWarning(String message) {
        if (message == null) message = "";
        Log.w(TAG, message);
    }

}
