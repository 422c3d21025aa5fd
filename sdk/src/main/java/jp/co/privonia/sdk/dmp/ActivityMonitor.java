package jp.co.privonia.sdk.dmp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * Needs API 14 for lifecycle callbacks. Tracks whether any activity of the app is started, and
 * tells listeners once when the app becomes active and once when it becomes inactive.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private List<Listener> listeners = new ArrayList<Listener>();
    private boolean active;
    private List<String> activityNames = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records the started activity by class name, once for each started instance. Listeners run
     * only on the change from inactive to active, and on their own thread so their work stays off
     * the lifecycle callback's thread.
     */
    private synchronized void activate(String activityName) {
        activityNames.add(activityName);

        if (active) { return; }

        active = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    for (final Listener listener : listeners) {
                        listener.onActive();
                    }
                } catch (Throwable e) {
                    PrivoniaInternalLogger.logError(e);
                }
            }
        }.start();
    }

    /**
     * Removes the stopped activity and checks again 350 ms later. If another activity started in
     * the meantime, as when moving from one screen to the next, the list is not empty and nothing
     * fires.
     */
    private synchronized void deactivate(final String activityName) {
        activityNames.remove(activityName);

        // Report inactivity only if no activity has started again within the delay
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                synchronized (ActivityMonitor.this) {
                    if (!activityNames.isEmpty()) { return; }
                    // Several pending timers can expire in a row; this makes onInactive fire once
                    // per active period.
                    if (!active) { return; }

                    active = false;
                }

                for (final Listener listener : listeners) {
                    listener.onInactive();
                }
            }
        }, 350);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            activate(activity.getClass().getName());
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            deactivate(activity.getClass().getName());
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static interface Listener {
        public void onActive();
        public void onInactive();
    }

    /**
     * Measures each active period. An activeSince of 0 means no period is open, so an onInactive
     * without a matching onActive sends nothing.
     */
    class UsageListener implements Listener {
        private long activeSince;

        @Override
        public void onActive() {
            activeSince = System.currentTimeMillis();
            TrackerCore.getEventSender().send(TrackingEvent.active());
        }

        @Override
        public void onInactive() {
            if (activeSince == 0) { return; }

            // Holds the length of the active period in ms. Active at 1000 and inactive at 91000
            // gives 90000.
            long activeTime = System.currentTimeMillis() - activeSince;
            TrackerCore.getEventSender().send(TrackingEvent.inactive(activeTime));
            activeSince = 0;
        }
    }

    /**
     * Every monitor reports usage. Other listeners are added through addListener.
     */
    ActivityMonitor() {
        addListener(new UsageListener());
    }
}
