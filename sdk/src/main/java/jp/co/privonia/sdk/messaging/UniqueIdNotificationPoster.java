/*
 * Gives every notification a fresh id from SdkPreferences.NotificationIdGenerator, so notify adds
 * each push beside earlier ones instead of replacing them; the body becomes the plain content
 * text.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * 固有の通知IDを使用して通知を複数扱う
 */
class UniqueIdNotificationPoster extends NotificationPoster {
    UniqueIdNotificationPoster(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
        super(context, style);
    }

    @Override
    protected int getNotificationId() {
        return SdkPreferences.NotificationIdGenerator.nextNotificationId(context.getApplicationContext());
    }

    @Override
    protected void buildContent(NotificationCompat.Builder builder, PushMessage message) {
        builder.setContentText(message.body);
    }
}
