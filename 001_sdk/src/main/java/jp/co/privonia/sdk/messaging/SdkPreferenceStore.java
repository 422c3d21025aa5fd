/*
 * Wraps the SDK's SharedPreferences file holding configuration values, local-notification
 * schedules and the request-code counter. Nested helpers handle the notification id counter and
 * the stacked-notification history, which lives in a second preference file. Setters write through
 * the one editor created in the constructor and commit with apply. Getters check contains first
 * and otherwise return a fixed default. NotificationIdStore uses the main file but opens its own
 * editor, and NotificationHistory opens its own file on every call.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;

/**
 * key-value DB的なアクセス向け API。
 *
 */
class SdkPreferenceStore {

    private SharedPreferences prefs;
    /**
     * One editor serves every write. Each put is followed by apply, so the change is visible in
     * memory at once and written to disk in the background.
     */
    private SharedPreferences.Editor editor;

    SdkPreferenceStore(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * ローカルプッシュ通知のパラメータの保存
     *
     * @param envelope テーブルの各カラムに対応するKey-Valueとしてパースできる文字列
     * @param notificationKey
     */
    void storeEnvelope(String envelope, String notificationKey) {
        // Each schedule gets its own key. A null notificationKey turns into the text "null" in the
        // key.
        String key = "localNotificationEnvelop_" + notificationKey;
        editor.putString(key, envelope);
        editor.apply();
    }

    /**
     * ローカルプッシュ通知のパラメータのロード
     *
     * @param notificationKey
     */
    String loadEnvelope(String notificationKey) {
        String key = "localNotificationEnvelop_" + notificationKey;

        // A missing key returns an empty string, which cancelLocalNotification reads as nothing
        // scheduled.
        if (! prefs.contains(key))
            return "";

        return prefs.getString(key, "");
    }

    /**
     * ローカルプッシュ通知のパラメータの削除
     *
     * @param notificationKey
     */
    void removeEnvelope(String notificationKey) {
        String key = "localNotificationEnvelop_" + notificationKey;

        if (! prefs.contains(key))
            return;

        editor.remove(key);
        editor.apply();
    }

    /**
     * AlarmManagerに渡すrequestCode(ユニークなID)の為の変数値を永続ストレージに保存
     */
    void saveIntentIdCounter(int intentIdCounter) {
        String key = "intentIdCounter";
        editor.putInt(key, intentIdCounter);
        editor.apply();
    }

    /**
     * AlarmManagerに渡すrequestCode(ユニークなID)取得のためのカウンタ変数値を取得
     *未登録時は 0 (=次回は1)
     */
    int loadIntentIdCounter() {

        String key = "intentIdCounter";
        if (! prefs.contains(key))
            return 0;

        return prefs.getInt(key, 0);
    }

    void setSummaryForStackedNotifications(String summary) {
        putString("summaryForStackedNotifications", summary);
    }

    String getSummaryForStackedNotifications() {
        return getString("summaryForStackedNotifications", "");
    }

    void setNotificationPopupEnabled(boolean enabled) {
        putBoolean("notificationPopupEnabled", enabled);
    }

    boolean isNotificationPopupEnabled() {
        return getBoolean("notificationPopupEnabled", false);
    }

    void setNotificationOption(NotificationOption option) {
        // The option is stored as its ordinal, so saved values depend on the declaration order of
        // NotificationOption.
        putInt("notificationOption", option.ordinal());
    }

    Configuration.NotificationOption getNotificationOption() {
        return NotificationOption.fromInteger(getInt("notificationOption", 0));
    }

    void setNotificationTitle(String title) {
        putString("notificationTitle", title);
    }

    String getNotificationTitle() {
        return getString("notificationTitle", "");
    }

    void setNotificationIcon(String icon) {
        putString("notificationIcon", icon);
    }

    String getNotificationIcon() {
        return getString("notificationIcon", "");
    }

    void setNotificationEnabled(boolean enabled) {
        putBoolean("notificationEnabled", enabled);
    }

    boolean isNotificationEnabled() {
        // Notifications count as enabled until a false value is stored.
        return getBoolean("notificationEnabled", true);
    }

    void setAppId(String appId) {
        putString("appId", appId);
    }

    String getAppId() {
        return getString("appId", "");
    }

    void setSandboxModeEnabled(boolean enabled) {
        putBoolean("sandboxModeEnabled", enabled);
    }

    boolean isSandboxModeEnabled() {
        // Sandbox mode also defaults to true when nothing is stored.
        return getBoolean("sandboxModeEnabled", true);
    }

    void setSaveConfigurationVersion(String version) {
        putString("saveConfigurationVersion", version);
    }

    String getSaveConfigurationVersion() {
        return getString("saveConfigurationVersion", "");
    }

    boolean isFirstBoot() {
        // Stays true until markNotFirstBoot runs after a successful Firebase reset.
        return getBoolean("firstBoot", true);
    }

    void markNotFirstBoot() {
        putBoolean("firstBoot", false);
    }

    private String getString(String key, String defaultValue) {
        if (! prefs.contains(key))
            return defaultValue;

        return prefs.getString(key, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        if (! prefs.contains(key))
            return defaultValue;

        return prefs.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        if (! prefs.contains(key))
            return defaultValue;

        return prefs.getInt(key, defaultValue);
    }

    private void putString(String key, String value) {
        // A null value is skipped, so the previously stored value stays.
        if (value == null) return;
        editor.putString(key, value);
        editor.apply();
    }

    private void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * With nothing stored, the first call reads 1, stores 2 and returns 2. Each later call returns
     * the stored value plus one. At Integer.MAX_VALUE it resets to 1, so the next result is 2
     * again. Returned ids never reach 0, the fixed id used by the stack and overwrite builders.
     */
    static class NotificationIdStore {

        static int nextNotificationId(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging",
                    Context.MODE_PRIVATE);
            int id = prefs.getInt("notificationId", 1);
            if (id >= Integer.MAX_VALUE) {
                id = 1;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("notificationId", ++id);
            editor.apply();
            return id;
        }
    }

    static class NotificationHistory {

        /**
         * The key is the current time in milliseconds, so two bodies added in the same millisecond
         * share a key and the later one overwrites the earlier.
         */
        public static void addNotification(Context context, String notification) {
            Context contextApp = context.getApplicationContext();
            SharedPreferences prefs = contextApp.getSharedPreferences("jp.co.privonia.sdk.messaging.notifications",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            long timestamp = System.currentTimeMillis();
            editor.putString(String.valueOf(timestamp), notification);
            editor.apply();
        }

        static List<String> getNotifications(Context context) {
            Context contextApp = context.getApplicationContext();
            SharedPreferences prefs = contextApp.getSharedPreferences("jp.co.privonia.sdk.messaging.notifications",
                    Context.MODE_PRIVATE);

            Map<String, String> preferenceValues = (Map<String, String>) prefs.getAll();
            if (preferenceValues == null || preferenceValues.isEmpty()) {
                return new ArrayList<String>();
            }

            // 新しい順（タイムスタンプの降順）に並べる
            TreeMap<String, String> histories = new TreeMap<String, String>(new Comparator<String>() {
                public int compare(String keyLeft, String keyRight) {
                    return Long.valueOf(keyRight).compareTo(Long.valueOf(keyLeft));
                }
            });
            histories.putAll(preferenceValues);

            return new ArrayList<String>(histories.values());
        }

        /**
         * Clears the whole history file, so the next stacked message starts again as a single
         * plain notification.
         */
        public static void clearNotifications(Context context) {
            Context contextApp = context.getApplicationContext();
            SharedPreferences prefs = contextApp.getSharedPreferences("jp.co.privonia.sdk.messaging.notifications",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }
}
