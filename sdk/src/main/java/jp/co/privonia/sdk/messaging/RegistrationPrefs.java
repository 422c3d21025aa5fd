/*
 * Wraps one private SharedPreferences file holding the push token, whether it has been sent, the
 * viewer ID, a schedule ID and a first-boot flag. Setters go through one shared editor and use
 * apply, which writes to disk asynchronously but updates the in-memory values, so getters see them
 * at once.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

class RegistrationPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public RegistrationPrefs(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getRegistrationId() {
        // Empty string when none is stored; callers treat empty as missing.
        return prefs.getString("registrationId", "");
    }

    public void setRegistrationId(String registrationId) {
        editor.putString("registrationId", registrationId);
        editor.apply();
    }

    void setRegistrationSent(boolean isSent) {
        editor.putBoolean("registrationIdSent", isSent);
        editor.apply();
    }

    boolean isRegistrationSent() {
        // Defaults to false, which makes needsRegistration return true.
        return prefs.getBoolean("registrationIdSent", false);
    }

    void setScheduleId(String scheduleId) {
        editor.putString("scheduleId", scheduleId);
        editor.apply();
    }

    String getViewerId() {
        return prefs.getString("viewerId", "");
    }

    void setViewerId(String viewerId) {
        editor.putString("viewerId", viewerId);
        editor.apply();
    }

    boolean isUnityFirstBoot() {
        return prefs.getBoolean("isUnityFirstBoot", false);
    }
}
