/*
 * Turns an incoming push payload into a PushMessage and routes it by app state. In the foreground,
 * the registered callback receives a NotificationEvent on the main thread. In the background,
 * SdkManager posts a notification instead, so no message takes both paths.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/*
 * 受け取った通知を処理
 *
 *   1. パラメータを整理して通知データを作成
 *   2. バックグラウンドでなければCallbackを呼ぶ
 *   3. バックグラウンドなら通知を表示する
 *
 */
class PushMessageHandler {

    public void handleMessage(String messageId, Map<String, String> data, Context context) {
        // Writes the id into the caller's map, so data must be mutable; an unmodifiable map throws
        // here.
        data.put("message_id", messageId);
        PushMessage message = new PushMessage(data);
        final JSONObject extra = message.getExtraJson();
        if (!SdkManager.isConfigured()) {
            // Restored first, so the later SdkManager calls in this method run against a
            // configuration.
            SdkManager.restoreConfiguration(context);
        }
        // Read once and captured, so the posted runnable and the notification branch decide on the
        // same value even if the app changes state in between.
        final boolean inBackground = SdkManager.isAppInBackground();
        final PrivoniaMessaging.NotificationEvent event = new PrivoniaMessaging.NotificationEvent(message.messageId, message.body, extra, true);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback listener = SdkManager.getCallback();
                if (listener != null && !inBackground) {
                    listener.onReceiveNotification(event, inBackground);
                }
            }
        });

        if (inBackground) {
            SdkManager.showNotification(context, message, false);
        }
    }
}
