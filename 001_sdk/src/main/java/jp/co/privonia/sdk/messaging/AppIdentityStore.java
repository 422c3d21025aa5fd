/*
 * Collects device identity data for tracking: the app's version name, the OS version, the
 * advertising ID info, and a previously saved ID kept in this store's own private preferences. The
 * advertising info is looked up on a new background thread at construction and again on each
 * fetch. Each lookup writes a volatile field, so readers on other threads see the newest value.
 * Until the first lookup finishes, readers get null.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AppIdentityStore {

    private static final String PREFERENCE_NAME = "jp.co.privonia.sdk.messaging.atid";

    private volatile AdvertisingIdClient.Info advertisingInfo;
    private String versionName;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Context context;

    AppIdentityStore(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        loadVersionAndAdvertisingId(context);
    }

    private void loadVersionAndAdvertisingId(Context context) {
        final Context appContext = context.getApplicationContext();

        try {
            // String.valueOf turns a null versionName into the text "null"; any failed lookup
            // leaves an empty string instead.
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable e) {
            versionName = "";
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info =
                            AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext());
                    // The field is replaced only by a non-null result, so a failed or empty lookup
                    // keeps the earlier value.
                    if (info != null) {
                        advertisingInfo = info;
                    }
                } catch (Exception e) {
                    AppInfo.logError(e);
                }
            }
        }).start();

    }

    String getVersionName() {
        return versionName;
    }

    String getOsVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    // Refreshes the advertising info in the background and returns the last known value
    AdvertisingIdClient.Info fetchAdvertisingInfo() {
        // Each call starts a new thread and does not wait for it. The value returned comes from an
        // earlier lookup, so the first calls may return null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null) {
                        advertisingInfo = info;
                    }
                } catch (Exception e) {
                    AppInfo.logError(e);
                }
            }
        }).start();

        return advertisingInfo;
    }

    String getPreviousAtid() {
        return prefs.getString("prev_atid", "");
    }

    void savePreviousAtid() {
        // Stores the current advertising ID under prev_atid. apply() writes asynchronously, and
        // getPreviousAtid reads the value back, or "" if it was never saved.
        prefsEditor.putString("prev_atid", advertisingInfo.getId());
        prefsEditor.apply();
    }

}
