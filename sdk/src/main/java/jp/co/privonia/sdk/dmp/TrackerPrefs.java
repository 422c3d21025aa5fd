/*
 * Stores the install time and the last app check time in private SharedPreferences. One editor is
 * reused, and its apply writes in the background.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

class TrackerPrefs {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public TrackerPrefs(Context context) {
		prefs = context.getSharedPreferences(
				"jp.co.privonia.sdk.dmp.tracker", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public long getInstallTime() {
		return prefs.getLong("installTime", 0);
	}

	public void setInstallTime(long installTime) {
		editor.putLong("installTime", installTime);
		editor.apply();
	}

	/**
	 * Tests whether the key is present, not its value, so any setInstallTime call, even with 0,
	 * ends the first run.
	 */
	public boolean isFirstRun() {
		return !prefs.contains("installTime");
	}

	public long getLastAppCheckTime() {
		return prefs.getLong("lastAppCheckTime", 0);
	}

	public void setLastAppCheckTime(long lastAppCheckTime) {
		editor.putLong("lastAppCheckTime", lastAppCheckTime);
		editor.apply();
	}
}
