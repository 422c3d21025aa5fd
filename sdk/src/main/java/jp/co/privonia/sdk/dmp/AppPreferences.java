/*
 * Reads two boolean flags from a private shared-preferences file; each reads as false when its key
 * has never been written.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

class AppPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean isTest() {
        return prefs.getBoolean("isTest", false);
    }

    public boolean isMaEnabled() {
        return prefs.getBoolean("maEnabled", false);
    }
}
