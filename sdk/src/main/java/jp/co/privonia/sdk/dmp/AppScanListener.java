/*
 * Sends the installed package names, split into system and user apps, when the app becomes active,
 * at most once per scan interval. The scan runs only when both the local configuration and the
 * remote config enable it. The interval, in days, comes from the remote config. The last scan time
 * is kept in the tracker's preferences, so the schedule carries across restarts.
 */
package jp.co.privonia.sdk.dmp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class AppScanListener implements ActivityMonitor.Listener {
    private long nextScanTime;
    private String ownPackageName;
    private PackageManager packageManager;

    public AppScanListener(PackageManager packageManager, String packageName) {
        this.packageManager = packageManager;
        this.ownPackageName = packageName;
    }

    private boolean isEnabled() {
        Boolean enabled = TrackerCore.getConfiguration().installedAppsCollectionEnabled;
        // A null flag counts as off, so collection needs an explicit true both in the local
        // configuration and from the server.
        if (enabled == null || !enabled) { return false; }

        Boolean available = TrackerCore.getRemoteConfig().appCheck.available;
        if (available == null || !available) { return false; }

        return true;
    }

    private long getNextScanTime() {
        // The next scan time is recomputed from the stored last-scan time on every activation, so
        // a changed remote interval takes effect at once.
        scheduleNextScan();
        return nextScanTime;
    }

    private void scheduleNextScan() {
        Long scanInterval = TrackerCore.getRemoteConfig().appCheck.interval;
        // A missing interval falls back to one day.
        long intervalDays = (scanInterval != null) ? scanInterval : 1;

        // Zero or negative intervals are raised to one day; for example, 0 or -3 becomes 1, so the
        // next scan is 24 hours after the last.
        if (intervalDays < 1) { intervalDays = 1; }

        long lastAppCheckTime = TrackerCore.getPrefs().getLastAppCheckTime();
        nextScanTime = lastAppCheckTime + TimeUnit.DAYS.toMillis(intervalDays);
    }

    private void scanInstalledApps() {
        List<String> userApps = new ArrayList<String>();
        List<String> systemApps = new ArrayList<String>();

        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : applications) {
            String packageName = info.packageName;

            // The host app itself is left out of both lists.
            if (ownPackageName.equals(packageName)) { continue; }

            // Apps that carry the system flag are reported apart from user-installed ones.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                systemApps.add(packageName);
            } else {
                userApps.add(packageName);
            }
        }

        TrackingEvent event = TrackingEvent.installedApps(userApps, systemApps);
        TrackerCore.getEventSender().send(event);

        TrackerPrefs prefs = TrackerCore.getPrefs();
        // The scan time is saved once the event is handed to the sender, not once it is delivered.
        prefs.setLastAppCheckTime(System.currentTimeMillis());
        scheduleNextScan();
    }

    @Override
    public void onActive() {
        if (!isEnabled()) { return; }
        if (System.currentTimeMillis() < getNextScanTime()) { return; }

        scanInstalledApps();
    }

    @Override
    public void onInactive() {}
}
