/*
 * Caches the device's advertising ID and limit-ad-tracking flag, which it fetches through Google
 * Play services on a one-off background thread. When nothing is cached yet, getInfo blocks for up
 * to one minute while that fetch runs. After that it returns the cached value at once. Once the
 * value is more than 12 hours old, getInfo starts a background refresh whose result replaces the
 * cache when the refresh finishes. getInfo never returns null; a missing result becomes an empty
 * AdvertisingInfo.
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

class AdvertisingInfoCache {
    private AdvertisingInfo info;
    private Context context;
    /**
     * Set when a fetch starts, not when it ends, so the 12-hour age is counted from the request.
     */
    long lastFetchTime;

    public AdvertisingInfoCache(Context context) {
        this.context = context;
    }

    private Future<?> fetchInBackground() {
        lastFetchTime = System.currentTimeMillis();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(new FetchTask());
        // shutdown lets the single worker thread end after its one task instead of keeping the
        // executor alive.
        executor.shutdown();

        return future;
    }

    private void fetchWithTimeout() {
        try {
            Future<?> future = fetchInBackground();
            future.get(1, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // On timeout or failure the cache holds an empty result, so later calls take the
            // cached path and retry only after 12 hours, unless the still-running task finishes
            // and overwrites it first.
            info = new AdvertisingInfo();
        }
    }

    public synchronized AdvertisingInfo getInfo() {
        if (info != null) {
            // For example, with a fetch at hour 0, the first call after hour 12 starts a refresh
            // but still returns the old value.
            long expireAt = lastFetchTime + TimeUnit.HOURS.toMillis(12);
            if (expireAt < System.currentTimeMillis()) {
                fetchInBackground();
            }
            return info;
        } else {
            fetchWithTimeout();
            return (info == null) ? new AdvertisingInfo() : info;
        }
    }

    private class FetchTask implements Runnable {
        private AdvertisingInfo queryInfo() {
            AdvertisingInfo result = new AdvertisingInfo();
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    result.id = info.getId();
                    result.limitAdTracking = info.isLimitAdTrackingEnabled();
                }
            } catch (IOException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
            }
            return result;
        }

        @Override
        public void run() {
            // The result replaces the cache whether this task came from the blocking first call or
            // from a background refresh.
            info = queryInfo();
        }
    }
}
