/*
 * Detects app launches from activity lifecycle callbacks by counting started activities minus
 * stopped ones. A start while the count is zero or less means the app came to the foreground, and
 * it sends a LAUNCH event. isBackground exposes the same count as the background test. The
 * orientation recorded at the last resume lets a restart caused only by rotation be skipped.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

@TargetApi(14)
class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private int startedActivityCount = 0;
    private int previousOrientation = 0;
    {
        // The instance initializer runs before the constructor body. When isUnityFirstBoot is set,
        // the count starts at 1, so the first activity start is not treated as a launch.
        if (SdkController.getRegistrationStore().isUnityFirstBoot()) {
            startedActivityCount++;
        }
    }

    public LifecycleTracker() {}

    public boolean isBackground() {
        return startedActivityCount <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int orientation = getOrientation(activity);
        // A restart caused only by an orientation change is not a new launch
        boolean orientationChanged = (previousOrientation != orientation) && (previousOrientation != 0);
        // previousOrientation stays 0 until the first resume, so the first start always qualifies.
        // An activity last resumed in portrait and now started in landscape skips the event.
        if (startedActivityCount <= 0 && !orientationChanged) {
            sendLaunchEvent();
        }

        // The count is raised after the check, so the check sees the value from before this
        // activity started.
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    private void sendLaunchEvent() {
        // LaunchActionReceiver sets this flag after queuing its own LAUNCH event; here it is
        // cleared instead of sending a second event.
        if (SdkController.isInitialized()) {
            SdkController.markUninitialized();
        } else {
            // Otherwise, registration is checked and the event is sent once the controller
            // initializes, with 100 passed as the wait limit.
            SdkController.initGuard.runWhenInitializedWithin(new GuardedTask() {
                @Override
                public void execute() {
                    if (RegistrationUtil.needsRegister()) {
                        SdkController.runWhenReady(new RegistrationChecker());
                    }

                    Map<String, String> param = RegistrationUtil.buildLaunchParams();
                    SdkController.sendEvent(new TrackingEvent(TrackingEvent.EventType.LAUNCH, param));
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded on every resume so the next start can compare against it.
        previousOrientation = getOrientation(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    private int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

}
