/*
 * Opens the server's counter URL in a view intent. The URL carries the advertising ID, the
 * ad-tracking flag, the package name and the configured return location as query parameters. It
 * stops, only logging, when the ID info, the ID itself or the remote counter URL is missing. It
 * then schedules a flush of the event queue one minute later; each early return also skips that
 * flush.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class ConversionPageLauncher {
    private Context context;

    public ConversionPageLauncher(Context context) {
        this.context = context;
    }

    public void openConversionPage() {
        String packageName = TrackerCore.getDeviceInfo().getPackageName();
        String locationAfterCVTracking = TrackerCore.getConfiguration().locationAfterCVTracking;

        PrivoniaInternalLogger.logDebug("ConversionPage " + packageName + " " +  locationAfterCVTracking);
        AdvertisingIdClient.Info info = null;
        try {
            // A blocking call to Google Play services; any failure is logged and handled the same
            // way as missing info.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }

        if (info == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage info is null");
            return;
        }

        String advertisingId = info.getId();
        if (advertisingId == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage advertisingId is null");
            return;
        }

        String lat = "0";
        // lat is "1" when the user has limited ad tracking and "0" otherwise.
        if (info.isLimitAdTrackingEnabled()) { lat = "1"; }

        String counterUrl = TrackerCore.getRemoteConfig().conversionTracking.cookie.counter;
        if (counterUrl == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage counter is null");
            return;
        }

        String conversionUrl = new UrlBuilder(counterUrl)
                .addParam("target", advertisingId)
                .addParam("os", "android")
                .addParam("app-id", packageName)
                .addParam("lat", lat)
                .addParam("app-url", locationAfterCVTracking)
                .toString();

        PrivoniaInternalLogger.logDebug("ConversionPage request " + conversionUrl);

        Uri uri = Uri.parse(conversionUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed to start an activity from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Nothing starts if no app can handle the view intent, but the delayed flush below is
        // still scheduled.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }

        // Queued events are flushed 60 seconds after the page is opened; cancelling the timer
        // inside its task lets the timer's thread end.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                TrackerCore.getEventSender().flush();
            }
        }, 60000);
    }
}
