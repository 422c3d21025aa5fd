/*
 * Reads the stored registration ID from the SDK's private shared preferences, giving an empty
 * string when none is stored, and returns the fixed SDK version string.
 */
package jp.co.privonia.sdk.internal;

import android.content.Context;

public class PrivoniaInternalValues {
    private static final String SDK_VERSION = "MA_1.2.1";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE)
                .getString("registrationId", "");
    }

    public static String getSdkVersion() {
        return  SDK_VERSION;
    }

}
