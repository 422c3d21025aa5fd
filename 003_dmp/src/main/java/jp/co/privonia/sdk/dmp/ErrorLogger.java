/*
 * Writes a throwable to the Android error log, using "error" when it has no message.
 */
package jp.co.privonia.sdk.dmp;

import android.util.Log;

class ErrorLogger {
    public static void logError(Throwable th) {
      String message = th.getMessage();
      if (message == null) {
        message = "error";
      }
      Log.e("PrivoniaDMP", message, th);
    }
}
