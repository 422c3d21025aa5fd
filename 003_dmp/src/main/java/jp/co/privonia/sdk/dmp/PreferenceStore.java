/*
 * Persists install-tracking state in a private SharedPreferences file: whether the install event
 * was sent, whether cookie tracking was tried, and the first-seen install time. Writes go through
 * one shared editor and apply asynchronously, while reads come from the preferences object.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceStore {

  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;

  public PreferenceStore(Context context) {
    preferences = context.getSharedPreferences("jp.co.privonia.sdk.dmp.tracker",
        Context.MODE_PRIVATE);
    editor = preferences.edit();
  }

  public void markInstallPushed() {
    editor.putBoolean("hasPushedInstall", true);
    editor.apply();
  }

  public void markCookieTried() {
    editor.putBoolean("hasTriedCookieCVTracking", true);
    editor.apply();
  }

  public boolean isInstallPushed() {
    return preferences.getBoolean("hasPushedInstall", false);
  }

  public boolean isCookieTried() {
    return preferences.getBoolean("hasTriedCookieCVTracking", false);
  }

  public long getInstallTime() {
    // Returns 0 when no time was stored; isInstallTimeMissing tells that case apart from a stored
    // 0.
    return preferences.getLong("installTime", 0);
  }

  public boolean isInstallTimeMissing() {
    return !preferences.contains("installTime");
  }

  public void setInstallTime(long epochMillis) {
    editor.putLong("installTime", epochMillis);
    editor.apply();
  }
}
