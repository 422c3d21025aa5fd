/*
 * Keeps a history of push bodies in SdkPreferences and shows it in one notification. The new body
 * is saved, then every saved line plus the new one is listed. The fixed id makes each post replace
 * the previous stack.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * 通知を積み上げる（スタック処理）
 *   → notificationIdが常に一定
 *   → InboxStyle をセットし、複数表示対応を図る
 *
 */
class StackedNotificationPoster extends NotificationPoster {
    StackedNotificationPoster(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
        super(context, style);
    }

    @Override
    protected int getNotificationId() {
        return 0;
    }

    @Override
    protected void buildContent(NotificationCompat.Builder builder, PushMessage message) {

        // Loaded before saving, so the list lacks the new body until it is appended below; with
        // two saved bodies, the list ends with 3 entries.
        List<String> messages = SdkPreferences.SavedNotifications.loadNotifications(context);
        SdkPreferences.SavedNotifications.saveNotification(context, message.body);
        messages.add(message.body);

        // A single message with no history gets plain text and no inbox style.
        if(messages.size() < 2) {
            builder.setContentText(message.body);
            return;
        }
        String summary = buildSummaryText(messages.size());
        builder.setContentText(summary);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(style.getNotificationTitle());
        for (String msg : messages) {
            inboxStyle.addLine(msg);
        }
        inboxStyle.setSummaryText(summary);
        builder.setStyle(inboxStyle).setGroupSummary(true).setGroup(context.getPackageName());
    }

    private String buildSummaryText(int messageLength) {
        String summary = style.getSummaryForStackedNotifications();
        // With the template "%d messages" and 3 entries, the text becomes "3 messages"; a template
        // that String.format rejects is returned unformatted.
        if (summary.contains("%d")) {
            try {
                summary = String.format(summary, messageLength);
            } catch (Throwable t) {
                // 何もしない
            }
        }
        return summary;
    }
}
