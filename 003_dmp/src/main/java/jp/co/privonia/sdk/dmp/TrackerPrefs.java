package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * テレメ関連の内部保持データ : 共有プリファレンスへの保存／読込は、このクラスに集約
 */
class TrackerPrefs {
    private SharedPreferences prefs;
    /**
     * One editor is shared by every setter, and each setter applies its change asynchronously.
     */
    private SharedPreferences.Editor editor;

    public TrackerPrefs(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.dmp.tracker", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /** アプリインストール日時 */
    public long getInstallTime() {
        return prefs.getLong("installTime", 0);
    }

    public void setInstallTime(long epoch) {
        editor.putLong("installTime", epoch);
        editor.apply();
    }

    /** アプリ初回起動判定 */
    public boolean isFirstRun() {
        // First run means installTime was never stored; a stored value of 0 still counts as not
        // first run.
        return !prefs.contains("installTime");
    }

    /** インストール済アプリ情報収集日時 */
    public long getLastAppCheckTime() {
        return prefs.getLong("lastAppCheckTime", 0);
    }

    public void setLastAppCheckTime(long epoch) {
        editor.putLong("lastAppCheckTime", epoch);
        editor.apply();
    }
}
