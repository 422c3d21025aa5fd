/*
 * Caches the remote config with the same pattern as the ad ID cache. The first call blocks until
 * the fetcher returns. Later calls return the cached config at once and start a background refresh
 * once it is more than 12 hours old. An interrupted or failed fetch leaves a default RemoteConfig.
 */
package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ConfigCache {

	/**
	 * Volatile because the executor thread writes it while callers read it under the lock.
	 */
	private volatile RemoteConfig cachedConfig;
	private ConfigFetcher fetcher;
	/**
	 * Set when a fetch starts, so the refresh in progress is not restarted by each call.
	 */
	private long lastFetchTime;
	private String appId;

	private static final long CACHE_DURATION_MS = TimeUnit.HOURS.toMillis(12);

	public ConfigCache(String trackingId, String appId) {
		this.fetcher = new ConfigFetcher(trackingId, appId);
		this.appId = appId;
	}

	public synchronized RemoteConfig getConfig() {
		if (cachedConfig != null) {
			if (lastFetchTime + CACHE_DURATION_MS < System.currentTimeMillis()) {
				refreshConfigAsync();
			}
			return cachedConfig;
		}

		// Waits with no timeout of its own, unlike the one-minute limit in the ad ID cache.
		loadConfigSync();

		if (cachedConfig == null) {
			return new RemoteConfig();
		}
		return cachedConfig;
	}

	private void loadConfigSync() {
		try {
			Future<?> future = refreshConfigAsync();
			future.get();
		} catch (InterruptedException | ExecutionException e) {
			// The fetch failed, so defaults are stored, and later calls return them until the 12
			// hours pass.
			cachedConfig = new RemoteConfig();
		}
	}

	private Future<?> refreshConfigAsync() {
		lastFetchTime = System.currentTimeMillis();

		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<?> future = service.submit(new Runnable() {
			@Override
			public void run() {
				cachedConfig = fetcher.fetchConfig();
			}
		});

		// No new task will be accepted.
		// Queued tasks can run normally.
		service.shutdown();

		return future;
	}
}
