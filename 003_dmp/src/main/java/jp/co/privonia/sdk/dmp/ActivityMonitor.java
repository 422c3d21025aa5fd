/*
 * Tracks whether any of the app's activities is started, from the start and stop lifecycle
 * callbacks, and tells listeners when the app goes from no started activity to one (onActive) and
 * back to none (onInactive). A start adds the class name and, if the app was not already active,
 * sets the flag and calls onActive on a new thread. A stop removes one name and schedules a 350 ms
 * timer, which calls onInactive only if the list is still empty and the flag is still set. The
 * flag is read and changed only while holding this object's lock. The constructor registers a
 * listener that sends active and inactive events with the active duration through the uploader.
 */
package jp.co.privonia.sdk.dmp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application.ActivityLifecycleCallbacks is available from API level 14.
 */
@TargetApi(14)
class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * True from the first start after an inactive period until the delayed stop check clears it.
     */
    private boolean active;

    /**
     * Listeners are notified in the order they were added, on background threads rather than the
     * lifecycle callback thread.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * This is a synchronized list because the timer thread reads it. It holds the class name once
     * for each started instance, and a stop removes one entry.
     */
    private List<String> activeActivities = Collections.synchronizedList(new ArrayList<String> ());

    ActivityMonitor() {
        // Registered first, so it is notified before any listener added later through addListener.
        addListener(new ActiveTimeListener());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            String activityClassName = activity.getClass().getName();
            activityStarted(activityClassName);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing.
    }

    /**
     * Synchronized with activityStopped and the timer task, so checking and setting the flag is
     * one step.
     */
    private synchronized void activityStarted(String activityClassName) {
        activeActivities.add(activityClassName);

        // A second activity started while already active adds its name but does not notify
        // listeners again.
        if (active) {
            return;
        }

        active = true;

        // call listeners
        new Thread() {
            @Override
            public void run() {
                try {
                    for (Listener listener : listeners) {
                        listener.onActive();
                    }
                } catch (Throwable e) {
                    Logger.logError(e);
                }
            }
        }.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing.
    }


    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String activityClassName = activity.getClass().getName();
            activityStopped(activityClassName);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    private synchronized void activityStopped(String activityClassName) {
        // remove(Object) drops only the first matching entry; a name that is not in the list
        // leaves it unchanged.
        activeActivities.remove(activityClassName);

        // Wait a moment before notifying inactive, since another activity
        // may be started right after this one stops.
        final Timer timer = new Timer();
        // Example: A stops and B starts 100 ms later; when the task runs at 350 ms the list holds
        // B, so no inactive transition is reported.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer inside its own task lets the timer thread end
                // after this run.
                timer.cancel();
                synchronized (ActivityMonitor.this) {
                    if (!activeActivities.isEmpty()) {
                        return;
                    }
                    // If two stops scheduled two tasks, only the first to run clears the flag; the
                    // second finds it false and returns.
                    if (!active) {
                        return;
                    }

                    active = false;
                }

                // Listeners are called on the timer thread after the lock is released.
                for (Listener listener : listeners) {
                    listener.onInactive();
                }
            }
        }, 350);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing.
    }

    public void addListener(ActivityMonitor.Listener listener) {
        listeners.add(listener);
    }

    class ActiveTimeListener implements Listener {
        /**
         * 0 means no active period is open.
         */
        private long activeSince;

        @Override
        public void onActive() {
            activeSince = System.currentTimeMillis();

            Event event = Event.createActive();
            DmpManager.getUploader().send(event);
        }

        @Override
        public void onInactive() {
            // An inactive call with no open active period sends nothing.
            if (activeSince == 0) {
                return;
            }

            // Example: active at 1,000 ms and inactive at 61,000 ms gives an active time of 60,000
            // ms.
            long activeTime = System.currentTimeMillis() - activeSince;
            Event event = Event.createInactive(activeTime);
            DmpManager.getUploader().send(event);

            // Reset so a repeated onInactive without a new onActive sends no second event.
            activeSince = 0;
        }
    }

    /**
     * Callbacks run on background threads: onActive on a fresh thread, onInactive on a timer
     * thread.
     */
    public interface Listener {

        void onActive();

        void onInactive();
    }
}
