/*
 * Decides, once the advertising ID is known, between a cookie-based conversion redirect and a
 * plain install event. With an ID, an app URL and no earlier attempt, it fetches remote config. If
 * cookie tracking is available, it opens the counter URL in a viewer and sends the install event
 * five seconds later. Otherwise it sends the install event at once. Persisted flags keep the
 * redirect attempt and the install event from repeating on later launches.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

class InstallTracker implements AdvertisingIdFetcher.AdvertisingIdListener {

  private Context context;
  private PreferenceStore preferences;
  private Config config;
  private String appId;
  private TrackerCore tracker;
  private ConfigFetcher configFetcher;

  public InstallTracker(Context context, PreferenceStore preferences,
      Config config, String appId, TrackerCore tracker) {
    this.context = context;
    this.preferences = preferences;
    this.appId = appId;
    this.config = config;
    this.configFetcher = new ConfigFetcher(config.trackingId, appId, 10000, 10000);
    this.tracker = tracker;
  }

  @Override
  public void onAdvertisingIdReceived(AdvertisingIdClient.Info info) {
    String advertisingId = extractId(info);
    if (shouldTrack(advertisingId)) {
      trackCookieConversion(advertisingId);
    } else {
      sendInstallEvent();
    }
  }

  private boolean shouldTrack(String advertisingId) {
    if (advertisingId == null) {
      return false;
    }
    if (config.appUrl == null) {
      return false;
    }
    if (preferences.isCookieTried()) {
      return false;
    }
    return true;
  }

  private void trackCookieConversion(String advertisingId) {
    // Marked before the network call, so a failed fetch or a crash still blocks a second redirect
    // attempt on a later launch.
    preferences.markCookieTried();
    RemoteConfig configuration = configFetcher.fetchConfig();
    RemoteConfig.ConversionTracking.Cookie cookie = configuration.conversionTracking.cookie;
    // available stays null when the config lacks it, so it is null-checked before unboxing.
    if (cookie.available != null && cookie.available && cookie.counterUrl != null) {
      openStoreRedirect(cookie.counterUrl, advertisingId);
    } else {
      sendInstallEvent();
    }
  }

  private void openStoreRedirect(String counterUri, String advertisingId) {
    String uri = new UrlBuilder(counterUri)
      .param("target", advertisingId)
      .param("os", "android")
      .param("app-id", appId)
      .param("app-url", config.appUrl)
      .toString();

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);

    // The task cancels its own timer, so the timer thread ends after the single run.
    final Timer t = new Timer();
    t.schedule(new TimerTask() {
      @Override
      public void run() {
        t.cancel();
        sendInstallEvent();
      }
    }, 5000);
  }

  private void sendInstallEvent() {
    // The persisted flag stops a second install event on later launches.
    if (preferences.isInstallPushed()) {
      return;
    }
    preferences.markInstallPushed();
    Event event = Event.createInstall(preferences.getInstallTime());
    tracker.sendEvent(event);
  }

  private String extractId(AdvertisingIdClient.Info info) {
    String advertisingId = null;
    if (info != null) {
      advertisingId = info.getId();
    }
    return advertisingId;
  }
}
