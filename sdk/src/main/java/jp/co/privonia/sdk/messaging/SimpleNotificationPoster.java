/*
 * Gives NotificationPoster a fixed id and uses the message body as the content text.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * 単純な通知
 * notificationIdが常に一定
 *   → 上書きされるので最新の1件のみ表示
 *
 */
class SimpleNotificationPoster extends NotificationPoster {
    SimpleNotificationPoster(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
        super(context, style);
    }

    @Override
    protected int getNotificationId() {
        return 0;
    }

    @Override
    protected void buildContent(NotificationCompat.Builder builder, PushMessage message) {
        builder.setContentText(message.body);
    }
}
