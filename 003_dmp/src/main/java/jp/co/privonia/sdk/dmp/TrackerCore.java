/*
 * Starts tracking and delivers events to the backend. start builds the store, device info and API
 * client, then fetches the advertising ID for both the device info and the install tracker.
 * sendEvent uses those fields, so it must come after start. Each event gets its own SendTask
 * thread, which under a shared lock saves the event and then posts every stored event in order.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;

import java.util.List;

import jp.co.privonia.sdk.dmp.ApiClient.ApiResponse;
import jp.co.privonia.sdk.dmp.EventPayload.PayloadBuilder;
import jp.co.privonia.sdk.dmp.EventPayload.StoredEvent;

class TrackerCore {
  /**
   * Static, so send threads from every TrackerCore instance share one lock over the store.
   */
  private static final Object LOCK = new Object();
  private DeviceInfo deviceInfo;
  private EventStore store;
  private ApiClient apiClient;

  class SendTask extends Thread {

    private EventPayload payload;
    private ApiClient apiClient;
    private EventStore store;

    public SendTask(Event event, DeviceInfo device, EventStore store, ApiClient apiClient) {
      PayloadBuilder builder = new EventPayload.PayloadBuilder();
      this.payload = builder.build(event, device);
      this.store = store;
      this.apiClient = apiClient;
    }

    @Override
    public void run() {
      try {
        synchronized (LOCK) {
          trimAndSave();
          sendPending();
        }
      } catch (Throwable th) {
        ErrorLogger.logError(th);
      }
    }

    private void trimAndSave() {
      List<StoredEvent> events = store.loadAll();
      final int maxPayloads = 1000;
      // Drops the oldest events until there is room, so with 1000 stored, one is removed before
      // the insert and the count stays at 1000.
      while (events.size() >= maxPayloads) {
        store.remove(events.get(0));
        events.remove(0);
      }
      store.insert(payload.toStoredEvent());
    }

    private void sendPending() {
      for (StoredEvent event : store.loadAll()) {
        // Stops at the first failed send, leaving that event and later ones stored for the next
        // task.
        if (!sendOne(event)) {
          break;
        }
      }
    }

    private boolean sendOne(StoredEvent event) {
      ApiResponse response = apiClient.postEvent(event);
      // 4xx responses are removed like successes, so only network failures and other status codes
      // keep an event stored.
      if (!response.isSuccess() && !response.isClientError()) {
        return false;
      }
      store.remove(event);
      return true;
    }
  }

  public void start(Context context, Config config) {
    store = new EventStore(context);
    deviceInfo = new DeviceInfo(context);
    apiClient = new ApiClient(config.trackingId, 10000, 10000);
    InstallTracker installTracker = createInstallTracker(context, config);
    AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(context);
    fetcher.addListener(deviceInfo);
    fetcher.addListener(installTracker);
    fetcher.fetch();
  }

  public InstallTracker createInstallTracker(Context context, Config config) {
    PreferenceStore preferences = new PreferenceStore(context);
    if (preferences.isInstallTimeMissing()) {
      preferences.setInstallTime(System.currentTimeMillis());
    }
    InstallTracker installTracker = null;
    // Once the install event was sent this returns null, and addListener ignores null.
    if (!preferences.isInstallPushed()) {
      installTracker = new InstallTracker(context, preferences, config,
          deviceInfo.getPackageName(), this);
    }
    return installTracker;
  }

  public void sendEvent(Event event) {
    SendTask task = new SendTask(event, deviceInfo, store, apiClient);
    task.start();
  }
}
