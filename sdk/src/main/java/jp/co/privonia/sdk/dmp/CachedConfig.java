/*
 * Holds the server-side configuration for the app. The first call fetches it and blocks until the
 * fetch ends; later calls get the cached copy and start a background refresh once it is older than
 * 12 hours. getConfig never returns null: a failed first fetch leaves a default RemoteConfig with
 * no settings filled in.
 */
package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class CachedConfig {
    private static final long CACHE_DURATION_MILLIS = TimeUnit.HOURS.toMillis(12);
    private String appId;
    private ConfigFetcher fetcher;
    /**
     * Marked volatile so that a value written by the fetch thread is seen by callers of getConfig.
     */
    private volatile RemoteConfig config;
    private long lastFetchTime;

    public CachedConfig(String trackingId, String appId) {
        this.fetcher = new ConfigFetcher(trackingId, appId);
        this.appId = appId;
    }

    private void refreshSync() {
        try {
            // Waits without a time limit for the fetch thread to finish.
            fetchAsync().get();
        } catch (InterruptedException | ExecutionException e) {
            config = new RemoteConfig();
        }
    }

    private Future<?> fetchAsync() {
        // Stamped when the fetch starts, so a slow or failed refresh is not started again on every
        // call; the next one comes only after another 12 hours.
        lastFetchTime = System.currentTimeMillis();

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                config = fetcher.fetch();
            }
        });

        executor.shutdown();

        return future;
    }

    public synchronized RemoteConfig getConfig() {
        if (config != null) {
            if (lastFetchTime + CACHE_DURATION_MILLIS < System.currentTimeMillis()) {
                fetchAsync();
            }

            return config;
        } else {
            refreshSync();
            return (config == null) ? new RemoteConfig() : config;
        }
    }
}
