/*
 * Keeps the SDK's process-wide state in one private singleton and exposes it through static
 * methods: configuration, callback, preference stores, log sender and lifecycle tracker.
 * initialize applies a configuration supplied by the app and writes it to preferences.
 * initFromPreferences rebuilds a configuration from saved preferences when none is in memory. Both
 * paths go through applyConfiguration. Work that needs a configuration goes to InitGuard, which
 * polls on a background thread until getConfiguration is non-null. The class also schedules and
 * cancels local notifications through AlarmManager, storing each schedule's JSON under its key,
 * and passes incoming messages to the notification builders and the popup.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Callback;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Privonia SDKの状態管理を行う内部コントローラ。
 */
class SdkController {

    /**
     * Created eagerly, so every static accessor can dereference instance without a null check.
     */
    private static final SdkController instance = new SdkController();

    private Configuration configuration;
    private String configurationVersion;
    private SdkPreferenceStore preferences;
    private PreferenceStore registrationStore;
    private LogSender logSender;
    private AppIdentityStore appIdentityStore;
    private Callback callback;
    /**
     * Changed only by markInitialized and markUninitialized. InitGuard waits for the
     * configuration, not for this flag.
     */
    private boolean initialized;

    private LifecycleTracker lifecycleCallbacks;
    private PopupNotifier popupNotifier;

    // 静的クラスの封印
    private SdkController() {}

    /**
     * The order matters. applyConfiguration creates preferences when they are missing,
     * checkFirebaseInstanceId reads them, and syncPreferences then saves the new configuration.
     */
    static void initialize(Application app, final Configuration source) {
        // Devices below API 9 are rejected before any state is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            throw new UnsupportedOperationException("Privonia SDK does not support under Android 2.3.3");

        applyConfiguration(app.getApplicationContext(), source);

        // Depends on instance.preferences, which applyConfiguration has just ensured exists.
        checkFirebaseInstanceId();

        // registerActivityLifecycleCallbacks exists only from API 14. Below that,
        // lifecycleCallbacks stays null and isAppInBackground reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            instance.lifecycleCallbacks = new LifecycleTracker();
            app.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
        }

        // Saves the supplied configuration so that initFromPreferences can rebuild it later.
        syncPreferences();
    }

    /**
     * Runs only while the first-boot flag is set. It deletes the Firebase instance id on a new
     * thread and then asks for a new id and token. The flag is cleared only after all three calls
     * succeed, so an IOException leaves it set and the reset runs again on the next initialize.
     */
    private static void checkFirebaseInstanceId() {
        if (! instance.preferences.isFirstBoot()) return;

        /*
        非同期で不要なトークンを削除
         */
        new Thread(new Runnable() {
            public void run() {

                try {
                    FirebaseInstanceId registrationInstance = FirebaseInstanceId.getInstance();
                    registrationInstance.deleteInstanceId();    // 不要なトークンを削除
                    registrationInstance.getId();
                    registrationInstance.getToken();
                    instance.preferences.markNotFirstBoot();
                } catch (IOException e) {
                    AppInfo.logError(e);
                }

            }
        }).start();

    }

    /**
     * Always replaces the preference store. Then it either refreshes saved preferences from the
     * in-memory configuration, or rebuilds a configuration from preferences when there is none.
     * Saved data at or below MA_1.0.4 is neither overwritten nor used for a rebuild.
     */
    static void initFromPreferences(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            throw new UnsupportedOperationException("Privonia SDK does not support under Android 2.3.3");

        instance.preferences = new SdkPreferenceStore(context);

        if (isConfigured()) {
            if (! isSavedVersionBefore("MA_1.0.4"))
                syncPreferences();
            return;
        }

        // コンフィグが無い場合は、保存済みのデータを使ってオンメモリ設定を補完する
        if (isSavedVersionBefore("MA_1.0.4")) return;

        // Each value falls back to its store default when absent. For example, the title becomes
        // an empty string and the option is read from ordinal 0.
        final Configuration.NotificationStyle ns = new Configuration.NotificationStyle();
        ns.setSummaryForStackedNotifications(instance.preferences.getSummaryForStackedNotifications());
        ns.setNotificationPopupEnabled(instance.preferences.isNotificationPopupEnabled());
        ns.setNotificationOption(instance.preferences.getNotificationOption());
        ns.setNotificationTitle(instance.preferences.getNotificationTitle());
        ns.setNotificationIcon(instance.preferences.getNotificationIcon());

        final Configuration config = new Configuration();
        config.setNotificationStyle(ns);
        config.setNotificationEnabled(instance.preferences.isNotificationEnabled());
        config.setAppId(instance.preferences.getAppId());
        config.setSandboxModeEnabled(instance.preferences.isSandboxModeEnabled());
        // applyConfiguration sets notificationEnabled from preferences again. Here that is the
        // same value just read.
        applyConfiguration(context, config);
    }

    /**
     * putString ignores null strings, so a null title, icon or app id leaves the earlier stored
     * value unchanged.
     */
    private static void syncPreferences() {
        final Configuration.NotificationStyle ns = instance.configuration.getNotificationStyle();
        instance.preferences.setSummaryForStackedNotifications(ns.getSummaryForStackedNotifications());
        instance.preferences.setNotificationPopupEnabled(ns.isNotificationPopupEnabled());
        instance.preferences.setNotificationOption(ns.getNotificationOption());
        instance.preferences.setNotificationTitle(ns.getNotificationTitle());
        instance.preferences.setNotificationIcon(ns.getNotificationIcon());

        instance.preferences.setNotificationEnabled(instance.configuration.isNotificationEnabled());
        instance.preferences.setAppId(instance.configuration.getAppId());
        instance.preferences.setSandboxModeEnabled(instance.configuration.isSandboxModeEnabled());

        // This version stamp is what isSavedVersionBefore compares on later starts.
        instance.preferences.setSaveConfigurationVersion(PrivoniaInternalValues.getSdkVersion());
    }

    static boolean isConfigured() {
        return instance.configuration != null;
    }

    /**
     * 保存済みの設定バージョンが指定バージョン以下ならtrue。
     */
    private static boolean isSavedVersionBefore(String targetVersion) {

        // A null saved version counts as not older.
        final String current = instance.preferences.getSaveConfigurationVersion();
        if (current == null) return false;

        // Removes the prefix and compares three numeric parts from left to right. Against
        // MA_1.0.4, a saved MA_1.0.3 returns true at the third part, MA_1.1.0 returns false at the
        // second part, and an exact match falls through to true.
        final String[] base = targetVersion.replace("MA_", "").split("\\.");
        final String[] check = current.replace("MA_", "").split("\\.");

        // Any string that does not split into exactly three parts is logged and treated as not
        // older.
        if (base.length != 3 || check.length != 3) {
            PrivoniaInternalLogger.error("version string is invalid.");
            return false;
        } else {
            for (int i=0;i<3;i++) {
                final int basePart = Integer.parseInt(base[i]);
                final int checkPart = Integer.parseInt(check[i]);
                if (checkPart < basePart) return true;
                if (checkPart != basePart) return false;
            }
        }

        return true;
    }

    /**
     * Replaces the in-memory state on every call. registrationStore, appIdentityStore and
     * logSender are recreated each time.
     */
    private static void applyConfiguration(Context context, Configuration source) {
        // The style is prepared with the application context before it becomes the live
        // configuration.
        source.getNotificationStyle().prepare(context.getApplicationContext());
        instance.configuration = source;
        instance.callback = source.getCallback();

        // An existing store is kept, so the one set by initFromPreferences survives this call.
        if (instance.preferences == null)
            instance.preferences = new SdkPreferenceStore(context);

        instance.registrationStore = new PreferenceStore(context);
        instance.appIdentityStore = new AppIdentityStore(context);
        instance.logSender = new LogSender(context);

        // 通知設定
        boolean notificationEnabled = instance.preferences.isNotificationEnabled();
        instance.configuration.setNotificationEnabled(notificationEnabled);

        instance.configurationVersion = PrivoniaInternalValues.getSdkVersion();
    }

    /**
     * 登録IDが送信済みならそのIDを、未送信なら空文字列を返す。
     * @return device id generated by Privonia SDK.
     */
    public static String getRegistrationId() {
        return instance.registrationStore.isRegistrationIdSent() ? instance.registrationStore.getRegistrationId() : "";
    }

    /**
     * checker.start runs on an InitGuard thread once a configuration exists, or is dropped with a
     * warning after the wait.
     */
    static void runWhenReady(final RegistrationChecker checker) {
        InitGuard.runWhenInitialized(new GuardedTask() {
            @Override
            public void execute() {
                checker.start();
            }
        });
    }

    static void sendEvent(final TrackingEvent event) {
        InitGuard.runWhenInitialized(new GuardedTask() {
            @Override
            public void execute() {
                event.send();
            }
        });
    }

    public static SdkPreferenceStore getPreferences() {
        return instance.preferences;
    }

    public static PreferenceStore getRegistrationStore() {
        return instance.registrationStore;
    }

    public static Configuration getConfiguration() {
        return instance.configuration;
    }

    static LogSender getLogSender() {
        return instance.logSender;
    }

    static AppIdentityStore getAppIdentityStore() {
        return instance.appIdentityStore;
    }

    public static Callback getCallback() {
        return instance.callback;
    }

    /**
     * Both places are updated, so the live configuration and any later rebuild from preferences
     * agree.
     */
    static void setNotificationEnabled(boolean b) {
        instance.preferences.setNotificationEnabled(b);
        instance.configuration.setNotificationEnabled(b);
    }

    static boolean isNotificationEnabled() {
        return instance.preferences.isNotificationEnabled();
    }

    static void markInitialized() {
        instance.initialized = true;
    }

    static void markUninitialized() {
        instance.initialized = false;
    }

    static boolean isInitialized() {
        return instance.initialized;
    }

    /* ▼Local notification */

    /**
     * ローカルプッシュ通知のスケジュール。上書きを許可する。
     *
     * @param context Any context of Activity, Service, etc.
     * @param message
     * @param time 通知時刻。過去の時刻を指定すると即時に通知される。
     * @param notificationKey あとから取り消すときのキー
     */
    static void scheduleLocalNotification(Context context, String message, Date time, String notificationKey) {
        // Nothing is scheduled or stored while notifications are disabled.
        if (! isNotificationEnabled()) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        JSONObject json = new JSONObject();

        // Cancelling first makes a reused key replace its earlier schedule instead of leaving two
        // alarms.
        cancelLocalNotification(context, notificationKey);  // 上書きを許可する

        // Each schedule gets a new request code. Cancelling later finds it through the intent_id
        // saved in the JSON.
        int requestCode = nextIntentId();

        try {
            json.put("label", notificationKey);
            // The payload stores seconds, while the alarm below is set in milliseconds.
            json.put("scheduled_at", time.getTime() / 1000);    // epoch（sec）に変換
            json.put("schedule_id", UUID.randomUUID().toString());
            json.put("message", message);
            json.put("action", "schedule");
            json.put("intent_id", requestCode);
        } catch (JSONException ex) { ex.printStackTrace(); }

        Envelope env = new Envelope(json);
        Bundle bundle = new Bundle();
        bundle.putSerializable("envelop", env);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction("jp.co.privonia.sdk.push.action.local_send");
        intent.putExtra("message", message);
        intent.putExtra("envelop", bundle);

        // FLAG_CANCEL_CURRENT replaces any pending intent that already exists for this request
        // code.
        PendingIntent pending = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // From KitKat on, set may be deferred, so setExact keeps the requested time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time.getTime(), pending);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time.getTime(), pending);
        }

        // The saved JSON is the only record cancelLocalNotification has of this schedule's request
        // code.
        instance.preferences.storeEnvelope(json.toString(), notificationKey);
    }

    /**
     * AlarmManagerにセットするrequestCode(ユニークなID)をインクリメントして取得。上限に達した場合は1に戻す
     */
    private static int nextIntentId() {

        // An unset counter reads as 0, so the first code is 1. At Integer.MAX_VALUE it wraps to 1,
        // so 0 is never returned. cancelLocalNotification relies on this to treat 0 as no id.
        int counter = instance.preferences.loadIntentIdCounter();

        counter = (Integer.MAX_VALUE == counter) ? 1 : counter + 1;
        instance.preferences.saveIntentIdCounter(counter);

        return counter;
    }

    /**
     * ローカルプッシュ通知のキャンセル。
     *
     * @param context Any context of Activity, Service, etc.
     * @param notificationKey あとから取り消すとき指定したキー
     * @return スケジュールがキャンセルされたかどうか
     */
    static boolean cancelLocalNotification(Context context, String notificationKey) {

        // サーバには送信しない
        final String stored = instance.preferences.loadEnvelope(notificationKey);

        // An empty result means nothing is stored under this key.
        if (TextUtils.isEmpty(stored)) return false;

        int intentId = 0;
        try {
            JSONObject json = new JSONObject(stored);
            // A missing or null intent_id leaves 0, which is rejected below.
            if (json.has("intent_id") && ! json.isNull("intent_id"))
                intentId = json.getInt("intent_id");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }

        if (0 == intentId) return false;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The intent must match the scheduled one in component and action, with the same request
        // code, for FLAG_NO_CREATE to find it. Extras are not part of the match.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction("jp.co.privonia.sdk.push.action.local_send");

        PendingIntent pending = PendingIntent.getBroadcast(
                context, intentId, intent, PendingIntent.FLAG_NO_CREATE);
        // When no pending intent exists, false is returned and the stored envelope is left in
        // place.
        if (pending == null) return false;

        // Cancels both the pending intent and the alarm before the envelope is removed.
        pending.cancel();
        am.cancel(pending);

        instance.preferences.removeEnvelope(notificationKey);

        return true;
    }
    /* ▲ Local notification */

    /* ▼ Internal Notification Service */

    static void showNotification(Context context, NotificationMessage message, boolean fromLocalPush) {

        // The style comes from NotificationStyle.fromContext on each call, not from the in-memory
        // configuration.
        Configuration.NotificationStyle ns = Configuration.NotificationStyle.fromContext(context.getApplicationContext());

        // NONE skips only the system notification. The popup below can still appear.
        if (ns.getNotificationOption() != Configuration.NotificationOption.NONE) {
            NotificationDispatcher.NotificationBuilderFactory factory =
                    new NotificationDispatcher.NotificationBuilderFactory(context.getApplicationContext(), ns);
            NotificationDispatcher.BaseNotificationBuilder builder = factory.createBuilder();
            builder.show(message, fromLocalPush);
        }

        // The popup needs its flag and a backgrounded app. The notifier is created on first use
        // and reused after that.
        if (ns.isNotificationPopupEnabled() && isAppInBackground()) {
            if (instance.popupNotifier == null) {
                instance.popupNotifier = new PopupNotifier(context.getApplicationContext());
            }
            instance.popupNotifier.showNotification(message, fromLocalPush);
        }
    }

    static void dismissPopup(Context context) {
        if (instance.popupNotifier != null) {
            instance.popupNotifier.dismiss();
        }
    }

    /**
     * Acts only on API 23 and later when overlay permission is missing. It may post a toast to the
     * main thread, then opens this package's overlay settings with request code 1. Any Throwable
     * is logged and swallowed.
     */
    static void requestOverlayPermission(Activity activity, boolean didShowToast) {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(activity)) {

                    Context context = activity.getApplicationContext();

                    if (didShowToast) {
                        final String message =
                                ViewLookup.getStringByName(context, "jp_co_privonia_messaging_sdk_req_overlays");

                        MainThreadDispatcher.post(new GuardedTask() {
                            @Override
                            public void execute() {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    activity.startActivityForResult(intent, 1);
                }
            }
        } catch (Throwable t) {
            AppInfo.logError(t);
        }
    }

    /**
     * Returns true below API 23. From API 23 on, the result follows Settings.canDrawOverlays.
     */
    static boolean hasOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                return Settings.canDrawOverlays(activity);
            }
        }
        return true;
    }

    public static boolean isAppInBackground() {
        // ライフサイクル監視が無い場合は常にバックグラウンドとして扱う
        if (instance.lifecycleCallbacks == null) return true;
        return instance.lifecycleCallbacks.isBackground();
    }

    /* ▲ Internal Notification Service */

    /**
    * PV計測
    */
    static void trackPageView(String pageName) {
        // An anonymous HashMap subclass seeded with the screen name, sent as a page-view event
        // once the SDK is ready.
        HashMap<String, Object> data = new HashMap<String, Object>() {
            { put("screen", pageName); }
        };
        sendEvent(new TrackingEvent(TrackingEvent.EventType.PAGEVIEW, data));
    }

    /* ▼ CustomAttribute */

    static void trackCustomAttribute(CustomAttribute event) {
        sendEvent(new TrackingEvent(event));
    }

    /* ▲ CustomAttribute */

    static class InitGuard {

        /**
         * The default of 1000 checks at 10 ms each means waiting up to about 10 seconds.
         */
        static void runWhenInitialized(GuardedTask task) {
            runWhenInitialized(task, 1000);
        }

        /**
         * Starts a new thread for every task, so the task never runs on the caller's thread.
         */
        static void runWhenInitialized(final GuardedTask task, final int timeoutMilliseconds) {
            new Thread(new Runnable() {
                public void run() {
                    if (waitForInitialization(timeoutMilliseconds)) {
                        task.run();
                    } else {
                        PrivoniaInternalLogger.warn("do not process because SDK not yet initialized.");
                    }
                }
            }).start();
        }

        /**
         * SDKの初期化を待つ。10ミリ秒ごとに最大で引数の回数だけ確認する。
         * 初期化された場合は true(=残り回数が1以上)、されなかった場合は false(=残り回数が0以下)を示す。
         */
        private static boolean waitForInitialization(int timeoutMilliseconds) {
            // The loop ends either when a configuration appears or when the count reaches 0, and
            // only a remaining count above 0 means success. A timeout of 0 therefore returns false
            // even when a configuration already exists. An interruption is logged and also gives
            // false.
            try {
                int remaining = timeoutMilliseconds;
                while(SdkController.getConfiguration() == null && remaining > 0) {
                    Thread.sleep(10);
                    remaining--;
                }
                return (remaining > 0);
            } catch(Exception e) {
                PrivoniaInternalLogger.exception(e.getCause());
                return false;
            }
        }
    }
}
