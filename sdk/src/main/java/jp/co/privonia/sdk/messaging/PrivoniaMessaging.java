/*
 * Public entry point of the SDK. Configuration holds the app id, sandbox and notification flags,
 * the notification style and the callback, and initialize sets the app id on it and hands it to
 * SdkManager. The launch activity name and the notification style are kept in their own private
 * shared preferences files, and LaunchActionReceiver reads the activity name back when a
 * notification is tapped. The static entry points forward to SdkManager inside a catch of
 * Throwable, so errors from SdkManager are reported to ErrorHandler or the internal log, and
 * getters return fixed fallback values.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

/**
 * 本SDKを使った情報配信機能とユーザ属性更新の機能を提供するクラスです。
 */
public class PrivoniaMessaging {

    /**
     * 登録機能で利用する情報や、機能についての設定を行うクラス
     *
     *<p>
     * 通知から起動するActivityはNotificationLaunchActivityとして指定できます。
     * 指定がない場合は、アプリの起動Activityが使用されます。
     *</p>
     */
    public static class Configuration {
        /**
         * Whatever is set here is replaced by the appId argument of the three-argument initialize
         * before the configuration reaches SdkManager.
         */
        private String appId;
        /**
         * Defaults: sandbox off, notifications on, a fresh NotificationStyle with its own
         * defaults, and no callback until setCallback is called.
         */
        private boolean sandboxModeEnabled = false;
        private boolean notificationEnabled = true;
        private NotificationStyle notificationStyle = new NotificationStyle();
        private Callback callback;

        /**
         * pushイベントからのアプリ起動時に使用するActivityクラスを設定します
         *
         * @param context   コンテキスト
         * @param clazz     Activityクラス
         */
        public static void setNotificationLaunchActivity(Context context, Class<? extends Activity> clazz) {
            // A null clazz throws NullPointerException here, before anything is written. The full
            // class name is stored so LaunchActionReceiver can turn it back into a Class with
            // Class.forName; apply() updates the in-memory preferences at once and writes to disk
            // in the background.
            String className = clazz.getName();

            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("notificationActivityName", className);
            editor.apply();
        }

        /**
         * pushイベントからのアプリ起動時に使用するActivityクラス名を取得します
         *
         * @param context   コンテキスト
         * @return pushイベントからのアプリ起動時に使用するActivityクラス名
         */
        public static String getNotificationLaunchActivity(Context context) {
            // Reads the same file and key that setNotificationLaunchActivity writes; an empty
            // string means none was set, and LaunchActionReceiver then uses the package's launcher
            // activity.
            SharedPreferences p = context.getApplicationContext()
                    .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE);
            return p.getString("notificationActivityName", "");
        }

        /**
         * アプリケーション識別子pubIDを取得します。
         * @return アプリケーション識別子pubID
         */
        public String getAppId() {
            return appId;
        }

        /**
         * アプリケーション識別子pubIDを設定します。<br>
         * SDKを初期化する時に渡されたアプリケーション識別子で上書きされます。
         * @param appId アプリケーション識別子pubID。
         * @return Configuration
         */
        public Configuration setAppId(String appId) {
            // Setters on this class return this so calls can be chained, for example new
            // Configuration().setSandboxModeEnabled(true).setNotificationEnabled(false).
            this.appId = appId;
            return this;
        }

        /**
         * 配信設定の「テスト配信」を有効にするかどうかを取得します。
         * @return 配信設定の「テスト配信」を有効にするかどうか
         */
        public boolean isSandboxModeEnabled() {
            return sandboxModeEnabled;
        }

        /**
         * 配信設定の「テスト配信」を有効にします。<br>
         * @param enable 有効にする場合はtrue
         * @return Configuration
         */
        public Configuration setSandboxModeEnabled(boolean enable) {
            this.sandboxModeEnabled = enable;
            return this;
        }

        /***
         * プッシュ通知の有効フラグが有効になっているかを取得します。
         * @return プッシュ通知の有効フラグ
         */
        public boolean isNotificationEnabled() {
            return notificationEnabled;
        }

        /**
         * プッシュ通知の有効フラグをセットします。<br>
         * 通知が不要な場合にfalseを設定してください。<br>
         * このフラグのデフォルトはtrueです。
         */
        public Configuration setNotificationEnabled(boolean notificationEnabled) {
            this.notificationEnabled = notificationEnabled;
            return this;
        }

        /**
         * NotificationStyleを取得します。
         * @return NotificationStyle
         */
        public NotificationStyle getNotificationStyle() {
            return notificationStyle;
        }

        /**
         * NotificationStyleを設定します。<br>
         * NotificationStyleに設定可能なパラメータは以下のとおりです。<br>
         *
         * <ol>
         *     <li>通知タイトル</li>
         *     <li>通知を表示時のアイコン</li>
         *     <li>起動するActivityをポップアップにするかどうか</li>
         *     <li>通知時のインテント処理方法</li>
         *     <li>通知サマリー表記</li>
         *     <li>通知チャネルID(Channel ID)</li>
         *     <li>通知チャネル名(Channel Name)</li>
         * </ol>
         * @param notificationStyle NotificationStyle
         * @return Configuration
         * @see NotificationStyle
         */
        public Configuration setNotificationStyle(NotificationStyle notificationStyle) {
            this.notificationStyle = notificationStyle;
            return this;
        }

        /**
         * 各種イベントのコールバックを設定します
         * @param callback コールバック
         */
        public void setCallback(Callback callback) {
            // Unlike the other setters this returns nothing, so it has to be called as a separate
            // statement rather than inside a chain.
            this.callback = callback;
        }

        /**
         * コールバックを取得します
         * @return コールバック
         */
        public Callback getCallback() {
            return callback;
        }

        /***
         * 通知時のプッシュ表現の設定を行うクラスです。<br>
         * @see Configuration#setNotificationStyle(NotificationStyle)
         * @see NotificationOption
         */
        @SuppressWarnings("unused")
        public static class NotificationStyle {
            /**
             * notificationTitle and summaryForStackedNotifications start as null; the other fields
             * have defaults that load also uses when their key is missing.
             */
            private String notificationTitle;
            private String notificationIcon = "";
            private boolean notificationPopupEnabled = false;
            private NotificationOption notificationOption = NotificationOption.MULTIPLE;
            private String summaryForStackedNotifications;
            private String notificationChanelId = "majin";
            private String notificationChanelName = "通知";

            /**
             * Rebuilds a style from the file that save writes, one key per field, passing each
             * value through the public setter. Missing keys fall back to the field defaults,
             * except that a missing summary becomes an empty string here while a new style holds
             * null.
             */
            static NotificationStyle load(Context context) {
                SharedPreferences p = context.getApplicationContext()
                        .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE);

                NotificationStyle style = new NotificationStyle();
                style.setNotificationTitle(p.getString("notificationTitle", null));
                style.setNotificationIcon(p.getString("notificationIcon", ""));
                style.setNotificationPopupEnabled(p.getBoolean("notificationPopupEnabled", false));
                style.setNotificationChanelId(p.getString("notificationChanelId", "majin"));
                style.setNotificationChanelName(p.getString("notificationChanelName", "通知"));

                // Example: a stored "STACK" gives STACK; "stack" or any other unknown name makes
                // valueOf throw, the error is logged and MULTIPLE is kept, so a bad stored value
                // does not stop the rest of loading.
                String stored = p.getString("notificationOption", NotificationOption.MULTIPLE.toString());
                NotificationOption option = NotificationOption.MULTIPLE;
                try {
                    option = NotificationOption.valueOf(stored);
                } catch (IllegalArgumentException e) {
                    PrivoniaInternalLogger.logError(e);
                }
                style.setNotificationOption(option);
                style.setSummaryForStackedNotifications(p.getString("summaryForStackedNotifications", ""));

                return style;
            }

            /**
             * Writes every field so load can rebuild the same style. On Android, putString with
             * null removes the key, so a null title loads back as null but a null summary loads
             * back as an empty string.
             */
            void save(Context context) {
                SharedPreferences.Editor editor = context.getApplicationContext()
                        .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE)
                        .edit();

                editor.putString("notificationTitle", getNotificationTitle());
                editor.putString("notificationIcon", getNotificationIcon());
                editor.putBoolean("notificationPopupEnabled", isNotificationPopupEnabled());
                // The enum constant's name is stored, which is the form NotificationOption.valueOf
                // reads back in load; a null option throws NullPointerException at toString.
                editor.putString("notificationOption", getNotificationOption().toString());
                editor.putString("summaryForStackedNotifications", getSummaryForStackedNotifications());
                editor.putString("notificationChanelId", getNotificationChanelId());
                editor.putString("notificationChanelName", getNotificationChanelName());

                editor.apply();
            }

            public String getNotificationTitle() {
                return notificationTitle;
            }

            /**
             * 通知タイトルを設定します。<br>
             */
            public NotificationStyle setNotificationTitle(String notificationTitle) {
                this.notificationTitle = notificationTitle;
                return this;
            }

            public String getNotificationIcon() {
                return notificationIcon;
            }

            /**
             * 設定例）com.example.app/mipmap/icon_ma_push<br>
             * 通知を表示時のアイコンを設定します。<br>
             */
            public NotificationStyle setNotificationIcon(String drawablePath) {
                // The string is stored as given; nothing here checks that it names an existing
                // drawable.
                this.notificationIcon = drawablePath;
                return this;
            }

            public boolean isNotificationPopupEnabled() {
                return notificationPopupEnabled;
            }

            /**
             * 通知がタップされたときに起動するActivityをpopup形式にするかを設定します。<br>
             * @param popupEnabled 設定値
             */
            public NotificationStyle setNotificationPopupEnabled(boolean popupEnabled) {
                notificationPopupEnabled = popupEnabled;
                return this;
            }

            public NotificationOption getNotificationOption() {
                return notificationOption;
            }

            /**
             * 通知時のインテント処理方法を設定します。<br>
             * @param notificationOption インテント処理方法
             * @see NotificationOption
             */
            public NotificationStyle setNotificationOption(NotificationOption notificationOption) {
                this.notificationOption = notificationOption;
                return this;
            }

            public String getSummaryForStackedNotifications() {
                return summaryForStackedNotifications;
            }

            /**
             * 通知サマリー表記を設定します。<br>
             * @param summaryForStackedNotifications サマリー表記
             */
            public NotificationStyle setSummaryForStackedNotifications(String summaryForStackedNotifications) {
                this.summaryForStackedNotifications = summaryForStackedNotifications;
                return this;
            }

            /**
             * 通知チャネルID(Channel ID)を設定します。<br>
             * Android8以上のプッシュ通知種別として利用します。<br>
             * 初期値：majin
             * @param notificationChanelId チャネルID
             */
            public NotificationStyle setNotificationChanelId(String notificationChanelId) {
                this.notificationChanelId = notificationChanelId;
                return this;
            }

            public String getNotificationChanelId() {
                return notificationChanelId;
            }

            /**
             * チャネルの表記名を設定します。<br>
             * Android8以上のプッシュ通知種別として利用します。<br>
             * 初期値：通知
             * @param notificationChanelName チャネルの名前表記
             */
            public NotificationStyle setNotificationChanelName(String notificationChanelName) {
                this.notificationChanelName = notificationChanelName;
                return this;
            }

            public String getNotificationChanelName() {
                return notificationChanelName;
            }
        }

        /***
         * 通知の表示処理方法
         */
        @SuppressWarnings("UnusedReturnValue")
        public enum NotificationOption {
            /**
             * メッセージは表示されません。
             */
            NONE,
            /**
             * 全てのメッセージが表示されます。（デフォルト）
             */
            MULTIPLE,
            /**
             * 古いメッセージを上書きする形で表示されます。
             */
            OVERWRITE,
            /**
             * メッセージをまとめて表示します。
             */
            STACK;

            /**
             * Maps 0 to 3 in declaration order: 0 NONE, 1 MULTIPLE, 2 OVERWRITE, 3 STACK. Any
             * other number, such as -1 or 4, gives NONE rather than the MULTIPLE default that load
             * and new styles use.
             */
            public static NotificationOption fromInteger(int n) {
                switch (n) {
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
    }

    /**
     * SDKの機能からのコールバックで通知される引数、イベント引数です
     */
    public static class NotificationEvent {
        private String notificationId;
        private String message;
        private JSONObject extra;
        private boolean remoteNotification;

        /**
         * Fields are set once here and only read afterwards. LaunchEventTask passes a null extra
         * and false for remoteNotification when the tap came from a local push.
         */
        public NotificationEvent(String notificationId, String message, JSONObject extra, boolean remoteNotification) {
            this.notificationId = notificationId;
            this.message = message;
            this.extra = extra;
            this.remoteNotification = remoteNotification;
        }

        /**
         * プッシュ通知を送信したときの通知IDを取得します。
         *
         * @return プッシュ通知を送信したときの通知ID
         */
        public String getNotificationId() {
            return notificationId;
        }

        /**
         * プッシュ通知を送信したときの文言を取得します。
         *
         * @return プッシュ通知を送信したときの文言
         */
        public String getMessage() {
            return message;
        }

        /**
         * プッシュ通知が受信をしたときにセットされた情報を取得します。
         *
         * @return プッシュ通知を送信したときにセットされた情報
         */
        public JSONObject getExtra() {
            return extra;
        }

        /**
         * 受信したメッセージがリモートプッシュ通知か否かを取得します。
         * @return リモートプッシュ通知の場合true、ローカル通知の場合false
         */
        public boolean getRemoteNotification() {
            return remoteNotification;
        }

        @Override
        public String toString() {
            // Text for logging; a null extra prints as null, otherwise the JSONObject's own string
            // form is used.
            return "NotificationEvent{" +
                    "notificationId='" + notificationId + '\'' +
                    ", message='" + message + '\'' +
                    ", extra=" + extra +
                    ", isRemoteNotification=" + remoteNotification +
                    '}';
        }
    }

    /**
     * SDKからのイベントを受け取るコールバック
     */
    public interface Callback {
        /**
         * ユーザ登録完了時にコールされます。
         */
        void onRegisterUser();

        /**
         *プッシュ通知の登録が行われました。<br>
         * @see PrivoniaMessaging#setNotificationsEnabled(boolean)
         */
        void onRegisterPush();

        /**
         * プッシュ通知を受信すると呼ばれます。<br>
         *
         * @param event 受け取ったイベント
         * @param foreground 受信時にアプリがフォアグランドに存在していればtrueが設定される
         */
        void onReceiveNotification(NotificationEvent event, boolean foreground);

        /**
         * ユーザがプッシュ通知をタップするとコールされます。この後アプリ画面が表示されます。<br>
         *
         * @param event 発生したイベント
         */
        void onLaunchFromNotification(NotificationEvent event);
    }

    /**
     * SDKの動作を設定して初期化します。
     *
     * @param application カスタムApplicationクラスがあればそのインスタンス
     * @param appId   アプリケーションID
     * @param conf      SDKの動作設定
     * @see PrivoniaMessaging.Configuration
     */
    public static void initialize(Application application, String appId, Configuration conf) {
        // ErrorHandler is set up first so failures in the following steps are reported through it.
        // The appId argument always replaces any id already set on conf, and a null conf fails at
        // setAppId and is caught below.
        try {
            ErrorHandler.init(application);
            conf.setAppId(appId);
            SdkManager.initialize(application, conf);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    /**
     * デフォルトの動作設定でSDKを初期化します。<br>
     *
     *@param application カスタムApplicationクラスがあればそのインスタンス
     * @param appId アプリケーションID
     * @see PrivoniaMessaging.Configuration
     */
    public static void initialize(Application application, String appId) {
        try {
            // Uses a fresh Configuration with its defaults; the three-argument form already
            // catches its own errors, so this catch mainly covers building the Configuration.
            initialize(application, appId, new Configuration());
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    /**
     * プッシュ通知の受信有効/無効を設定します。<br>
     * @param enabled 登録する場合true、解除する場合false
     */
    public static void setNotificationsEnabled(boolean enabled) {
        // The change is applied through SdkManager; on failure the error goes to ErrorHandler and
        // the call returns normally.
        try {
            SdkManager.setNotificationEnabled(enabled);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    /**
     * プッシュ通知の受信登録状況を取得します。<br>
     * @return 受信登録されている場合true
     */
    public static boolean isNotificationsEnabled() {
        try {
            return SdkManager.isNotificationEnabled();
        } catch (Throwable t) {
            ErrorHandler.handle(t);
            // On any failure notifications read as disabled.
            return false;
        }
    }

    /**
     * ローカルプッシュ通知をスケジュールに登録します。
     * ローカルプッシュ通知には、スケジュールを一意に識別するためにスケジュールIDを指定します。
     *
     * @param context コンテキスト
     * @param scheduleId スケジュールID
     * @param date スケジュールの時間
     * @param message 通知内容
     */
    public static void scheduleLocalNotification(Context context, String scheduleId, Date date, String message) {
        try {
            // The arguments reach SdkManager in a different order: message, date, then scheduleId.
            SdkManager.scheduleLocalNotification(context, message, date, scheduleId);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    /**
     * ローカルプッシュ通知をキャンセルします。<br>
     * @param context コンテキスト
     * @param scheduleId キャンセルするスケジュールのID
     */
    public static void cancelLocalNotification(Context context, String scheduleId) {
        try {
            SdkManager.cancelLocalNotification(context, scheduleId);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    /**
     * プッシュ登録IDを取得します。<br>
     * エラー時は空文字列が返ります。
     *
     * @return プッシュ登録ID
     */
    public static String getRegistrationId() {
        try {
            return SdkManager.getRegistrationId();
        } catch (Throwable t) {
            ErrorHandler.handle(t);
            return "";
        }
    }

    /**
     * 任意のページビューを送信します。<br>
     *
     * @param screen URLとして使いたい文字列
     */
    public static void sendPageView(String screen) {
        try {
            // Unlike most entry points here, page view and custom attribute failures are written
            // only to the internal log and not passed to ErrorHandler.
            SdkManager.trackPageView(screen);
        } catch (Throwable t) {
            PrivoniaInternalLogger.logError(t);
        }
    }

    /**
     * ユーザの独自変数を登録・更新します。<br>
     *
     * @param customAttribute カスタマイズされたユーザ情報
     * @see CustomAttribute
     */
    public static void sendCustom(CustomAttribute customAttribute) {
        try {
            SdkManager.trackAttribute(customAttribute);
        } catch (Throwable t) {
            PrivoniaInternalLogger.logError(t);
        }
    }

    /**
     * forAlert is passed through to SdkManager unchanged. Failures go to ErrorHandler.
     */
    public static void requestOverlayPermission(Activity activity, boolean forAlert) {
        try {
            SdkManager.requestOverlayPermission(activity, forAlert);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }
    }

    public static boolean hasOverlayPermission(Activity activity) {
        try {
            return SdkManager.canDrawOverlays(activity);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
            // Returns true when the check itself throws, so a failure reads as permission granted.
            return true;
        }
    }
}
