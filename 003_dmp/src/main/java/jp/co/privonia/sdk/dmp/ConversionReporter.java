/*
 * Opens the remote conversion counter URL through an ACTION_VIEW intent. The URL carries the
 * advertising ID, the lat flag, the package name and the post-conversion location. It returns
 * without opening anything if the ad ID info, its ID or the counter URL is missing. Otherwise it
 * flushes queued events after 60 seconds. getAdvertisingIdInfo blocks, which is why the dispatcher
 * calls this on a background thread.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

class ConversionReporter {

	private Context context;

	public ConversionReporter(final Context context) {
		this.context = context;
	}

	public void sendConversion() {
		String packageName = DmpManager.getDeviceInfo().getPackageName();
		String appUrl = DmpManager.getOption().locationAfterCvTracking;
		AdvertisingIdClient.Info info = getAdIdInfo();

		if (info == null) {
			return;
		}
		String id = info.getId();

		if (id == null) {
			return;
		}
		// "1" when the user limits ad tracking, otherwise "0".
		String lat = info.isLimitAdTrackingEnabled() ? "1" : "0";

		String counterUrl = DmpManager.getRemoteConfig().conversionTracking.cookie.counter;
		if (counterUrl == null) {
			return;
		}
		// The parameters are appended after any query the counter URL already has; a null appUrl
		// would be sent as an empty app-url value.
		String url = new UrlBuilder(counterUrl)
				.addParam("target", id)
				.addParam("os", "android")
				.addParam("app-id", packageName)
				.addParam("lat", lat)
				.addParam("app-url", appUrl)
				.toString();

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required when an activity is started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// flush queued events after 1 minute
		final Timer timer = new Timer();
		// The flush runs 60,000 ms later on the timer's thread, and the timer cancels itself so
		// its thread ends.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				DmpManager.getUploader().flush();
			}
		}, 60 * 1000);
	}

	/**
	 * Any Throwable is logged and yields null, which sendConversion treats as a reason to send
	 * nothing.
	 */
	private AdvertisingIdClient.Info getAdIdInfo() {
		AdvertisingIdClient.Info adInfo = null;

		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Throwable e) {
			Logger.logError(e);
		}

		return adInfo;
	}
}
