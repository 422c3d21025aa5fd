/*
 * Builds and posts one system notification for a push message, while subclasses choose the
 * notification id and the body content. showNotification calls createNotification, which registers
 * the channel and fills in the title, icon, ticker, and tap and dismiss intents from the shared
 * style. It then calls the subclass's getNotificationId and buildContent, and adds a thumbnail if
 * one loads. The chosen id is stored on the message and reused for notify, so an equal id replaces
 * an earlier notification and a new id adds one.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

abstract class NotificationPoster {
    Context context;

    PrivoniaMessaging.Configuration.NotificationStyle style;

    NotificationPoster(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
        this.context = context;
        this.style = style;
    }

    //region サブクラスで実装すべきもの

    protected abstract int getNotificationId();

    protected abstract void buildContent(NotificationCompat.Builder builder, PushMessage message);

    //endregion

    private Notification createNotification(PushMessage message, boolean isLocalPush) {

        // 通知チャンネルの設定
        String notificationChannelId = style.getNotificationChanelId();
        String notificationChannelName = style.getNotificationChanelName();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel whose id already exists does not
        // duplicate it, so this can run on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(notificationChannelId, notificationChannelName,
                            NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(notificationChannelId);
        }

        String title = style.getNotificationTitle();

        // A style without a title still gets visible text; the popup uses the same fallback.
        if (title == null) {
            title = "タイトル未指定";
        }

        builder.setContentTitle(title);
        builder.setSmallIcon(getIconResource(context, style.getNotificationIcon()));
        builder.setTicker(message.body);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // Stored on the message before the pending intents are built from it and before
        // showNotification passes it to notify.
        message.notificationId = getNotificationId();

        // タップイベントのIntent設定 
        if (isLocalPush) {
            builder.setContentIntent(LaunchActionReceiver.newLaunchFromLocalPushPendingIntent(context, message));
        } else {
            builder.setContentIntent(LaunchActionReceiver.newLaunchFromPushPendingIntent(context, message));
        }
        builder.setDeleteIntent(LaunchActionReceiver.newCancelPendingIntent(context));

        // Runs after the common fields are set, so the subclass's content text and style are
        // applied on top of them.
        buildContent(builder, message);

        if (!TextUtils.isEmpty(message.thumbnailUrl)) {
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader(context);
            // A thumbnail that fails to load (null) leaves the notification without a large icon
            // instead of blocking it.
            Bitmap thumbnail = thumbnailLoader.loadThumbnail(message.thumbnailUrl);
            if (thumbnail != null) {
                builder.setLargeIcon(thumbnail);
            }
        }

        return builder.build();
    }

    private int getIconResource(Context context, String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return android.R.drawable.sym_def_app_icon;
        }
        // getIdentifier returns 0 when no drawable of that name exists in the app package; the
        // empty-name case and the 0 case both fall back to the platform default app icon, because
        // a notification needs a valid small icon.
        int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        if (iconResId == 0) {
            iconResId = android.R.drawable.sym_def_app_icon;
        }
        return iconResId;
    }

    void showNotification(PushMessage message, boolean isLocalPush) {
        Notification notification = createNotification(message, isLocalPush);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(message.notificationId, notification);
    }

}
