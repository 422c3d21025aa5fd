/*
 * Caches the device advertising ID and its limit-ad-tracking flag. The first call blocks for up to
 * one minute while a background task fetches them. Later calls return the cached value at once
 * and, when it is more than 12 hours old, start a background refresh that replaces it when done. A
 * failed fetch yields an AdInfo left as constructed.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class AdIdCache {
	private Context context;
	private AdInfo adInfo;
	/**
	 * Set when a fetch starts, not when it ends, so calls made while a refresh is still running do
	 * not start another.
	 */
	long lastFetchTime;

	public AdIdCache(Context context) {
		this.context = context;
	}

	public synchronized AdInfo getAdInfo() {
		if (adInfo != null) {
			// refresh after 12 hours
			if (lastFetchTime + 43200000L < System.currentTimeMillis()) {
				startFetch();
			}
			return adInfo;
		}

		// The method is synchronized, so concurrent first callers wait here, and each later one
		// finds adInfo already set.
		awaitFetch();

		if (adInfo == null) {
			return new AdInfo();
		}
		return adInfo;
	}

	private Future<?> startFetch() {
		lastFetchTime = System.currentTimeMillis();

		// A new single-thread executor serves each fetch; shutdown still lets the submitted task
		// run, after which the thread ends.
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<?> future = service.submit(new AdIdFetchTask());
		service.shutdown();

		return future;
	}

	private void awaitFetch() {
		try {
			startFetch().get(1, TimeUnit.MINUTES);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// A timeout does not cancel the task, so a late result can still replace this
			// placeholder.
			adInfo = new AdInfo();
		}
	}

	private class AdIdFetchTask implements Runnable {
		@Override
		public void run() {
			AdIdCache.this.adInfo = fetchAdInfo();
		}

		private AdInfo fetchAdInfo() {
			AdInfo info = new AdInfo();
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (adInfo == null) {
					return info;
				}
				info.id = adInfo.getId();
				info.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
			} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
				// do nothing
			}
			// On any caught exception, or a null info from the client, the AdInfo is returned as
			// constructed.
			return info;
		}
	}
}
