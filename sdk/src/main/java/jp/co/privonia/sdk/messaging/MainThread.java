package jp.co.privonia.sdk.messaging;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, as view work and callbacks to the app need.
 */
class MainThread {
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
