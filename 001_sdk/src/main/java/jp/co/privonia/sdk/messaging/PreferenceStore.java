/*
 * Wraps a private SharedPreferences file that holds registration state: the push token, whether it
 * reached the server, the viewer ID and the schedule ID. Getters return an empty string or false
 * when a key was never written.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceStore {
    private SharedPreferences prefs;
    /**
     * One editor is reused for every write. Each setter calls apply, which updates memory at once
     * and writes to disk in the background.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStore(final Context context) {
        this.prefs = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public String getRegistrationId() {
        return prefs.getString("registrationId", "");
    }

    public void setRegistrationId(final String value) {
        editor.putString("registrationId", value);
        editor.apply();
    }

    void setRegistrationIdSent(final boolean sent) {
        editor.putBoolean("registrationIdSent", sent);
        editor.apply();
    }

    boolean isRegistrationIdSent() {
        return prefs.getBoolean("registrationIdSent", false);
    }

    void setScheduleId(final String value) {
        editor.putString("scheduleId", value);
        editor.apply();
    }

    String getViewerId() {
        return prefs.getString("viewerId", "");
    }

    void setViewerId(final String value) {
        editor.putString("viewerId", value);
        editor.apply();
    }

    /**
     * Defaults to false when the key was never written.
     */
    boolean isUnityFirstBoot() {
        return prefs.getBoolean("isUnityFirstBoot", false);
    }

}
