/*
 * Holds the app and OS version strings and the advertising ID used in outgoing requests, plus the
 * last advertising ID stored in its own preferences file. The advertising ID is fetched on a new
 * background thread at construction and again on each getAdvertisingInfo call. The field is
 * written from those threads and read by callers, so a read returns whatever the latest finished
 * fetch produced, or null before any has finished.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdTrackingId {
    private Context context;
    /**
     * volatile so a value written by a fetch thread is seen by the calling thread.
     */
    private volatile AdvertisingIdClient.Info advertisingInfo;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String appVersionName;

    AdTrackingId(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging.atid", Context.MODE_PRIVATE);
        this.editor = prefs.edit();

        loadAppInfo(this.context);
    }

    private void loadAppInfo(Context context) {
        final Context appContext = context.getApplicationContext();

        try {
            // A null versionName becomes the string "null" through String.valueOf; any lookup
            // failure leaves the empty string.
            appVersionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable e) {
            appVersionName = "";
        }

        // 広告IDを別スレッドで取得する
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext());
                    // A null result keeps the earlier value instead of clearing it.
                    if (info != null) {
                        advertisingInfo = info;
                    }
                } catch (Exception e) {
                    ErrorHandler.report(e);
                }
            }
        });
        thread.start();
    }

    String getAppVersionName() {
        return appVersionName;
    }

    String getOsVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    AdvertisingIdClient.Info getAdvertisingInfo() {
        // 広告IDを別スレッドで再取得し、その完了を待たずに取得済みの値を返す
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null) {
                        advertisingInfo = info;
                    }
                } catch (Exception e) {
                    ErrorHandler.report(e);
                }
            }
        });
        thread.start();

        // Returns the cached value, not the one the thread just started fetching, so the first
        // call after construction can return null.
        return advertisingInfo;
    }

    String getPreviousAtid() {
        // Empty string when no ID has been saved; needsRegistration compares this with the current
        // ID.
        return prefs.getString("prev_atid", "");
    }

    void savePreviousAtid() {
        // Reads the cached advertising info, so a fetch must have finished before this is called.
        editor.putString("prev_atid", advertisingInfo.getId());
        editor.apply();
    }
}
