/*
 * Public entry point for apps. An app builds a Configuration, optionally with a NotificationStyle
 * and a Callback, and passes it to initialize, which sets the app ID and hands the configuration
 * to SdkController. The other static methods forward to the controller. Each of these static
 * methods catches any Throwable, logs it and returns a fallback value, so controller errors do not
 * propagate to the app. The launch activity and the notification style are kept in
 * SharedPreferences, so receivers can read them without the Configuration instance.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class PrivoniaMessaging {

    /**
     * In the receivers shown, notification callbacks are posted to the main thread before being
     * invoked.
     */
    public interface Callback {

        void onRegisterUser();

        void onRegisterPush();

        /**
         * The local notification path calls this only while the app is in the foreground, and
         * always passes false.
         */
        void onReceiveNotification(NotificationEvent event, boolean isOnForeGround);

        /**
         * Runs after the controller is initialized; for local notifications, extra is null and the
         * event is marked not remote.
         */
        void onLaunchFromNotification(NotificationEvent event);

    }

    /**
     * Read-only value object: fields are set once in the constructor and have no setters.
     */
    public static class NotificationEvent {

        private String notificationId;
        private String message;
        private JSONObject extra;
        /**
         * True for remote push launches, false for local notifications.
         */
        private boolean remoteNotification;

        public NotificationEvent(String notificationId, String message, JSONObject extra, boolean remoteNotification) {
            this.notificationId = notificationId;
            this.message = message;
            this.extra = extra;
            this.remoteNotification = remoteNotification;
        }

        public String getNotificationId() {
            return this.notificationId;
        }

        public String getMessage() {
            return this.message;
        }

        public JSONObject getExtra() {
            return this.extra;
        }

        public boolean getRemoteNotification() {
            return this.remoteNotification;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("NotificationEvent{");
            sb.append("notificationId='").append(notificationId).append('\'');
            sb.append(", message='").append(message).append('\'');
            sb.append(", extra=").append(extra);
            sb.append(", isRemoteNotification=").append(remoteNotification);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Builder-style settings passed to initialize; the instance setters return this for chaining.
     * The static launch-activity methods bypass the instance and use SharedPreferences.
     */
    public static class Configuration {

        private static final String PREFERENCE_NAME = "jp.co.privonia.sdk.messaging.configuration";
        private static final String PREFERENCE_NAME_NOTIFICATION_STYLE = "jp.co.privonia.sdk.messaging.configuration.notificationStyle";
        private static final String KEY_NOTIFICATION_ACTIVITY_NAME = "notificationActivityName";
        private static final String KEY_NOTIFICATION_TITLE = "notificationTitle";
        private static final String KEY_NOTIFICATION_ICON = "notificationIcon";
        private static final String KEY_NOTIFICATION_POPUP_ENABLED = "notificationPopupEnabled";
        private static final String KEY_NOTIFICATION_OPTION = "notificationOption";
        private static final String KEY_SUMMARY_FOR_STACKED_NOTIFICATIONS = "summaryForStackedNotifications";

        public String getAppId() {
            return appId;
        }

        public Configuration setAppId(String appId) {
            this.appId = appId;
            return this;
        }


        public boolean isSandboxModeEnabled() {
            return this.sandboxModeEnabled;
        }



        public Configuration setSandboxModeEnabled(boolean value) {
            this.sandboxModeEnabled = value;
            return this;
        }

        public boolean isNotificationEnabled() {
            return this.notificationEnabled;
        }

        public Configuration setNotificationEnabled(boolean notificationEnabled) {
            this.notificationEnabled = notificationEnabled;
            return this;
        }


        public NotificationStyle getNotificationStyle() {
            return this.notificationStyle;
        }

        public Configuration setNotificationStyle(NotificationStyle style) {
            this.notificationStyle =  style;
            return this;
        }


        public static void setNotificationLaunchActivity(Context context, Class<? extends Activity> cls) {
            // Stores the fully qualified class name. LaunchActionReceiver loads it with
            // Class.forName, so a name that no longer resolves falls back to the launcher
            // activity.
            String name = cls.getName();
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_NOTIFICATION_ACTIVITY_NAME, name);
            editor.apply();
        }

        public static String getNotificationLaunchActivity(Context context) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            // An empty string means no activity was set.
            return sp.getString(KEY_NOTIFICATION_ACTIVITY_NAME, "");
        }

        public enum NotificationOption {
            NONE,
            MULTIPLE,
            OVERWRITE,
            STACK;

            /**
             * Maps 0 to 3 to the constants in declaration order; any other value gives NONE. For
             * example, 2 gives OVERWRITE and 5 gives NONE.
             */
            public static NotificationOption fromInteger(int value) {
                switch (value) {
                    case 0:
                        return NONE;
                    case 1:
                        return MULTIPLE;
                    case 2:
                        return OVERWRITE;
                    case 3:
                        return STACK;
                    default:
                        return NONE;
                }
            }
        }

        /**
         * Defaults: no title, empty icon, popup off, MULTIPLE option and no summary. Its setters
         * return this for chaining.
         */
        public static class NotificationStyle {
            private String title;
            private String icon = "";
            private boolean popupEnabled = false;
            private NotificationOption option = NotificationOption.MULTIPLE;
            private String summary;

            /**
             * Writes every field to a preferences file separate from the launch-activity one,
             * committed asynchronously with apply().
             */
            void save(Context context) {
                SharedPreferences sp =
                        context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME_NOTIFICATION_STYLE, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(KEY_NOTIFICATION_TITLE, getNotificationTitle());
                ed.putString(KEY_NOTIFICATION_ICON, getNotificationIcon());
                ed.putBoolean(KEY_NOTIFICATION_POPUP_ENABLED, isNotificationPopupEnabled());
                // An enum's toString gives its constant name, which load parses back with valueOf.
                ed.putString(KEY_NOTIFICATION_OPTION, getNotificationOption().toString());
                ed.putString(KEY_SUMMARY_FOR_STACKED_NOTIFICATIONS, getSummaryForStackedNotifications());
                ed.apply();
            }

            /**
             * Missing keys yield defaults: null title, empty icon and summary, popup off and
             * MULTIPLE. The loaded summary therefore defaults to "" rather than null.
             */
            static NotificationStyle load(Context context) {
                SharedPreferences sp =
                        context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME_NOTIFICATION_STYLE, Context.MODE_PRIVATE);

                NotificationStyle style = new NotificationStyle();
                style.setNotificationTitle(sp.getString(KEY_NOTIFICATION_TITLE, null));
                style.setNotificationIcon(sp.getString(KEY_NOTIFICATION_ICON, ""));
                style.setNotificationPopupEnabled(sp.getBoolean(KEY_NOTIFICATION_POPUP_ENABLED, false));

                String optionValue = sp.getString(KEY_NOTIFICATION_OPTION, NotificationOption.MULTIPLE.toString());
                NotificationOption option = NotificationOption.MULTIPLE;
                try {
                    // valueOf needs the exact constant name. "STACK" loads STACK, while "stack"
                    // throws, is logged and leaves MULTIPLE.
                    option = NotificationOption.valueOf(optionValue);
                } catch (IllegalArgumentException e) {
                    PrivoniaInternalLogger.logError(e);
                }
                style.setNotificationOption(option);
                style.setSummaryForStackedNotifications(sp.getString(KEY_SUMMARY_FOR_STACKED_NOTIFICATIONS, ""));
                return style;
            }

            public String getNotificationTitle() {
                return title;
            }

            public NotificationStyle setNotificationTitle(String title) {
                this.title = title;
                return this;
            }

            public String getNotificationIcon() {
                return icon;
            }

            public NotificationStyle setNotificationIcon(String icon) {
                this.icon = icon; return this;
            }

            public boolean isNotificationPopupEnabled() {
                return popupEnabled;
            }

            public NotificationStyle setNotificationPopupEnabled(boolean enabled) {
                this.popupEnabled = enabled;
                return this;
            }

            public NotificationOption getNotificationOption() {
                return option;
            }

            public NotificationStyle setNotificationOption(NotificationOption option) {
                this.option = option; return this;
            }

            public String getSummaryForStackedNotifications() {
                return summary;
            }

            public NotificationStyle setSummaryForStackedNotifications(String summary) {
                this.summary = summary;
                return this;
            }
        }

        /**
         * initialize replaces this with its appId argument, so any earlier value set here is lost.
         */
        private String appId;
        private boolean sandboxModeEnabled = false;
        /**
         * Notifications are on and sandbox mode is off unless changed before initialize.
         */
        private boolean notificationEnabled = true;
        private NotificationStyle notificationStyle = new NotificationStyle();
        private Callback callback;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public Callback getCallback() {
            return this.callback;
        }

    }

    public static void initialize(Application application, String appId, Configuration config) {
        try {
            // AppInfo is initialized before the configuration is touched, so its logger can record
            // a failure later in this block, such as a null config.
            AppInfo.init(application);
            // The appId argument always overrides any app ID already set on config.
            config.setAppId(appId);
            SdkController.initialize(application, config);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static void initialize(Application application, String appId) {
        try {
            // Uses a default Configuration: sandbox off, notifications on, default style and no
            // callback.
            initialize(application, appId, new Configuration());
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static void setNotificationsEnabled(boolean enabled) {
        try {
            // Errors are logged and the call returns normally.
            SdkController.setNotificationEnabled(enabled);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static boolean isNotificationsEnabled() {
        try {
            return SdkController.isNotificationEnabled();
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
        // Reached only when the controller call throws; the failure reports notifications as
        // disabled.
        return false;
    }

    public static void scheduleLocalNotification(Context context, String notificationId, Date date, String message) {
        try {
            // Scheduling failures are logged and not rethrown, so the app gets no signal that
            // nothing was scheduled.
            SdkController.scheduleLocalNotification(context, notificationId, date, message);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static void cancelLocalNotification(Context context, String notificationId) {
        try {
            // Failures here are logged the same way as scheduling failures.
            SdkController.cancelLocalNotification(context, notificationId);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static String getRegistrationId() {
        try {
            return SdkController.getRegistrationId();
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
        // An empty string is returned when the lookup throws, the same value used when no ID is
        // stored.
        return "";
    }

    public static void sendPageView(String pageview) {
        try {
            // Errors from page view tracking go to the internal logger and are not rethrown.
            SdkController.trackPageView(pageview);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void sendCustom(CustomAttribute custom) {
        try {
            // The attribute object is passed on as given; errors are logged through the internal
            // logger.
            SdkController.trackCustomAttribute(custom);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void requestOverlayPermission(Activity activity, boolean goToSettingOnDenied) {
        try {
            // Failures while requesting the permission are logged, and the call returns normally.
            SdkController.requestOverlayPermission(activity, goToSettingOnDenied);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
    }

    public static boolean hasOverlayPermission(Activity activity) {
        try {
            return SdkController.hasOverlayPermission(activity);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
        // Reached only when the check throws; the failure reports the permission as granted.
        return true;
    }

}
