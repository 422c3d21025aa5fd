/*
 * Work queued when a notification is tapped: it posts the app callback with a NotificationEvent to
 * the main thread, records the opened schedule ID through the receiver, and sends a LAUNCH
 * tracking event. Local pushes carry no extra JSON and use their notification id as the schedule
 * ID, and only remote pushes add that ID as the "sched" parameter.
 */
package jp.co.privonia.sdk.messaging;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

class LaunchEventTask extends SafeTask {
    final LaunchActionReceiver receiver;
    final boolean localPush;
    final PushMessage pushMessage;

    LaunchEventTask(LaunchActionReceiver receiver, boolean localPush, PushMessage pushMessage) {
        super();
        this.receiver = receiver;
        this.localPush = localPush;
        this.pushMessage = pushMessage;
    }

    @Override
    public void execute() {
        // コールバックを実行
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The callback is looked up when the posted code runs on the main thread, not when
                // the task was queued.
                PrivoniaMessaging.Callback callback = SdkManager.getCallback();
                if (callback != null) {
                    JSONObject extra = localPush ? null : pushMessage.getExtraJson();
                    callback.onLaunchFromNotification(new PrivoniaMessaging.NotificationEvent(pushMessage.messageId, pushMessage.body, extra, !localPush));
                }
            }
        });

        // Example: a local push with notificationId 42 records "42", while a remote push records
        // its scheduleId string.
        String scheduleId = localPush ? String.valueOf(pushMessage.notificationId) : pushMessage.scheduleId;

        receiver.recordOpen(scheduleId);

        Map<String, Object> parameterMap = RegistrationHelper.buildLaunchParams();

        if (!localPush) {
            parameterMap.put("sched", scheduleId);
        }

        TrackingEvent event = new TrackingEvent(TrackingEvent.EventType.LAUNCH, parameterMap);
        SdkManager.dispatchEvent(event);
    }
}
