/*
 * Holds the tracker's shared state in one static instance and wires it up in init. init merges the
 * caller's configuration and builds device info, preferences, the event sender, remote config and
 * advertising info. It then starts install conversion when needed and registers activity
 * monitoring. The static getters return the instance fields directly, so they yield null before
 * init and must be called after it.
 */
package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Context;
import android.os.Build;

/**
 * インスタンスは1つ静的フィールドとして所持している。
 */
class TrackerCore {

	private static final TrackerCore INSTANCE = new TrackerCore();

	private DeviceInfo deviceInfo;
	private TrackerPrefs prefs;
	private CachedConfig remoteConfig;
	private EventSender eventSender;
	private Context context;
	private PrivoniaTracker.Configuration configuration;
	private AppPreferences appPreferences;
	private AdvertisingInfoCache advertisingInfoCache;
	private boolean maEnabled;
	private boolean test;

	private TrackerCore() {
		configuration = createConfiguration();
	}


	public static TrackerPrefs getPrefs() {
		return INSTANCE.prefs;
	}

	public static EventSender getEventSender() {
		return INSTANCE.eventSender;
	}

	public static PrivoniaTracker.Configuration getConfiguration() {
		return INSTANCE.configuration;
	}

	/**
	 * This throws NullPointerException before init, since remoteConfig is still null.
	 * getAdvertisingInfo does the same.
	 */
	public static RemoteConfig getRemoteConfig() {
		return INSTANCE.remoteConfig.getConfig();
	}

	public static DeviceInfo getDeviceInfo() {
		return INSTANCE.deviceInfo;
	}

	public static AdvertisingInfo getAdvertisingInfo() {
		return INSTANCE.advertisingInfoCache.getInfo();
	}

	/**
	 * On first run, when no install time is stored, the sender is paused. Events are still queued
	 * and stored but are not posted until resume or flush is called.
	 */
	public static void init(Application app, String trackingId,
							PrivoniaTracker.Configuration config)
	{
		mergeConfiguration(config);

		Context context = app.getApplicationContext();
		INSTANCE.context = context;

		// deviceInfo must be built before the sender, which puts its values into each payload it
		// stores.
		INSTANCE.deviceInfo = new DeviceInfo(context, trackingId);
		INSTANCE.prefs = new TrackerPrefs(context);
		INSTANCE.appPreferences = new AppPreferences(context);
		// The MA and test flags are read once here, so later preference changes take effect only
		// on the next init.
		INSTANCE.maEnabled = INSTANCE.appPreferences.isMaEnabled();
		INSTANCE.test = INSTANCE.appPreferences.isTest();
		INSTANCE.eventSender = new EventSender(trackingId, context, INSTANCE.deviceInfo);

		if (INSTANCE.prefs.isFirstRun()) {
			INSTANCE.eventSender.pause();
		}

		INSTANCE.remoteConfig = new CachedConfig(trackingId, INSTANCE.deviceInfo.getPackageName());
		INSTANCE.advertisingInfoCache = new AdvertisingInfoCache(context);

		ConversionFlow conversionFlow = new ConversionFlow();
		// The conversion flow, which reports the install, runs only while no install is recorded.
		if (!conversionFlow.isInstallRecorded()) {
			ConversionPageLauncher launcher = new ConversionPageLauncher(context);
			conversionFlow.runConversion(launcher);
		}

		// Activity lifecycle callbacks exist only from API 14, so older devices get no
		// AppScanListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActivityMonitor activityMonitor = new ActivityMonitor();
			app.registerActivityLifecycleCallbacks(activityMonitor);
			activityMonitor.addListener(new AppScanListener(
					 context.getPackageManager(),
					INSTANCE.deviceInfo.getPackageName())
			);
		}
	}

	/**
	 * Copies only non-null values, so a caller's Configuration overrides just the settings it set.
	 * config itself must not be null.
	 */
	public static void mergeConfiguration(PrivoniaTracker.Configuration config) {
		PrivoniaTracker.Configuration self = INSTANCE.configuration;

		/** コンバージョン後戻り先URL */
		if (config.getLocationAfterCVTracking() != null) {
			self.locationAfterCVTracking = config.locationAfterCVTracking;
		}

		/** インストールアプリ情報収集 */
		if (config.installedAppsCollectionEnabled != null) {
			self.installedAppsCollectionEnabled = config.installedAppsCollectionEnabled;
		}
	}

	/** コンバージョン後戻り先URLを設定 */
	public static void setLocationAfterCVTracking(String locationAfterCVTracking) {
		PrivoniaTracker.Configuration self = INSTANCE.configuration;

		// A null argument is ignored, so this cannot clear a location that is already set.
		if (locationAfterCVTracking != null) {
			self.locationAfterCVTracking = locationAfterCVTracking;
		}
	}

	/** インストールアプリ情報収集 */
	public static void setInstalledAppsCollectionEnabled(boolean flag) {
		INSTANCE.configuration.setInstalledAppsCollectionEnabled(flag);
	}

	private PrivoniaTracker.Configuration createConfiguration() {
		return new PrivoniaTracker.Configuration();
	}

}
