/*
 * Owns the overlay popups shown for push messages. It also holds the screen wake lock and, below
 * API 21, the keyguard lock taken while a popup is up. showPopup starts a PopupShowTask, which
 * calls wakeUpScreen; the PopupViewTask it posts then attaches the view through addOverlayView.
 * Button listeners later call releaseLocks and remove views, and a 10 s timer releases the wake
 * lock if no button does. attachedViews records what is attached, and every removal checks or
 * walks it.
 */
package jp.co.privonia.sdk.messaging;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class PopupOverlayManager {
    Context context;

    PrivoniaMessaging.Configuration.NotificationStyle style;

    /**
     * ロック状態の確認とロック画面無効化
     */
    KeyguardManager keyguardManager;

    /**
     * ロック画面を超えて表示させるため
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private List<View> attachedViews = new ArrayList<>();

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private KeyguardManager.KeyguardLock keyguardLock;

    PopupOverlayManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Read through the application context; the popup title and icon come from this style.
        style = PrivoniaMessaging.Configuration.NotificationStyle.load(context.getApplicationContext());

        int type;
        // On API 26 and later, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps; earlier versions use TYPE_SYSTEM_ALERT. Either type needs the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // A full-screen translucent window that may show over the lock screen and ask to dismiss a
        // non-secure keyguard; every popup shares these params.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Returns 0 to mean "no icon", both when no name is configured and when no drawable has that
     * name; callers skip setImageResource on 0.
     */
    final int getIconResourceId() {
        String iconName = style.getNotificationIcon();
        if (TextUtils.isEmpty(iconName)) {
            return 0;
        } else {
            int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (iconResId == 0) {
                return 0;
            } else {
                return iconResId;
            }
        }
    }

    final void addOverlayView(View view) {
        windowManager.addView(view, layoutParams);
        attachedViews.add(view);
    }

    /**
     * Only tracked views are removed, so removeView is never called for a view that is not
     * attached, which WindowManager rejects with an exception; a second removal of the same view
     * does nothing.
     */
    final void removeOverlayView(View view) {
        if (attachedViews.contains(view)) {
            windowManager.removeView(view);
            attachedViews.remove(view);
        }
    }

    final void removeAllOverlayViews() {
        Iterator<View> i = attachedViews.iterator();
        while (i.hasNext()) {
            View v = i.next();
            // Null entries are skipped and stay in the list. Every other view is detached and
            // dropped through the iterator, which avoids a ConcurrentModificationException.
            if (v != null) {
                windowManager.removeView(v);
                i.remove();
            }
        }
    }

    /**
     * 画面を起こす
     */
    final void wakeUpScreen() {
        acquireWakeLock();
        // Below API 21 the keyguard is disabled too; releaseLocks repeats the same version check,
        // so the two are meant to be called as a pair.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            disableKeyguard();
        }
    }

    final void releaseLocks() {
        releaseWakeLock();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reenableKeyguard();
        }
    }

    private void acquireWakeLock() {
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen at full brightness while the lock is held.
        int flag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps it
        // on briefly after release. Each call replaces the field, so the earlier lock is released
        // first.
        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(flag, "jp_co_privonia_messaging_sdk");
        wakeLock.acquire();

        // Released after 10 s if no popup button has released it before.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its own task lets the timer's thread end, since
                // each acquire creates a new Timer.
                timer.cancel();
                releaseWakeLock();
            }
        };
        timer.schedule(task, 10000);
    }

    /*
     * キーガードを無効化（5.0未満でのみ呼ばれる）
     */
    private void disableKeyguard() {
        keyguardLock = keyguardManager.newKeyguardLock("jp_co_privonia_messaging_sdk");
        keyguardLock.disableKeyguard();
    }

    private void releaseWakeLock() {
        // isHeld prevents releasing a lock that the timer or a button already released, which
        // PowerManager would reject with an exception.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /*
     * 5.0未満のみの対応のため LOLLIPOP 未満時のみ
     */
    private void reenableKeyguard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }

    void showPopup(PushMessage message, boolean isLocalPush) {
        // A new thread for each popup keeps PopupShowTask's thumbnail load off the calling thread;
        // view work is posted back to the main thread from there.
        Thread thread = new Thread(new PopupShowTask(this, message, isLocalPush));
        thread.start();
    }

    public void clearOverlays() {
        removeAllOverlayViews();
    }

}
