/*
 * Persists the Unity plugin's PrivoniaMessaging settings so they can be rebuilt later.
 * saveConfiguration splits a Configuration into one key per field, and getConfiguration builds
 * fresh objects from those keys, with fixed defaults for keys never written. Local-notification
 * envelopes are stored under one key per notification ID, beside an int counter for intent IDs.
 * The style and flag accessors go through the private get*ByKey helpers, which check contains()
 * first, and the put* helpers, which write through editors created once in the constructor.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/**
 * Wraps two SharedPreferences files. The plugin file holds the configuration, app ID, envelopes
 * and flags. The "jp.co.privonia.sdk.ma" file holds only the first-boot flag. Every setter calls
 * apply() at once, so nothing waits for a later commit.
 */
class Preferences {

    /**
     * One Editor is taken once and reused for every write to the plugin file, and each put is
     * followed by apply(), so edits do not pile up between calls.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private SharedPreferences maPreferences;
    private SharedPreferences.Editor maEditor;

    private class Keys {
        static final String LOCAL_NOTIFICATION_ENVELOP              = "localNotificationEnvelop";
        static final String INTENT_ID_COUNTER                       = "intentIdCounter";
        static final String SUMMARY_FOR_STACKEDNOTIFICATIONS        = "summaryForStackedNotifications";
        static final String NOTIFICATION_POPUP_ENABLED              = "notificationPopupEnabled";
        static final String NOTIFICATION_OPTION                     = "notificationOption";
        static final String NOTIFICATION_TITLE                      = "notificationTitle";
        static final String NOTIFICATION_ICON                       = "notificationIcon";
        static final String NOTIFICATION_ENABLED                    = "notificationEnabled";
        static final String APP_ID                                  = "appId";
        static final String SANDBOX_MODE_ENABLED                    = "sandboxModeEnabled";
        static final String SAVE_CONFIGURATION_VERSION              = "saveConfigurationVersion";
        static final String INITIALIZE_CALLED_IN_PLUGIN             = "InitializeCalledInPlugin";
    }
    private class MaKeys {
        static final String IS_UNITY_FIRST_BOOT             = "isUnityFirstBoot";
    }

    Preferences(Context context) {
        // Both files use MODE_PRIVATE. Each Preferences instance opens the same named files, so
        // one instance can read what another wrote.
        preferences = context.getSharedPreferences("jp.co.privonia.sdk.majin.unityplugin", Context.MODE_PRIVATE);
        editor = preferences.edit();

        maPreferences = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        maEditor = maPreferences.edit();
    }

    /***********************************
     *
     * 設定情報の取り扱い
     *
     ***********************************/
    void saveConfiguration(PrivoniaMessaging.Configuration configuration) {
        // Only the style fields and the two flags are written here; the app ID is saved separately
        // through setAppId. A null string field is skipped by putString, so an older stored value
        // for that field survives.
        PrivoniaMessaging.Configuration.NotificationStyle notificationStyle = configuration.getNotificationStyle();
        setSummaryForStackedNotifications(notificationStyle.getSummaryForStackedNotifications());
        setNotificationPopupEnabled(notificationStyle.isNotificationPopupEnabled());
        setNotificationOption(notificationStyle.getNotificationOption());
        setNotificationTitle(notificationStyle.getNotificationTitle());
        setNotificationIcon(notificationStyle.getNotificationIcon());
        setNotificationEnabled(configuration.isNotificationEnabled());
        setSandboxModeEnabled(configuration.isSandboxModeEnabled());
    }

    PrivoniaMessaging.Configuration getConfiguration() {
        // New objects are built on every call and the callback is left unset, so callers must set
        // it before initializing. When nothing was saved, popup is false, notification and sandbox
        // are true, the option comes from ordinal 0 and strings are empty.
        PrivoniaMessaging.Configuration.NotificationStyle notificationStyle = new PrivoniaMessaging.Configuration.NotificationStyle();
        notificationStyle.setNotificationTitle(getNotificationTitle());
        notificationStyle.setNotificationIcon(getNotificationIcon());
        notificationStyle.setSummaryForStackedNotifications(getSummaryForStackedNotifications());
        notificationStyle.setNotificationPopupEnabled(getNotificationPopupEnabled());
        notificationStyle.setNotificationOption(getNotificationOption());

        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration();
        configuration.setSandboxModeEnabled(getSandboxModeEnabled());
        configuration.setNotificationEnabled(getNotificationEnabled());
        configuration.setNotificationStyle(notificationStyle);

        return configuration;
    }

    /***********************************
     *
     * ローカルプッシュ通知のエンベロープ情報の取り扱い
     *
     ***********************************/
    void setLocalNotificationEnvelop(String envelop, String notificationId) {
        // The key is the prefix plus the ID, so notificationId "42" gives
        // "localNotificationEnvelop_42". Java string concatenation turns a null ID into the suffix
        // "null".
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + "_" + notificationId;
        editor.putString(key, envelop);
        editor.apply();
    }

    String getLocalNotificationEnvelop(String notificationId) {
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + "_" + notificationId;
        // A missing envelope comes back as "" rather than null.
        if (!preferences.contains(key)){
            return "";
        }
        return preferences.getString(key, "");
    }

    void removeNotificationEnvelop(String notificationId) {
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + "_" + notificationId;
        // Nothing is written when the key is absent, so removing an unknown ID does nothing.
        if (!preferences.contains(key)){
            return;
        }
        editor.remove(key);
        editor.apply();
    }

    /***********************************
     *
     * インテント番号の取り扱い
     *
     ***********************************/
    void setIntentIdCounter(int id) {
        // Only the given value is stored; no incrementing happens here.
        editor.putInt(Keys.INTENT_ID_COUNTER, id);
        editor.apply();
    }

    int getIntentIdCounter() {
        String key = Keys.INTENT_ID_COUNTER;
        // Returns 0 until the counter has been set once.
        if (!preferences.contains(key)){
            return 0;
        }
        return preferences.getInt(key, 0);
    }

    /***********************************
     *
     * NotificationStyle
     *
     ***********************************/
    void setSummaryForStackedNotifications(String value) {
        putString(Keys.SUMMARY_FOR_STACKEDNOTIFICATIONS, value);
    }

    String getSummaryForStackedNotifications() {
        return getStringByKey(Keys.SUMMARY_FOR_STACKEDNOTIFICATIONS, "");
    }

    void setNotificationPopupEnabled(boolean value) {
        putBoolean(Keys.NOTIFICATION_POPUP_ENABLED, value);
    }

    boolean getNotificationPopupEnabled() {
        return getBooleanByKey(Keys.NOTIFICATION_POPUP_ENABLED, false);
    }

    void setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption value) {
        // The enum's ordinal is stored, so reordering the NotificationOption constants changes
        // what earlier stored numbers mean.
        putInt(Keys.NOTIFICATION_OPTION, value.ordinal());
    }

    PrivoniaMessaging.Configuration.NotificationOption getNotificationOption() {
        // A missing key yields 0, which is passed to fromInteger like any stored ordinal.
        int notificationOptionNum = getIntByKey(Keys.NOTIFICATION_OPTION, 0);
        return PrivoniaMessaging.Configuration.NotificationOption.fromInteger(notificationOptionNum);
    }

    void setNotificationTitle(String value) {
        putString(Keys.NOTIFICATION_TITLE, value);
    }

    String getNotificationTitle() {
        return getStringByKey(Keys.NOTIFICATION_TITLE, "");
    }

    void setNotificationIcon(String value) {
        putString(Keys.NOTIFICATION_ICON, value);
    }

    String getNotificationIcon() {
        return getStringByKey(Keys.NOTIFICATION_ICON, "");
    }

    void setNotificationEnabled(boolean value) {
        putBoolean(Keys.NOTIFICATION_ENABLED, value);
    }

    boolean getNotificationEnabled() {
        // Defaults to true when unset, unlike the popup flag, which defaults to false.
        return getBooleanByKey(Keys.NOTIFICATION_ENABLED, true);
    }

    void setAppId(String value) {
        putString(Keys.APP_ID, value);
    }

    String getAppId() {
        return getStringByKey(Keys.APP_ID, "");
    }

    void setSandboxModeEnabled(boolean value) {
        putBoolean(Keys.SANDBOX_MODE_ENABLED, value);
    }

    boolean getSandboxModeEnabled() {
        // Also true when unset, so a Configuration rebuilt before any save has sandbox mode on.
        return getBooleanByKey(Keys.SANDBOX_MODE_ENABLED, true);
    }

    void setSaveConfigurationVersion(String version) {
        putString(Keys.SAVE_CONFIGURATION_VERSION, version);
    }

    String getSaveConfigurationVersion() {
        return getStringByKey(Keys.SAVE_CONFIGURATION_VERSION, "");
    }


    /*
    * プラグイン側でInitializeが呼ばれたのかの確認／設定
    */
    boolean didInitializeCalledInPlugin() {
        // False until UnityApplication.initialize stores true. UnityApplication.onCreate reads it
        // to decide whether to start the SDK.
        return getBooleanByKey(Keys.INITIALIZE_CALLED_IN_PLUGIN, false);
    }

    void setInitializeCalledInPlugin(boolean status ) {
        putBoolean(Keys.INITIALIZE_CALLED_IN_PLUGIN, status);
    }

    void setUnityFirstBoot(boolean isBoot){
        // Goes to the separate ma file, and this class has no getter for it.
        putMaBoolean(MaKeys.IS_UNITY_FIRST_BOOT, isBoot);
    }

    /**
     * getter
     */

    private String getStringByKey(String key, String defaultValue) {
        // The contains() check returns the caller's default for a missing key before reading the
        // stored value.
        if (!preferences.contains(key)) {
            return defaultValue;
        }

        return preferences.getString(key, defaultValue);
    }

    private boolean getBooleanByKey(String key, boolean defaultValue) {
        if (!preferences.contains(key)) {
            return defaultValue;
        }

        return preferences.getBoolean(key, defaultValue);
    }

    private int getIntByKey(String key, int defaultValue) {
        if (!preferences.contains(key)) {
            return defaultValue;
        }

        return preferences.getInt(key, defaultValue);
    }

    /**
     * setter
     */

    private void putString(String key, String val) {
        // A null value is ignored instead of stored. The key keeps its last value, or stays absent
        // so its getter returns the default.
        if ( val == null ) {
            return;
        }

        editor.putString(key, val);
        editor.apply();
    }

    private void putBoolean(String key, boolean val) {
        editor.putBoolean(key, val);
        editor.apply();
    }

    private void putInt(String key, int val) {
        editor.putInt(key, val);
        editor.apply();
    }

    private void putMaBoolean(String key, boolean val) {
        // Uses the ma editor, so this flag lands in "jp.co.privonia.sdk.ma" and not in the plugin
        // file.
        maEditor.putBoolean(key, val);
        maEditor.apply();
    }
}
