/*
 * Handles the first-run install conversion. It stores the install time and queues an install event
 * with it. When a post-conversion location is set, it runs the conversion reporter on a background
 * thread; otherwise it flushes the uploader at once. isThrottled reports whether a run is no
 * longer the first one.
 */
package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ConversionDispatcher {
    /**
     * Read from DmpManager once, when the dispatcher is created.
     */
    private TrackerPrefs prefs = DmpManager.getPrefs();

    public boolean isThrottled() {
        // conversion event should be dispatched only once at first run
        return !prefs.isFirstRun();
    }

    public void dispatch(final ConversionReporter reporter) {
        // Stored before the event is built, because pushAdIdEvent reads the install time back from
        // prefs.
        prefs.setInstallTime(System.currentTimeMillis());

        pushAdIdEvent();

        // hasAdId is true only when the option's post-conversion location is set; the advertising
        // ID itself is not checked here.
        if (hasAdId()) {
            // the reporter blocks, so run it on a background thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    reporter.sendConversion();
                }
            });
            // Lets the submitted reporter finish, then lets the thread end.
            executor.shutdown();
        } else {
            // Without the reporter, queued events are flushed now; the reporter path flushes one
            // minute after opening its URL.
            DmpManager.getUploader().flush();
        }
    }

    private boolean hasAdId() {
        String appUrl = DmpManager.getOption().locationAfterCvTracking;
        return appUrl != null;
    }

    private void pushAdIdEvent() {
        Event event = Event.createInstall(prefs.getInstallTime());
        DmpManager.getUploader().send(event);
    }
}
