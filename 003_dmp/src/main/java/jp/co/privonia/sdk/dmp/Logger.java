/*
 * Writes errors and warnings to the Android log under one tag, with fixed text in place of a null
 * message.
 */
package jp.co.privonia.sdk.dmp;

import android.util.Log;

class Logger {
    public static void logError(Throwable e) {
        if (e == null) {
        	Log.e("PrivoniaDMP", "unexpected error");
        	return;
        }

        String message = e.getMessage();
        // The throwable is passed along, so its stack trace is logged too.
        Log.e("PrivoniaDMP", message != null ? message : "error", e);
    }

    public static void logWarning(String message) {
        Log.w("PrivoniaDMP", message != null ? message : "");
    }
}
