/*
 * Collects installed package names when the app becomes active, at most once per configured
 * interval. Both the local option and the remote appCheck.available must be true. The interval
 * comes from the remote config in days, with a default and minimum of 1, and is measured from the
 * last check time kept in prefs. A report splits packages into system and other apps, leaves out
 * the app's own package, sends one event and stores the current time as the last check.
 */
package jp.co.privonia.sdk.dmp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class InstalledAppsReporter implements ActivityMonitor.Listener {

	/**
	 * Recomputed from prefs and the remote config before every comparison, so it follows changes
	 * made elsewhere.
	 */
	private long nextReportTime;
	private PackageManager packageManager;
	private String ownPackageName;

	public InstalledAppsReporter(PackageManager packageManager, String ownPackageName) {
		this.packageManager = packageManager;
		this.ownPackageName = ownPackageName;
	}

	private boolean isEnabled() {
		Boolean installedAppsCollection = DmpManager.getOption().installedAppsCollection;
		// Null counts as disabled, so collection stays off until the option is explicitly set to
		// true.
		if (installedAppsCollection == null || !installedAppsCollection) {
			return false;
		}

		Boolean available = DmpManager.getRemoteConfig().appCheck.available;
		if (available == null || !available) {
			return false;
		}

		return true;
	}

	@Override
	public void onActive() {
		if (!isEnabled()) {
			return;
		}

		// Example: last check at T with an interval of 3 days gives a next report time of T +
		// 259,200,000 ms.
		if (System.currentTimeMillis() < getNextReportTime()) {
			return;
		}

		reportInstalledApps();
	}

	@Override
	public void onInactive() {
		// nothing to do
	}

	/**
	 * Both branches return the freshly recomputed value.
	 */
	private long getNextReportTime() {
		updateNextReportTime();
		if (nextReportTime != 0) {
			return nextReportTime;
		}
		return nextReportTime;
	}

	private void updateNextReportTime() {
		RemoteConfig config = DmpManager.getRemoteConfig();
		long intervalDays = 1;

		if (config.appCheck.interval != null) {
			intervalDays = config.appCheck.interval;
		}
		// An interval of 0 or less, such as -5, is raised to 1 day.
		if (intervalDays < 1) {
			// minimum
			intervalDays = 1;
		}
		long intervalInMillis = TimeUnit.DAYS.toMillis(intervalDays);

		TrackerPrefs prefs = DmpManager.getPrefs();
		long lastUpdate = prefs.getLastAppCheckTime();

		this.nextReportTime = lastUpdate + intervalInMillis;
	}

	private void reportInstalledApps() {
		List<String> installedAppNames = new ArrayList<>();
		List<String> installedAppIds = new ArrayList<>();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;

			if (ownPackageName.equals(packageName)) {
				// ignore own package
				continue;
			}

			// Packages with FLAG_SYSTEM go into the preinstalled list; all others go into the
			// installed list.
			boolean preinstalledApp = (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			if (preinstalledApp) {
				installedAppIds.add(packageName);
			} else {
				installedAppNames.add(packageName);
			}
		}

		Event event = Event.createInstalledApps(installedAppNames, installedAppIds);
		DmpManager.getUploader().send(event);

		// The check time is stored after the event is queued, so the next report waits a full
		// interval from now.
		DmpManager.getPrefs().setLastAppCheckTime(System.currentTimeMillis());

		this.updateNextReportTime();
	}
}
