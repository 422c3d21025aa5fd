/*
 * Picks the NotificationPoster implementation for a style's notification option and builds a new
 * poster on each createNotifier call.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationStyle;

class NotifierFactory {
  private Context context;
  private NotificationStyle style;

  NotifierFactory(Context context, NotificationStyle style) {
    this.context = context;
    this.style = style;
  }

  NotificationPoster createNotifier() {
    NotificationPoster notificationPoster;
    switch (this.style.getNotificationOption()) {
      case STACK: {
        notificationPoster = new StackedNotificationPoster(this.context, this.style);
      }
      break;
      case OVERWRITE: {
        notificationPoster = new SimpleNotificationPoster(this.context, this.style);
      }
      break;
      // MULTIPLE and every option without its own case, NONE included, get a
      // UniqueIdNotificationPoster.
      case MULTIPLE:
      default: {
        notificationPoster = new UniqueIdNotificationPoster(this.context, this.style);
      }
      break;
    }
    return notificationPoster;
  }
}
