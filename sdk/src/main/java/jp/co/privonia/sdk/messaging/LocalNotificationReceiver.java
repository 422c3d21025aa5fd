package jp.co.privonia.sdk.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public LocalNotificationReceiver() {
        super();
    }

    void handleLocalPush(Context appContext, Intent intent) {

        // Other actions are ignored. A null action throws here, and onReceive only logs it.
        if (!intent.getAction().equals("jp.co.privonia.sdk.push.action.local_send")) {
            return;
        }

        // The message sits in a Bundle extra and a Serializable, both keyed "envelop". A missing
        // bundle throws, and onReceive logs it.
        ScheduledMessage scheduledMessage = (ScheduledMessage) intent.getBundleExtra("envelop").getSerializable("envelop");
        if (scheduledMessage == null) {
            return;
        }

        PushMessage pushMessage = new PushMessage(scheduledMessage.toJsonString());
        JSONObject extra = pushMessage.getExtraJson();
        String scheduleId = pushMessage.label;

        if (!SdkManager.isConfigured()) {
            SdkManager.restoreConfiguration(appContext.getApplicationContext());
        }

        // Once the notification has fired, the stored envelope for this schedule label is dropped.
        SdkManager.getPreferences().removeLocalEnvelope(scheduleId);

        // Read once before posting, so the callback and the notification decision see the same
        // value.
        final boolean background = SdkManager.isAppInBackground();

        final PrivoniaMessaging.NotificationEvent event = new PrivoniaMessaging.NotificationEvent(pushMessage.messageId, pushMessage.body, extra, false);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback callback = SdkManager.getCallback();
                // The callback fires only in the foreground, so its second argument is always
                // false. In the background a notification is shown instead.
                if (callback != null && !background) {
                    callback.onReceiveNotification(event, background);
                }
            }
        });
        if (background) {
            SdkManager.showNotification(appContext.getApplicationContext(), pushMessage, true);
        }
    }

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleLocalPush(context, intent);
        } catch (Throwable t) {
            PrivoniaInternalLogger.logError(t);
        }
    }
}
