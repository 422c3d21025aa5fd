/*
 * Reads values that other SDK code needs: the registration ID kept in app-private
 * SharedPreferences, and a fixed SDK version string.
 */
package jp.co.privonia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivoniaInternalValues {
    private static final String PREFERENCE_NAME = "jp.co.privonia.sdk.messaging";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    public static String getStoredRegistrationId(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Returns an empty string, not null, when no ID has been stored yet.
        return sp.getString(KEY_REGISTRATION_ID, "");
    }

    public static String getSdkVersion() {
        return "MA_1.0.8";
    }

}
