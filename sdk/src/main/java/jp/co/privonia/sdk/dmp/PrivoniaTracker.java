/*
 * Public entry point for the host app. Each static method with work to do hands it to TrackerCore
 * or the event sender inside a catch-all for Throwable. Errors from these calls are therefore
 * logged, not thrown into the app. Configuration holds the optional settings passed to initialize.
 */
package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

public class PrivoniaTracker {
    public static void initialize(Application application, String trackingId) {
        // Uses an empty Configuration, so no conversion location is set and the installed-apps
        // flag stays null, which AppScanListener treats as off.
        initialize(application, trackingId, new Configuration());
    }

    public static void initialize(Application application, String trackingId, Configuration configuration) {
        try {
            TrackerCore.init(application, trackingId, configuration);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void setLocationAfterCVTracking(String locationAfterCVTracking) {
        try {
            TrackerCore.setLocationAfterCVTracking(locationAfterCVTracking);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void setInstalledAppsCollectionEnabled(boolean enabled) {
        try {
            TrackerCore.setInstalledAppsCollectionEnabled(enabled);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void pushEvent(String eventName, Map<String, String> params) {
        try {
            TrackingEvent event = TrackingEvent.event(eventName, params);
            TrackerCore.getEventSender().send(event);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void pushEvent(String eventName) {
        // Sends the event with no attributes; PayloadBuilder leaves out the attributes field when
        // params are null.
        pushEvent(eventName, null);
    }

    public static void pushPurchase(Intent intent, Bundle extras) {
        try {
            // Any failure while reading the purchase data is logged like any other error.
            TrackingEvent event = TrackingEvent.purchase(intent, extras);
            TrackerCore.getEventSender().send(event);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static class Configuration {
        String locationAfterCVTracking;
        /**
         * Boxed so that "never set" stays apart from false; the getter reports null as false, and
         * AppScanListener treats null as disabled.
         */
        Boolean installedAppsCollectionEnabled;

        /**
         * Each setter returns this so calls can be chained.
         */
        public Configuration setLocationAfterCVTracking(String url) {
            this.locationAfterCVTracking = url;
            return this;
        }

        public String getLocationAfterCVTracking() {
            return locationAfterCVTracking;
        }

        public Configuration setInstalledAppsCollectionEnabled(boolean enabled) {
            this.installedAppsCollectionEnabled = enabled;
            return this;
        }

        public boolean isInstalledAppsCollectionEnabled() {
            return Boolean.TRUE.equals(installedAppsCollectionEnabled);
        }
    }

    /**
     * A private constructor: the class only offers static methods.
     */
    private PrivoniaTracker() {}
}
