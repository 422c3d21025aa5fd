/*
 * Shows a full-screen overlay popup for an incoming notification message, which can appear over
 * the lock screen, and wakes the screen while it is up. showNotification works on a new background
 * thread: it takes the wake lock (below Lollipop it also disables the keyguard) and loads the
 * optional thumbnail, then hands view building to the main thread. Each popup is added through the
 * WindowManager and tracked in addedViews. The positive button clears every popup and broadcasts a
 * launch intent, the negative button removes only its own popup, and both release the locks taken
 * at the start.
 */
package jp.co.privonia.sdk.messaging;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class PopupNotifier {
    private Context context;
    private WindowManager windowManager;
    private KeyguardManager keyguardManager;
    private WindowManager.LayoutParams layoutParams;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private PrivoniaMessaging.Configuration.NotificationStyle notificationStyle;
    /**
     * Popups currently attached to the window manager; removePopupView and removeAllViews only
     * detach views listed here, keeping the list and the window in step.
     */
    private List<View> addedViews = new ArrayList<View>();
    private KeyguardManager.KeyguardLock keyguardLock;

    PopupNotifier(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The style is read once here, so later style changes are not seen by this instance.
        notificationStyle = PrivoniaMessaging.Configuration.NotificationStyle.fromContext(this.context.getApplicationContext());

        // From Android O (API 26) on, overlay windows from apps must use TYPE_APPLICATION_OVERLAY;
        // older versions use TYPE_SYSTEM_ALERT.
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // A full-screen translucent window; FLAG_SHOW_WHEN_LOCKED and FLAG_DISMISS_KEYGUARD let it
        // appear over the lock screen, and FLAG_LAYOUT_IN_SCREEN lays it out over the whole
        // screen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
    }

    void showNotification(final NotificationMessage message, final boolean localPush) {
        new Thread(new GuardedTask() {
            @Override
            public void execute() {
                // Locks are taken first so the screen is already waking while the keyguard check
                // and thumbnail download run.
                acquireLocks();

                // On Lollipop and later the keyguard is never disabled, so a locked device gets no
                // popup and the locks are dropped at once; below Lollipop the popup is shown on a
                // black background instead.
                final boolean keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
                if (keyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    releaseLocks();
                    return;
                }

                // The download stays on this background thread and only the finished bitmap is
                // passed on; a null or empty URL leaves the bitmap null.
                final String thumbnailUrl = message.thumbnailUrl;
                Bitmap bitmap;
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    IconLoader loader = new IconLoader(context);
                    bitmap = loader.loadBitmap(thumbnailUrl);
                } else {
                    bitmap = null;
                }

                final Bitmap finalBitmap = bitmap;
                // Views are created and added on the main thread, as Android requires for UI work.
                MainThreadDispatcher.runOnMainThread(new GuardedTask() {
                    @Override
                    public void execute() {
                        View view = ViewLookup.inflateLayout(context, "jp_co_privonia_messaging_sdk_notification_popup");

                        ImageView iconView = (ImageView) ViewLookup.findViewByName(context, view, "jp_co_privonia_messaging_sdk_notification_popup_icon");
                        // A configured icon drawable is set first and a downloaded thumbnail
                        // replaces it; with neither, the layout's own image remains.
                        if (getIconResId() != 0) {
                            iconView.setImageResource(getIconResId());
                        }
                        if (finalBitmap != null) {
                            iconView.setImageBitmap(finalBitmap);
                        }
                        if (keyguardLocked) {
                            view.setBackgroundColor(Color.BLACK);
                        }

                        TextView titleTextView = (TextView) ViewLookup.findViewByName(context, view, "jp_co_privonia_messaging_sdk_notification_popup_name");
                        String notificationTitle = notificationStyle.getNotificationTitle();
                        titleTextView.setText(notificationTitle != null ? notificationTitle : "タイトル未指定");

                        TextView textView = (TextView) ViewLookup.findViewByName(context, view, "jp_co_privonia_messaging_sdk_notification_popup_text");
                        textView.setText(message.body != null ? message.body : "");

                        Button positiveButton = (Button) ViewLookup.findViewByName(context, view, "jp_co_privonia_messaging_sdk_popup_button_positive");
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                releaseLocks();
                                removeAllViews();

                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
                                // The receiver is registered just before sending so this broadcast
                                // has a listener; localPush selects which launch intent is built
                                // from the message.
                                localBroadcastManager.registerReceiver(new LaunchActionReceiver(), LaunchActionReceiver.newFilter());
                                if (localPush) {
                                    localBroadcastManager.sendBroadcast(LaunchActionReceiver.newLaunchFromLocalPushIntent(context, message));
                                } else {
                                    localBroadcastManager.sendBroadcast(LaunchActionReceiver.newLaunchFromPushIntent(context, message));
                                }
                            }
                        });

                        Button negativeButton = (Button) ViewLookup.findViewByName(context, view, "jp_co_privonia_messaging_sdk_popup_button_negative");
                        // The popup root is stored as the button's tag so that, with several
                        // popups shown, the click removes exactly the one it belongs to.
                        negativeButton.setTag(view);
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View viewToRemove = (View)v.getTag();
                                releaseLocks();
                                removePopupView(viewToRemove);
                            }
                        });

                        addPopupView(view);
                    }
                });
            }
        }).start();
    }

    /**
     * Resolves the configured icon name to a drawable id in the app's own package; 0 means none,
     * for an empty name or no matching drawable.
     */
    private int getIconResId() {
        String iconName = notificationStyle.getNotificationIcon();
        if (TextUtils.isEmpty(iconName)) {
            return 0;
        }

        int drawableId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (drawableId == 0) {
            return 0;
        }

        return drawableId;
    }

    private void addPopupView(View view) {
        windowManager.addView(view, layoutParams);
        addedViews.add(view);
    }

    private void removePopupView(View view) {
        // A view not tracked here is skipped, so a view already cleared by removeAllViews never
        // reaches removeView a second time.
        if (addedViews.contains(view)) {
            windowManager.removeView(view);
            addedViews.remove(view);
        }
    }

    private void removeAllViews() {
        // The iterator's own remove drops entries during the loop without a
        // ConcurrentModificationException.
        for (Iterator<View> iterator = addedViews.iterator(); iterator.hasNext(); ) {
            View view = iterator.next();
            if (view != null) {
                windowManager.removeView(view);
                iterator.remove();
            }
        }
    }

    public void dismiss() {
        removeAllViews();
    }

    private void acquireLocks() {
        acquireWakeLock();
        // The keyguard is only disabled below Lollipop, matching the early return in
        // showNotification for locked devices on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            disableKeyguard();
        }
    }

    private void releaseLocks() {
        releaseWakeLock();
        // Uses the same version check as acquireLocks, so the keyguard is re-enabled exactly where
        // it was disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reenableKeyguard();
        }
    }

    /**
     * Each call replaces the field with a new wake lock, so the earlier one is released first.
     * ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly after
     * release.
     */
    private void acquireWakeLock() {
        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "jp_co_privonia_messaging_sdk"
        );
        wakeLock.acquire();

        // Released after 10 s if no popup button has released it before.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling its own Timer lets the timer's thread end after this single run.
                timer.cancel();
                releaseWakeLock();
            }
        }, 10000);
    }

    private void disableKeyguard() {
        // A new lock object replaces the field on each call; reenableKeyguard acts on the latest
        // one.
        keyguardLock = keyguardManager.newKeyguardLock("jp_co_privonia_messaging_sdk");
        keyguardLock.disableKeyguard();
    }

    private void releaseWakeLock() {
        // The isHeld check prevents a second release, since both the timer and a button can call
        // this; releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void reenableKeyguard() {
        // Does nothing until disableKeyguard has created a lock.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }
}
