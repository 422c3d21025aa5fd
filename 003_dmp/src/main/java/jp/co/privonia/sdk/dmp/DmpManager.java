package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Context;
import android.os.Build;

/**
 * Process-wide singleton. Before initWithKey runs, most getters return null, while getRemoteConfig()
 * and getAdInfo() throw NullPointerException.
 */
class DmpManager {
    private static final DmpManager INSTANCE = new DmpManager();

    private TrackerPrefs prefs;
    private EventUploader uploader;
    private Option option;
    private ConfigCache configCache;
    private DeviceInfo deviceInfo;
    private AdIdCache adIdCache;

    /**
     * Defaults exist from construction so that applyOption can merge into them even before init.
     */
    private DmpManager() {
    	this.option = defaultOption();
    }

    public static TrackerPrefs getPrefs() {
        return INSTANCE.prefs;
    }

    public static EventUploader getUploader() {
        return INSTANCE.uploader;
    }

    public static Option getOption() {
        return INSTANCE.option;
    }

    public static RemoteConfig getRemoteConfig() {
        return INSTANCE.configCache.getConfig();
    }

    public static DeviceInfo getDeviceInfo() {
        return INSTANCE.deviceInfo;
    }

    public static AdInfo getAdInfo() {
        return INSTANCE.adIdCache.getAdInfo();
    }

    public static void init(Application app, Config conf) {
        Option option = new Option()
                .setLocationAfterCVTracking(conf.locationAfterCvTracking);
        initWithKey(app, conf.trackingId, option);
    }

    public static void initWithKey(Application app, String trackingId, Option option) {
        // Options are merged before any component is built. Only non-null fields override the
        // defaults, which are a null location setting and installed-apps collection off.
        applyOption(option);

        Context context = app.getApplicationContext();

        // deviceInfo must exist first, because the uploader and the installed-apps reporter take
        // it.
        INSTANCE.deviceInfo = new DeviceInfo(context);
        INSTANCE.prefs = new TrackerPrefs(context);

        INSTANCE.uploader = new EventUploader(trackingId, context, INSTANCE.deviceInfo);
        // prefs is created above because the first-run check reads it. On first run, uploads stay
        // held until resume() is called.
        if (INSTANCE.prefs.isFirstRun()) {
            INSTANCE.uploader.pause();  // 初回起動時はサーバーへの送信を保留させる。
        }

        INSTANCE.configCache = new ConfigCache(trackingId, INSTANCE.deviceInfo.getPackageName());
        INSTANCE.adIdCache = new AdIdCache(context);

        ConversionDispatcher dispatcher = new ConversionDispatcher();
        // Conversion reporting is skipped entirely while the dispatcher is throttled.
        if (!dispatcher.isThrottled()) {
            dispatcher.dispatch(new ConversionReporter(context));
        }

        // Activity lifecycle callbacks need API 14, so below that the installed-apps reporter is
        // never registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActivityMonitor monitor = new ActivityMonitor();
            app.registerActivityLifecycleCallbacks(monitor);
            monitor.addListener(new InstalledAppsReporter(context.getPackageManager(), INSTANCE.deviceInfo.getPackageName()));
        }
    }

    /**
     * A null field means the current value is left as is. The shared option instance is modified
     * in place, so later calls affect every reader.
     */
    public static void applyOption(Option newOption) {
        Option option = INSTANCE.option;
        if (newOption.locationAfterCvTracking != null) { option.locationAfterCvTracking = newOption.locationAfterCvTracking; }
        if (newOption.installedAppsCollection != null) { option.installedAppsCollection = newOption.installedAppsCollection; }
    }

    private Option defaultOption() {
        return new Option()
                .setLocationAfterCVTracking(null)
                .enableInstalledAppsCollection(false);
    }
}
