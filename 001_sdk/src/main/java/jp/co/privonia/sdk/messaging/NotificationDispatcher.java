/*
 * Builds and posts a system notification for a push or local message, using one of three builder
 * variants picked from the notification style's option. NotificationBuilderFactory.createBuilder
 * maps the option to a subclass. show then runs buildNotification, which sets the shared title,
 * icon, tap intent and delete intent, asks the subclass for an id through nextId and for the body
 * through applyStyle, and may attach a thumbnail. The id that buildNotification writes into
 * message.notificationId is the one show passes to notify. A fixed id of 0 therefore redraws one
 * entry, while a fresh id adds another. The stacked variant keeps earlier bodies in a separate
 * preference history.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationStyle;

class NotificationDispatcher {

    /**
     * Shows all stored bodies in one inbox-style notification under the fixed id 0, so each new
     * message redraws the same entry with a longer list.
     */
    private static class StackedNotificationBuilder extends BaseNotificationBuilder {

        StackedNotificationBuilder(Context context, NotificationStyle style) {
            super(context, style);
        }

        @Override
        protected int nextId() {
            // The same id on every call makes notify replace the current stacked notification
            // instead of adding a new one.
            return 0;
        }

        @Override
        protected void applyStyle(NotificationCompat.Builder builder, NotificationMessage message) {
            // The history is read before the new body is recorded, so the body is appended to this
            // local list by hand. The list arrives newest first and the current body ends up as
            // its last line.
            List<String> existingBodies = SdkPreferenceStore.NotificationHistory.getNotifications(context);

            SdkPreferenceStore.NotificationHistory.addNotification(context, message.body);
            existingBodies.add(message.body);

            // A first message gives a list of size 1, which gets plain text and no inbox style.
            if (existingBodies.size() < 2) {
                builder.setContentText(message.body);
                return;
            }

            // The summary is used both as the collapsed text and as the inbox footer.
            String summary = buildSummaryText(existingBodies.size());
            builder.setContentText(summary);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(style.getNotificationTitle());

            for (String body: existingBodies) {
                inboxStyle.addLine(body);
            }
            inboxStyle.setSummaryText(summary);

            // Marks the notification as the summary of a group keyed by the app's package name.
            builder.setStyle(inboxStyle).setGroupSummary(true).setGroup(context.getPackageName());
        }

        /**
         * Inserts the body count when the template contains %d. For example, "%d new" with 3
         * bodies gives "3 new". If String.format throws, for instance on an extra specifier that
         * has no argument, the raw template is returned.
         */
        private String buildSummaryText(int length) {
            final String template = style.getSummaryForStackedNotifications();
            if (template.contains("%d")) {
                try {
                    return String.format(template, length);
                } catch (Throwable t) {
                    return template;
                }
            }
            return template;
        }
    }

    /**
     * Shows the plain body under the fixed id 0, so every message replaces the one shown before
     * it.
     */
    private static class OverwriteNotificationBuilder extends BaseNotificationBuilder {

        OverwriteNotificationBuilder(Context context, NotificationStyle style) {
            super(context, style);
        }

        @Override
        protected int nextId() {
            return 0;
        }

        @Override
        protected void applyStyle(NotificationCompat.Builder builder, NotificationMessage message) {
            builder.setContentText(message.body);
        }
    }

    /**
     * Takes a new persisted id for each message, so messages pile up as separate notifications.
     */
    private static class MultipleNotificationBuilder extends BaseNotificationBuilder {

        MultipleNotificationBuilder(Context context, NotificationStyle style) {
            super(context, style);
        }

        @Override
        protected int nextId() {
            return SdkPreferenceStore.NotificationIdStore.nextNotificationId(context.getApplicationContext());
        }

        @Override
        protected void applyStyle(NotificationCompat.Builder builder, NotificationMessage message) {
            builder.setContentText(message.body);
        }
    }

    /**
     * Holds the steps shared by all variants. Subclasses supply only the id and the body layout,
     * and read context and style directly.
     */
    abstract static class BaseNotificationBuilder {

        Context context;
        NotificationStyle style;

        BaseNotificationBuilder(Context context, NotificationStyle style) {
            this.context = context;
            this.style = style;
        }

        /**
         * Building must come first, because buildNotification sets message.notificationId and
         * notify needs that id.
         */
        void show(NotificationMessage message, boolean fromLocalPush) {
            Notification notification = buildNotification(message, fromLocalPush);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(message.notificationId, notification);
        }

        protected abstract int nextId();

        protected abstract void applyStyle(NotificationCompat.Builder builder, NotificationMessage message);

        private Notification buildNotification(NotificationMessage message, boolean fromLocalPush) {
            // On API 26 and later the channel is registered on every build. Registering an
            // existing channel id again does not create a duplicate.
            String channelId = "majin";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "MAJIN", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // This constructor takes no channel, so the channel id is set separately on API 26 and
            // later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }

            String title = style.getNotificationTitle();
            // Falls back to a fixed literal when no title is configured.
            notificationBuilder.setContentTitle((title != null ? title : "タイトル未指定"));
            notificationBuilder.setSmallIcon(getIconResourceId(context, style.getNotificationIcon()));
            notificationBuilder.setTicker(message.body);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setAutoCancel(true);
            // The id is assigned before the pending intents are made, so message already carries
            // it when it is passed to those factories.
            message.notificationId = nextId();

            // Local and remote messages get different tap intents. Both share the same delete
            // intent.
            if (fromLocalPush) {
                notificationBuilder.setContentIntent(LaunchActionReceiver.newLaunchFromLocalPushPendingIntent(context, message));
            } else {
                notificationBuilder.setContentIntent(LaunchActionReceiver.newLaunchFromPushPendingIntent(context, message));
            }
            notificationBuilder.setDeleteIntent(LaunchActionReceiver.newCancelPendingIntent(context));

            applyStyle(notificationBuilder, message);

            // The bitmap is fetched inside this call, before build. A null result leaves the
            // notification without a large icon.
            if (!TextUtils.isEmpty(message.thumbnailUrl)) {
                IconLoader thumbnailLoader = new IconLoader(context);
                Bitmap thumbnailIcon = thumbnailLoader.loadBitmap(message.thumbnailUrl);
                if (thumbnailIcon != null) {
                    notificationBuilder.setLargeIcon(thumbnailIcon);
                }
            }

            Notification notification = notificationBuilder.build();
            return notification;
        }

        // アイコン名が無い、または見つからない場合はシステムのデフォルトアイコン(17301651)を使う
        private int getIconResourceId(Context context, String iconLabel) {
            if (TextUtils.isEmpty(iconLabel))
                return 17301651;

            // Looks the label up as a drawable in the app's own package. getIdentifier returns 0
            // when there is no such resource.
            int iconResId = context.getResources().getIdentifier(iconLabel, "drawable", context.getPackageName());
            if (iconResId == 0)
                return 17301651;

            return iconResId;
        }
    }

    /**
     * Turns the style's option into a builder. showNotification skips the factory when the option
     * is NONE, and any option not listed falls back to the multiple builder.
     */
    static class NotificationBuilderFactory {

        private Context context;
        private NotificationStyle style;

        NotificationBuilderFactory(Context context, NotificationStyle style) {
            this.context = context;
            this.style = style;
        }

        BaseNotificationBuilder createBuilder() {
            switch (style.getNotificationOption()) {
                case MULTIPLE:
                    return new MultipleNotificationBuilder(context, style);
                case STACK:
                    return new StackedNotificationBuilder(context, style);
                case OVERWRITE:
                    return new OverwriteNotificationBuilder(context, style);
                default:
                    return new MultipleNotificationBuilder(context, style);
            }
        }
    }
}
