/*
 * Writes SDK warnings and errors to the Android log under one fixed tag, while debug messages are
 * dropped without output.
 */
package jp.co.privonia.sdk.internal;

import android.util.Log;

/**
 * SDKの開発用ログクラス
 */
public class PrivoniaInternalLogger {
    private static final String TAG = "Privonia-SDK";

    public static void logDebug(String message) {
        // デバッグログは出力しない
    }

    public static void logWarning(String message) {
        Log.w(TAG, message != null ? message : "");
    }

    /**
     * A null throwable logs a fixed text with no stack trace; a throwable without a message logs
     * the text "error" together with its stack trace.
     */
    public static void logError(Throwable e) {
        if (e == null) {
            Log.e(TAG, "unexpected error");
            return;
        }

        String message = e.getMessage();
        if (message == null) {
            message = "error";
        }
        Log.e(TAG, message, e);
    }
}
