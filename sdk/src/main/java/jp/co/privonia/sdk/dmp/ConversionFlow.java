/*
 * Saves the install time and reports an install event. If a page location after conversion has
 * been configured, it then opens the conversion page on a background thread; otherwise it flushes
 * queued events at once.
 */
package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ConversionFlow {
    private TrackerPrefs prefs = TrackerCore.getPrefs();

    private boolean hasConversionUrl() {
        return TrackerCore.getConfiguration().locationAfterCVTracking != null;
    }

    private void reportInstall() {
        TrackingEvent event = TrackingEvent.install(prefs.getInstallTime());
        TrackerCore.getEventSender().send(event);
    }

    /**
     * The install counts as recorded once the preferences no longer report a first run.
     */
    public boolean isInstallRecorded() {
        return !prefs.isFirstRun();
    }

    public void runConversion(final ConversionPageLauncher launcher) {
        // The install time is saved before the event is built, so the event carries this same
        // value.
        prefs.setInstallTime(System.currentTimeMillis());

        reportInstall();

        if (hasConversionUrl()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    launcher.openConversionPage();
                }
            });
            // The page is opened on its own thread because the launcher makes a blocking
            // advertising-ID lookup before opening the URL.
            executor.shutdown();
        } else {
            TrackerCore.getEventSender().flush();
        }
    }
}
