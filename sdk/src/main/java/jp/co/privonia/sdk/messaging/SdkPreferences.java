/*
 * Wraps one private SharedPreferences file holding the SDK's saved configuration,
 * local-notification envelopes and an intent id counter, with typed getters that fall back to
 * defaults for absent keys. Every setter uses the single Editor made in the constructor and calls
 * apply, which updates memory at once and writes to disk in the background. Two nested helpers
 * open preferences themselves: one hands out notification ids from the same file, the other keeps
 * received notification envelopes in a separate file keyed by save time.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;

class SdkPreferences {
  private SharedPreferences prefs;
  /**
   * Shared by every setter; each change is applied on its own, with no batching across calls.
   */
  private Editor editor;

  SdkPreferences(Context context) {
    prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  private String getString(String key, String defaultValue) {
    return !prefs.contains(key) ? defaultValue : prefs.getString(key, defaultValue);
  }

  private boolean getBoolean(String key, boolean defaultValue) {
    return !prefs.contains(key) ? defaultValue : prefs.getBoolean(key, defaultValue);
  }

  private int getInt(String key, int defaultValue) {
    return !prefs.contains(key) ? defaultValue : prefs.getInt(key, defaultValue);
  }

  /**
   * A null value leaves any earlier stored value in place.
   */
  private void putString(String key, String value) {
    if (value == null) {
      return;
    }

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
   * One key per label, so saving again under a label replaces the previous envelope.
   */
  void saveLocalEnvelope(String envelope, String label) {
    String key = "localNotificationEnvelop_" + label;
    editor.putString(key, envelope);
    editor.apply();
  }

  /**
   * Empty string when nothing is stored, which cancelLocalNotification treats as no scheduled
   * alarm.
   */
  String getLocalEnvelope(String label) {
    String key = "localNotificationEnvelop_" + label;
    return !prefs.contains(key) ? "" : prefs.getString(key, "");
  }

  void removeLocalEnvelope(String label) {
    String key = "localNotificationEnvelop_" + label;
    if (!prefs.contains(key)) {
      return;
    }

    editor.remove(key);
    editor.apply();
  }

  void setIntentIdCounter(int value) {
    editor.putInt("intentIdCounter", value);
    editor.apply();
  }

  int getIntentIdCounter() {
    String key = "intentIdCounter";
    return !prefs.contains(key) ? 0 : prefs.getInt(key, 0);
  }

  void setSummaryForStackedNotifications(String value) {
    putString("summaryForStackedNotifications", value);
  }

  String getSummaryForStackedNotifications() {
    return getString("summaryForStackedNotifications", "");
  }

  void setNotificationPopupEnabled(boolean value) {
    putBoolean("notificationPopupEnabled", value);
  }

  boolean isNotificationPopupEnabled() {
    return getBoolean("notificationPopupEnabled", false);
  }

  void setNotificationOption(NotificationOption value) {
    // Stored as the enum ordinal, so reordering the NotificationOption constants changes what
    // saved values mean.
    putInt("notificationOption", value.ordinal());
  }

  NotificationOption getNotificationOption() {
    return NotificationOption.fromInteger(getInt("notificationOption", 0));
  }

  void setNotificationTitle(String value) {
    putString("notificationTitle", value);
  }

  String getNotificationTitle() {
    return getString("notificationTitle", "");
  }

  void setNotificationIcon(String value) {
    putString("notificationIcon", value);
  }

  String getNotificationIcon() {
    return getString("notificationIcon", "");
  }

  void setNotificationEnabled(boolean value) {
    putBoolean("notificationEnabled", value);
  }

  /**
   * Defaults to true, so notifications stay on until disabled.
   */
  boolean isNotificationEnabled() {
    return getBoolean("notificationEnabled", true);
  }

  void setAppId(String value) {
    putString("appId", value);
  }

  String getAppId() {
    return getString("appId", "");
  }

  void setSandboxModeEnabled(boolean value) {
    putBoolean("sandboxModeEnabled", value);
  }

  boolean isSandboxModeEnabled() {
    // Defaults to true when nothing is stored.
    return getBoolean("sandboxModeEnabled", true);
  }

  void setSaveConfigurationVersion(String value) {
    putString("saveConfigurationVersion", value);
  }

  String getSaveConfigurationVersion() {
    return getString("saveConfigurationVersion", "");
  }

  boolean isFirstBoot() {
    // True until clearFirstBoot writes false, which SdkManager does after resetting the Firebase
    // installation.
    return getBoolean("firstBoot", true);
  }

  void clearFirstBoot() {
    putBoolean("firstBoot", false);
  }

  static class NotificationIdGenerator {
    /**
     * Starts at 1 when absent and increments before saving, so the first id returned is 2; a
     * stored Integer.MAX_VALUE resets to 1 and also yields 2.
     */
    static int nextNotificationId(Context context) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);
      int i = sharedPreferences.getInt("notificationId", 1);
      if (i >= Integer.MAX_VALUE) {
        i = 1;
      }
      Editor edit = sharedPreferences.edit();
      i++;
      edit.putInt("notificationId", i);
      edit.apply();
      return i;
    }
  }

  static class SavedNotifications {
    public static void saveNotification(Context context, String envelope) {
      Editor edit = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE).edit();
      // The key is the current time in milliseconds, so two saves in the same millisecond
      // overwrite each other.
      edit.putString(String.valueOf(System.currentTimeMillis()), envelope);
      edit.apply();
    }

    static List<String> loadNotifications(Context context) {
      Map all = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE).getAll();
      if (all != null && !all.isEmpty()) {
        // newest first: keys are save timestamps
        TreeMap treeMap = new TreeMap(new Comparator<String>() {
          public int compare(String a, String b) {
            // Keys are parsed as longs, so the order is numeric, not lexical.
            return Long.valueOf(b).compareTo(Long.valueOf(a));
          }
        });
        treeMap.putAll(all);
        // Values come back in descending key order; a file with no entries gives an empty list.
        return new ArrayList(treeMap.values());
      } else {
        return new ArrayList();
      }
    }

    public static void clearNotifications(Context context) {
      Editor edit = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE).edit();
      // Clears only the notifications file, not the main preferences file.
      edit.clear();
      edit.apply();
    }
  }
}
