/*
 * Handles taps on SDK notifications and their dismissal. The static factories build explicit
 * broadcast intents and PendingIntents for remote pushes, local pushes and cancel; onReceive then
 * clears saved notifications, cancels the tapped one, queues a LaunchEventTask and starts the
 * chosen launch activity on the main thread. A cancel broadcast only clears the saved
 * notifications. Any throwable is logged and falls back to just starting the launch activity.
 */
package jp.co.privonia.sdk.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * 情報配信のプッシュ通知でアプリを起動する処理を行うレシーバ
 */
public class LaunchActionReceiver extends BroadcastReceiver {

    /**
     * The filter covers the three actions that the intent factories below use.
     */
    public static IntentFilter newFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        f.addAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        f.addAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return f;
    }

    public static Intent newLaunchFromPushIntent(Context appContext, PushMessage pushMessage) {
        Intent i = new Intent(appContext, LaunchActionReceiver.class);
        i.setAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        // Only the remote-push intent carries a notification id, so handleIntent can cancel that
        // notification; the local-push intent has none and reads as -1 there.
        i.putExtra("message_original", pushMessage.original);
        i.putExtra("notification_id", pushMessage.notificationId);
        return i;
    }

    public static Intent newLaunchFromLocalPushIntent(Context appContext, PushMessage pushMessage) {
        Intent i = new Intent(appContext, LaunchActionReceiver.class);
        i.setAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        i.putExtra("message_original", pushMessage.original);
        return i;
    }

    public static Intent newCancelIntent(Context appContext) {
        Intent i = new Intent(appContext, LaunchActionReceiver.class);
        i.setAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return i;
    }

    public static PendingIntent newLaunchFromPushPendingIntent(Context appContext, PushMessage pushMessage) {
        int flags;

        // for Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // there; FLAG_UPDATE_CURRENT makes a later push with the same request code replace the
            // extras of the earlier one.
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The request code is the parsed schedule ID, so pushes whose parsed IDs differ get
        // separate PendingIntents rather than sharing one.
        return PendingIntent.getBroadcast(appContext, pushMessage.parseScheduleId(), newLaunchFromPushIntent(appContext, pushMessage), flags);
    }

    public static PendingIntent newLaunchFromLocalPushPendingIntent(Context appContext, PushMessage pushMessage) {
        int flags;

        // for Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Local pushes use their notificationId as the request code instead of a schedule ID.
        return PendingIntent.getBroadcast(appContext, pushMessage.notificationId, newLaunchFromLocalPushIntent(appContext, pushMessage), flags);
    }

    public static PendingIntent newCancelPendingIntent(Context appContext) {
        int flags;

        // for Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Cancel uses the fixed request code 0; on Android 12 and later no update flag is set,
            // so an existing cancel PendingIntent is reused as it is, which is harmless because
            // the intent carries no extras.
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.getBroadcast(appContext, 0, newCancelIntent(appContext), flags);
    }

    private Intent getLaunchIntent(Context appContext) {
        String packageName = appContext.getPackageName();
        PackageManager pm = appContext.getPackageManager();
        return pm.getLaunchIntentForPackage(packageName);
    }

    /**
     * A stored activity class name is used if Class.forName resolves it; an empty name or a
     * missing class falls back to the package's launcher intent, which can be null.
     */
    private Intent getNotificationLaunchIntent(Context appContext) {
        String activity = PrivoniaMessaging.Configuration.getNotificationLaunchActivity(appContext);

        if (!TextUtils.isEmpty(activity)) {
            try {
                return new Intent(appContext, Class.forName(activity));
            } catch (ClassNotFoundException ignored) {
            }
        }

        return getLaunchIntent(appContext);
    }

    private void handleIntent(final Context appContext, Intent intent) {
        if (!SdkManager.isConfigured()) {
            SdkManager.restoreConfiguration(appContext.getApplicationContext());
        }

        // A null action would throw at equals; onReceive catches that and falls back to starting
        // the launch activity.
        String action = intent.getAction();

        // キャンセル時は溜まっている通知をクリアして終了する
        if (action.equals("jp.co.privonia.sdk.messaging.action.launch_cancel")) {
            SdkPreferences.SavedNotifications.clearNotifications(appContext);
            return;
        }

        Intent launchIntent = getNotificationLaunchIntent(appContext);
        if (launchIntent == null) {
            return;
        }

        String originalContent = intent.getStringExtra("message_original");
        // -1 when the extra is absent, as for local pushes, and the cancel step below is then
        // skipped.
        int notificationId = intent.getIntExtra("notification_id", -1);

        PushMessage message;
        try {
            // A payload that PushMessage rejects still opens the app, but no launch event is
            // queued and saved notifications are kept.
            message = new PushMessage(originalContent);
        } catch (IllegalArgumentException e) {
            ErrorHandler.handle(e);
            // Activityの起動
            startLaunchActivity(appContext, launchIntent);
            return;
        }

        // 余分に溜まっている通知をクリアする
        SdkPreferences.SavedNotifications.clearNotifications(appContext);
        // クリックされた通知をクリアする
        if (notificationId >= 0) {
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }

        boolean localPush = isLocalPush(action);

        // 起動イベントの処理を登録する
        SdkManager.taskRunner.runWhenReady(new LaunchEventTask(this, localPush, message));

        // Only a start from the background sends a launch event that the flag can stand for.
        if (SdkManager.isAppInBackground()) {
            SdkManager.markVisible();
        }

        // Activityの起動
        startLaunchActivity(appContext, launchIntent);
    }

    private boolean isLocalPush(String action) {
        return action.equals("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
    }

    /**
     * 開封された通知のスケジュールIDを記録します。
     *
     * @param scheduleId 通知のスケジュールID
     */
    void recordOpen(String scheduleId) {
        // A null or empty ID is skipped, so a schedule ID stored earlier stays in place.
        if (!TextUtils.isEmpty(scheduleId)) {
            SdkManager.getRegistrationPrefs().setScheduleId(scheduleId);
        }
    }

    private void startLaunchActivity(final Context appContext, final Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
        // rather than an activity; setFlags also replaces any flags already on the launcher
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainThread.post(new SafeTask() {
            @Override
            public void execute() {
                appContext.startActivity(intent);
            }
        });
    }

    /**
     * Catches everything itself because it runs inside onReceive's catch block, where a second
     * throw would escape the receiver.
     */
    private void fallbackLaunch(Context appContext) {
        try {
            final Intent launchIntent = getNotificationLaunchIntent(appContext);
            if (launchIntent == null) {
                return;
            }

            startLaunchActivity(appContext, launchIntent);

        } catch (Throwable t) {
            PrivoniaInternalLogger.logError(t);
        }
    }

    @Override
    public void onReceive(Context appContext, Intent intent) {
        try {
            // Every throwable from handling is caught, so a broken intent or payload still opens
            // the app through fallbackLaunch.
            handleIntent(appContext, intent);
        } catch (Throwable t) {
            PrivoniaInternalLogger.logError(t);
            fallbackLaunch(appContext);
        }
    }
}
