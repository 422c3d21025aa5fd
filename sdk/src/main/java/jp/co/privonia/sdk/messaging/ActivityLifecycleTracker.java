/*
 * Counts started activities to tell when the app comes to the foreground, and on that transition
 * asks the SDK to run registration if needed and then send a launch event. Activity start and stop
 * callbacks move the counter, and the orientation recorded on each resume lets a start that
 * follows a rotation be told apart from a real return. The launch work is queued on the SDK task
 * runner rather than run inside the callback.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

/**
 * アプリがフォアグラウンドに復帰した際に、起動/復帰イベントの送信を行います。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero or below means
     * the app is in the background.
     */
    private int startedActivityCount;
    private int lastOrientation;

    public ActivityLifecycleTracker() {
        lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
        // Starting at 1 when the stored first-boot flag is set makes the first start look like a
        // non-transition, so no launch event is sent for it.
        startedActivityCount = prefs.isUnityFirstBoot() ? 1 : 0;
    }

    private void sendLaunchEvent() {
        // If the SDK reports itself visible, that flag is cleared and this foreground transition
        // sends nothing.
        if (SdkManager.isVisible()) {
            SdkManager.markHidden();
        } else {
            SdkManager.taskRunner.runWhenReadyWithin(new SafeTask() {
                @Override
                public void execute() {
                    if (RegistrationHelper.needsRegistration()) {
                        SdkManager.dispatchRegistration(new RegistrationChecker());
                    }

                    Map<String, Object> params = RegistrationHelper.buildLaunchParams();
                    SdkManager.dispatchEvent(new TrackingEvent(TrackingEvent.EventType.LAUNCH, params));
                }
            }, 100);
        }
    }

    private int getOrientation(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.orientation;
    }

    public boolean isBackground() {
        return startedActivityCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // nop
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int orientation = getOrientation(activity);
        // Rotation example: a portrait activity stops (count 1 to 0), its replacement starts in
        // landscape while lastOrientation is still portrait, so changedOrientation is true and no
        // launch event is sent. UNDEFINED means no resume has been seen yet, which never counts as
        // a change.
        boolean changedOrientation = lastOrientation != orientation && lastOrientation != Configuration.ORIENTATION_UNDEFINED;
        if (startedActivityCount <= 0 && !changedOrientation) {
            sendLaunchEvent();
        }

        // Incremented after the check so the check sees the count from before this activity.
        ++startedActivityCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded on resume so the next start can compare against the orientation last shown.
        lastOrientation = getOrientation(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // nop
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --startedActivityCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // nop
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // nop
    }
}
