/*
 * Handles taps on push and local notifications and their cancel action. Static factories build the
 * broadcast intents and PendingIntents that notifications carry. On a tap, onReceive clears shown
 * notifications and opens the configured or default launch activity. It also queues work that runs
 * once the controller is initialized: the app callback on the main thread and a LAUNCH tracking
 * event with the schedule ID. Any failure is logged, and the app is still opened when a launch
 * intent can be resolved.
 */
package jp.co.privonia.sdk.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class LaunchActionReceiver extends BroadcastReceiver {
    public static IntentFilter newFilter() {
        // Lists the same three action strings that the intent factories set; handleIntent tells
        // them apart by string comparison.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        filter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        filter.addAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return filter;
    }

    public static Intent newLaunchFromPushIntent(Context context, NotificationMessage message) {
        Intent intent = new Intent(context, LaunchActionReceiver.class);
        intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        // The raw message text lets the receiver rebuild the NotificationMessage, and the
        // notification ID lets it cancel the shown notification.
        intent.putExtra("message_original", message.original);
        intent.putExtra("notification_id", message.notificationId);
        return intent;
    }

    public static Intent newLaunchFromLocalPushIntent(Context context, NotificationMessage message) {
        Intent intent = new Intent(context, LaunchActionReceiver.class);
        intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        intent.putExtra("message_original", message.original);
        // No notification_id extra is added, so local launches read -1 and skip the cancel step.
        return intent;
    }

    public static Intent newCancelIntent(Context context) {
        final Intent i = new Intent(context, LaunchActionReceiver.class);
        i.setAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return i;
    }

    public static PendingIntent newLaunchFromPushPendingIntent(Context context, NotificationMessage message) {
        // Android treats PendingIntents that differ only in extras as the same one, so the request
        // code keeps each notification's intent separate. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing intent that has the same code.
        return PendingIntent.getBroadcast(context, message.getScheduleIdValue(), newLaunchFromPushIntent(context, message), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent newLaunchFromLocalPushPendingIntent(Context context, NotificationMessage message) {
        return PendingIntent.getBroadcast(context, message.notificationId, newLaunchFromLocalPushIntent(context, message), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent newCancelPendingIntent(Context context) {
        // Request code 0 is fixed, so every cancel intent maps to one shared PendingIntent.
        return PendingIntent.getBroadcast(context, 0, newCancelIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getLauncherIntent(Context context) {
        String packageName = context.getPackageName();
        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // callers stop in that case.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    private Intent resolveLaunchIntent(Context context) {
        Intent launchIntent;
        String activityName = PrivoniaMessaging.Configuration.getNotificationLaunchActivity(context);
        // An empty stored name, which is the default when none was set, falls back to the launcher
        // activity. So does a name that no longer resolves to a class.
        if (TextUtils.isEmpty(activityName)) {
            launchIntent = getLauncherIntent(context);
        } else {
            try {
                launchIntent = new Intent(context, Class.forName(activityName));
            } catch (ClassNotFoundException e) {
                launchIntent = getLauncherIntent(context);
            }
        }
        return launchIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleIntent(context, intent);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
            // Even after an error in parsing or the controller, the receiver still tries to open
            // the app, so the tap is not lost.
            launchFallback(context);
        }
    }

    private void handleIntent(final Context context, Intent intent) {
        if (!SdkController.isConfigured()) {
            // A receiver can run in a process where the controller was never configured, so it is
            // rebuilt from stored preferences before anything else.
            SdkController.initFromPreferences(context.getApplicationContext());
        }

        String action = intent.getAction();
        // Cancel only clears the notification history; no activity is opened.
        if (action.equals("jp.co.privonia.sdk.messaging.action.launch_cancel")) {
            NotificationHistory.instance.clearNotifications(context);
            return;
        }

        Intent launchIntent = resolveLaunchIntent(context);
        if (launchIntent == null) return;

        String original = intent.getStringExtra("message_original");
        int id = intent.getIntExtra("notification_id", -1);

        final NotificationMessage message;
        try {
            message = new NotificationMessage(original);
        } catch (IllegalArgumentException e) {
            // A message that cannot be parsed still opens the app, but no callback or tracking
            // event follows.
            AppInfo.logError(e);
            startLaunchActivity(context, launchIntent);
            return;
        }

        NotificationHistory.instance.clearNotifications(context);

        // Only remote push intents carry notification_id; the -1 default skips cancelling.
        if (id >= 0) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
        }

        final boolean fromLocal = isLocalPush(action);

        // The callback and the event wait for initialization, while the launch activity below
        // starts without waiting.
        SdkController.initGuard.runWhenInitialized(new GuardedTask() {
            @Override
            public void execute() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PrivoniaMessaging.Callback callback = SdkController.getCallback();
                        if (callback != null) {
                            // Local notifications pass no extra JSON and are flagged as not
                            // remote.
                            JSONObject extra = fromLocal ? null : message.getExtraJson();
                            callback.onLaunchFromNotification(new PrivoniaMessaging.NotificationEvent(message.messageId, message.body, extra,
                                    !fromLocal));
                        }
                    }
                });

                // For a local push, the notification ID becomes the schedule ID, so ID 7 saves
                // "7". Only remote pushes add the ID to the params as "sched".
                final String scheduleId = fromLocal ? String.valueOf(message.notificationId) : message.scheduleId;
                saveScheduleId(scheduleId);
                Map<String, String> params = RegistrationUtil.buildLaunchParams();
                if (!fromLocal) {
                    params.put("sched", scheduleId);
                }
                SdkController.sendEvent(new TrackingEvent(TrackingEvent.EventType.LAUNCH, params));
            }
        });

        // Set after this receiver has queued its own LAUNCH event. LifecycleTracker sees the flag
        // and does not send a second one; only a start from the background reaches that check.
        if (SdkController.isAppInBackground()) {
            SdkController.markInitialized();
        }

        startLaunchActivity(context, launchIntent);
    }

    private boolean isLocalPush(String action) {
        return action.equals("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
    }

    private void saveScheduleId(String scheduleId) {
        // A null or empty schedule ID is not saved, which keeps any earlier value.
        if (TextUtils.isEmpty(scheduleId)) return;
        AudienceDistributionPreferenceStore preferences = SdkController.getRegistrationStore();
        preferences.setScheduleId(scheduleId);
    }

    private void startLaunchActivity(final Context context, final Intent intent) {
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK. setFlags also
        // replaces any flags the resolved intent already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainThreadDispatcher.post(new GuardedTask() {
            @Override
            public void execute() {
                context.startActivity(intent);
            }
        });
    }

    private void launchFallback(Context context) {
        try {
            Intent intent = resolveLaunchIntent(context);
            if (intent == null) return;
            startLaunchActivity(context, intent);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }
}
