/*
 * Receives the broadcast for a scheduled local notification, rebuilds the message from the
 * serialized Envelope, and saves the message label as the schedule ID. In the foreground, the app
 * callback gets the event on the main thread; in the background, a notification is shown instead.
 */
package jp.co.privonia.sdk.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any failure, such as a missing bundle extra, is logged and the broadcast is dropped.
            handleIntent(context, intent);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    void handleIntent(final Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (action.equals("jp.co.privonia.sdk.push.action.local_send")) {
            Bundle bundle = intent.getBundleExtra("envelop");
            Envelope envelop = (Envelope)bundle.getSerializable("envelop");

            if(envelop == null) return;

            final NotificationMessage message = new NotificationMessage(envelop.getPayload());

            final JSONObject extra = message.getExtraJson();
            // Here the schedule ID is the message label, not its notification ID.
            final String scheduleId = message.label;

            if (!SdkController.isConfigured()) {
                SdkController.initFromPreferences(context.getApplicationContext());
            }

            // save scheduled Id.
            AudienceDistributionPreferenceStore preferences = SdkController.getPreferences();
            // The schedule ID is saved in both cases, before the foreground check.
            preferences.setScheduleId(scheduleId);

            // Read once and captured, so the posted callback and the notification branch act on
            // the same state even if the app changes state between them.
            final boolean inBackground = SdkController.isAppInBackground();

            final PrivoniaMessaging.NotificationEvent event = new PrivoniaMessaging.NotificationEvent(message.messageId, message.body, extra, false);

            MainThreadDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    PrivoniaMessaging.Callback callback = SdkController.getCallback();
                    // The callback fires only while in the foreground, so it always receives
                    // false. In the background, the notification is shown instead.
                    if (callback != null && !inBackground) {
                        callback.onReceiveNotification(event, inBackground);
                    }
                }
            });

            if (inBackground) {
                SdkController.showNotification(context.getApplicationContext(), message, true);
            }

        }
    }
}
