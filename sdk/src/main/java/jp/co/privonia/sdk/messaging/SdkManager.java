/*
 * Holds the SDK's process-wide state in one private singleton and exposes it through static
 * methods. initialize or restoreConfiguration fills the fields through setUp, and the getters read
 * those fields directly, so setUp must run first. Work that may arrive earlier goes to TaskRunner,
 * which waits on a background thread until a configuration exists. saveConfiguration mirrors the
 * configuration into SdkPreferences so restoreConfiguration can rebuild it. Local notifications
 * are AlarmManager alarms whose JSON envelopes are kept in preferences by label, so a later
 * schedule or cancel can find the PendingIntent again.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.installations.FirebaseInstallations;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Callback;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationStyle;
import jp.co.privonia.sdk.messaging.TrackingEvent.EventType;

import org.json.JSONException;
import org.json.JSONObject;

class SdkManager {
  /**
   * Created eagerly; every static method reads or writes its fields.
   */
  private static final SdkManager instance = new SdkManager();
  private String sdkVersion;
  private boolean visible;

  private SdkPreferences preferences;
  private RegistrationPrefs registrationPrefs;
  private PrivoniaMessaging.Configuration configuration;
  private LogSender logSender;
  private AdTrackingId adTrackingId;
  private PrivoniaMessaging.Callback callback;
  private ActivityLifecycleTracker lifecycleTracker;
  private PopupOverlayManager popupManager;
  static final TaskRunner taskRunner = new TaskRunner();

  private SdkManager() {
  }

  /**
   * The order matters because setUp creates the preferences that resetInstallationOnFirstBoot and
   * saveConfiguration read. The lifecycle tracker is registered only on Ice Cream Sandwich and
   * later; without it isAppInBackground reports true.
   */
  static void initialize(Application application, PrivoniaMessaging.Configuration configuration) throws UnsupportedOperationException {
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt < Build.VERSION_CODES.GINGERBREAD) {
      throw new UnsupportedOperationException("Sample SDK does not support under Android 2.3.3");
    }

    Context context = application.getApplicationContext();
    setUp(context, configuration);
    resetInstallationOnFirstBoot();
    if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      instance.lifecycleTracker = new ActivityLifecycleTracker();
      application.registerActivityLifecycleCallbacks(instance.lifecycleTracker);
    }

    saveConfiguration();
  }

  /**
   * On first boot, a new thread deletes the Firebase installation and requests a new id and token.
   * These Firebase calls return tasks without waiting, so the flag is cleared once they are
   * issued, not when they finish.
   */
  private static void resetInstallationOnFirstBoot() {
    if (!instance.preferences.isFirstBoot()) {
      return;
    }
    Runnable action = new Runnable() {
      @Override
      public void run() {
        FirebaseInstallations.getInstance().delete();
        FirebaseInstallations.getInstance().getId();
        FirebaseInstallations.getInstance().getToken(false);
        instance.preferences.clearFirstBoot();
      }
    };
    new Thread(action).start();
  }

  /**
   * Creates fresh preferences, then: if a configuration is already loaded, re-saves it only when
   * the saved version is newer than MA_1.0.4; if none is loaded and the saved version is MA_1.0.4
   * or older, does nothing; otherwise rebuilds a Configuration from stored values and runs setUp.
   * A missing saved version counts as not older, so the stored defaults are used to rebuild.
   */
  static void restoreConfiguration(Context context) throws UnsupportedOperationException {
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt < Build.VERSION_CODES.GINGERBREAD) {
      throw new UnsupportedOperationException("Sample SDK does not support under Android 2.3.3");
    }

    instance.preferences = new SdkPreferences(context);
    if (isConfigured()) {
      if (!isVersionOlder("MA_1.0.4")) {
        saveConfiguration();
      }

      return;
    }

    if (isVersionOlder("MA_1.0.4")) {
      return;
    }

    NotificationStyle notificationStyle = new NotificationStyle();
    notificationStyle.setSummaryForStackedNotifications(instance.preferences.getSummaryForStackedNotifications());
    notificationStyle.setNotificationPopupEnabled(instance.preferences.isNotificationPopupEnabled());
    notificationStyle.setNotificationOption(instance.preferences.getNotificationOption());
    notificationStyle.setNotificationTitle(instance.preferences.getNotificationTitle());
    notificationStyle.setNotificationIcon(instance.preferences.getNotificationIcon());

    Configuration configuration = new Configuration();
    configuration.setNotificationStyle(notificationStyle);
    configuration.setNotificationEnabled(instance.preferences.isNotificationEnabled());
    configuration.setAppId(instance.preferences.getAppId());
    configuration.setSandboxModeEnabled(instance.preferences.isSandboxModeEnabled());
    setUp(context, configuration);
  }

  /**
   * Also records the current SDK version, which restoreConfiguration later compares. It
   * dereferences configuration and preferences, so it must follow setUp.
   */
  private static void saveConfiguration() {
    NotificationStyle notificationStyle = instance.configuration.getNotificationStyle();
    instance.preferences.setSummaryForStackedNotifications(notificationStyle.getSummaryForStackedNotifications());
    instance.preferences.setNotificationPopupEnabled(notificationStyle.isNotificationPopupEnabled());
    instance.preferences.setNotificationOption(notificationStyle.getNotificationOption());
    instance.preferences.setNotificationTitle(notificationStyle.getNotificationTitle());
    instance.preferences.setNotificationIcon(notificationStyle.getNotificationIcon());
    instance.preferences.setNotificationEnabled(instance.configuration.isNotificationEnabled());
    instance.preferences.setAppId(instance.configuration.getAppId());
    instance.preferences.setSandboxModeEnabled(instance.configuration.isSandboxModeEnabled());
    instance.preferences.setSaveConfigurationVersion(PrivoniaInternalValues.getSdkVersion());
  }

  static boolean isConfigured() {
    return instance.configuration != null;
  }

  // true when the saved configuration version is the same as or older than nowVersion
  private static boolean isVersionOlder(String nowVersion) {
    // SdkPreferences returns an empty string for an absent key, which fails the three-part check
    // below and returns false.
    String version = instance.preferences.getSaveConfigurationVersion();
    if (version == null) {
      return false;
    }

    String[] nowArray = nowVersion.replace("MA_", "").split("\\.");
    String[] versionArray = version.replace("MA_", "").split("\\.");
    if (nowArray.length != 3 || versionArray.length != 3) {
      PrivoniaInternalLogger.logWarning("version string is invalid.");
      return false;
    }

    // Major, minor and patch are compared in order, and the first differing part decides: saved
    // 1.0.3 against 1.0.4 gives true, saved 1.1.0 gives false at the second part, and equal
    // versions fall through to true.
    for (int i = 0; i < 3; i++) {
      int nowParam = Integer.parseInt(nowArray[i]);
      int versionParam = Integer.parseInt(versionArray[i]);
      if (versionParam < nowParam) {
        return true;
      }

      if (versionParam != nowParam) {
        return false;
      }
    }

    return true;
  }

  /**
   * The registration prefs, ad tracking id and log sender are rebuilt on every call. Existing
   * preferences are kept, so the instance made by restoreConfiguration is reused.
   */
  private static void setUp(Context context, PrivoniaMessaging.Configuration configuration) {
    NotificationStyle notificationStyle = configuration.getNotificationStyle();
    notificationStyle.save(context.getApplicationContext());
    instance.configuration = configuration;
    instance.callback = configuration.getCallback();
    if (instance.preferences == null) {
      instance.preferences = new SdkPreferences(context);
    }

    instance.registrationPrefs = new RegistrationPrefs(context);
    instance.adTrackingId = new AdTrackingId(context);
    instance.logSender = new LogSender(context);
    // The stored flag, true by default, overrides the passed configuration's value, so a choice
    // made through setNotificationEnabled survives re-initialisation.
    boolean notificationEnabled = instance.preferences.isNotificationEnabled();
    instance.configuration.setNotificationEnabled(notificationEnabled);
    instance.sdkVersion = PrivoniaInternalValues.getSdkVersion();
  }

  public static String getRegistrationId() {
    // Empty string until the registration has been marked as sent.
    return instance.registrationPrefs.isRegistrationSent() ? instance.registrationPrefs.getRegistrationId() : "";
  }

  /**
   * Runs on a new thread once TaskRunner sees a configuration; if none appears in time, the task
   * is dropped with a debug log.
   */
  static void dispatchRegistration(final RegistrationChecker registrationChecker) {
    TaskRunner.runWhenReady(new SafeTask() {
      @Override
      public void execute() {
        registrationChecker.refreshRegistration();
      }
    });
  }

  static void dispatchEvent(final TrackingEvent trackingEvent) {
    TaskRunner.runWhenReady(new SafeTask() {
      @Override
      public void execute() {
        trackingEvent.send();
      }
    });
  }

  public static SdkPreferences getPreferences() {
    return instance.preferences;
  }

  public static RegistrationPrefs getRegistrationPrefs() {
    return instance.registrationPrefs;
  }

  public static Configuration getConfiguration() {
    return instance.configuration;
  }

  static LogSender getLogSender() {
    return instance.logSender;
  }

  static AdTrackingId getAdTrackingId() {
    return instance.adTrackingId;
  }

  public static Callback getCallback() {
    return instance.callback;
  }

  /**
   * Both copies are written so preferences and the in-memory configuration agree.
   */
  static void setNotificationEnabled(boolean notificationEnabled) {
    instance.preferences.setNotificationEnabled(notificationEnabled);
    instance.configuration.setNotificationEnabled(notificationEnabled);
  }

  static boolean isNotificationEnabled() {
    return instance.preferences.isNotificationEnabled();
  }

  static void markVisible() {
    instance.visible = true;
  }

  static void markHidden() {
    instance.visible = false;
  }

  static boolean isVisible() {
    return instance.visible;
  }

  /**
   * Any earlier alarm with the same label is cancelled first, so each label has at most one
   * pending alarm. The intent id is also the PendingIntent request code, which keeps alarms apart,
   * and it is stored in the envelope so cancelLocalNotification can rebuild the same
   * PendingIntent.
   */
  static void scheduleLocalNotification(Context context, String message, Date scheduledAt, String label) {
    if (!isNotificationEnabled()) {
      return;
    }

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    JSONObject json = new JSONObject();
    cancelLocalNotification(context, label);

    int intentId = nextIntentId();

    try {
      json.put("label", label);
      // Seconds since the epoch; the alarm itself uses milliseconds.
      json.put("scheduled_at", scheduledAt.getTime() / 1000);
      json.put("schedule_id", UUID.randomUUID().toString());
      json.put("message", message);
      json.put("action", "schedule");
      json.put("intent_id", intentId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ScheduledMessage scheduledMessage = new ScheduledMessage(json);
    Bundle envelop = new Bundle();
    envelop.putSerializable("envelop", scheduledMessage);
    Intent intent = new Intent(context, LocalNotificationReceiver.class);
    intent.setAction("jp.co.privonia.sdk.push.action.local_send");
    intent.putExtra("message", message);
    intent.putExtra("envelop", envelop);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    // From KitKat on, AlarmManager.set may deliver late, so setExact is used there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledAt.getTime(), pendingIntent);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledAt.getTime(), pendingIntent);
    }

    // Saved after the alarm is set, keyed by label for cancelLocalNotification.
    instance.preferences.saveLocalEnvelope(json.toString(), label);
  }

  /**
   * A stored 0 gives 1, and Integer.MAX_VALUE wraps to 1, so the result is never 0, the value
   * cancelLocalNotification treats as no id.
   */
  private static int nextIntentId() {
    int id = instance.preferences.getIntentIdCounter();
    if (Integer.MAX_VALUE == id) {
      id = 1;
    } else {
      id++;
    }
    instance.preferences.setIntentIdCounter(id);

    return id;
  }

  /**
   * Returns false when no envelope is stored, it fails to parse, it lacks an intent id, or no
   * matching PendingIntent exists, since FLAG_NO_CREATE returns null then. The intent repeats the
   * component, action and request code used when scheduling because PendingIntent matching ignores
   * extras.
   */
  static boolean cancelLocalNotification(Context context, String label) {
    String envelopString = instance.preferences.getLocalEnvelope(label);
    if (TextUtils.isEmpty(envelopString)) {
      return false;
    }

    int intentId = 0;
    try {
      JSONObject envelopJson = new JSONObject(envelopString);
      if (envelopJson.has("intent_id") && !envelopJson.isNull("intent_id")) {
        intentId = envelopJson.getInt("intent_id");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }

    if (intentId == 0) {
      return false;
    }

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, LocalNotificationReceiver.class);
    intent.setAction("jp.co.privonia.sdk.push.action.local_send");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_NO_CREATE);
    if (pendingIntent == null) {
      return false;
    }

    pendingIntent.cancel();
    alarmManager.cancel(pendingIntent);
    // The envelope is removed only after a successful cancel.
    instance.preferences.removeLocalEnvelope(label);
    return true;
  }

  static void showNotification(Context context, PushMessage notificationMessage, boolean isLocalPush) {
    // Reads the style that setUp saved through NotificationStyle.save, not instance.configuration.
    NotificationStyle style = NotificationStyle.load(context.getApplicationContext());
    if (style.getNotificationOption() != NotificationOption.NONE) {
      NotifierFactory notifierFactory = new NotifierFactory(context.getApplicationContext(), style);
      NotificationPoster notificationPoster = notifierFactory.createNotifier();
      notificationPoster.showNotification(notificationMessage, isLocalPush);
    }

    // The popup needs both the enabled flag and a background app; the overlay manager is created
    // once and reused.
    if (style.isNotificationPopupEnabled() && isAppInBackground()) {
      if (instance.popupManager == null) {
        instance.popupManager = new PopupOverlayManager(context.getApplicationContext());
      }
      instance.popupManager.showPopup(notificationMessage, isLocalPush);
    }
  }

  static void dismissPopup(Context context) {
    if (instance.popupManager != null) {
      instance.popupManager.clearOverlays();
    }
  }

  /**
   * Acts only on Marshmallow and later when overlay permission is missing: the optional toast is
   * posted to the main thread, then the overlay settings screen for this package opens with
   * request code 1. Any throwable goes to ErrorHandler.
   */
  static void requestOverlayPermission(final Activity activity, boolean forAlert) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
        final Context context = activity.getApplicationContext();
        if (forAlert) {
          final String message = ResourceHelper.getStringResource(context, "jp_co_privonia_messaging_sdk_req_overlays");
          MainThread.post(new SafeTask() {
            @Override
            public void execute() {
              Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
          });
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        activity.startActivityForResult(intent, 1);
      }
    } catch (Throwable throwable) {
      ErrorHandler.handle(throwable);
    }
  }

  /**
   * Inside the branch the permission check has already failed, so the result is false; before
   * Marshmallow it is always true.
   */
  static boolean canDrawOverlays(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
      return Settings.canDrawOverlays(activity);
    }

    return true;
  }

  public static boolean isAppInBackground() {
    // True when no tracker is registered, which covers versions before Ice Cream Sandwich and
    // calls before initialize.
    return instance.lifecycleTracker == null || instance.lifecycleTracker.isBackground();
  }

  static void trackPageView(final String screen) {
    HashMap<String, Object> hashMap = new HashMap<String, Object>() {
      {
        put("screen", screen);
      }
    };
    dispatchEvent(new TrackingEvent(EventType.PAGEVIEW, hashMap));
  }

  static void trackAttribute(CustomAttribute customAttribute) {
    dispatchEvent(new TrackingEvent(customAttribute));
  }

  static class TaskRunner {
    /**
     * Waits on a new thread for up to 1000 polls of 10 ms, about ten seconds.
     */
    static void runWhenReady(final SafeTask task) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          if (TaskRunner.waitForInit(1000)) {
            task.run();
          } else {
            PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
          }
        }
      }).start();
    }

    static void runWhenReadyWithin(final SafeTask task, final int maxTries) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          if (TaskRunner.waitForInit(maxTries)) {
            task.run();
          } else {
            PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
          }
        }
      }).start();
    }

    // polls every 10 ms, at most maxTries times, until a configuration is set
    private static boolean waitForInit(int maxTries) {
      try {
        // Stops early once a configuration exists; a maxTries of zero or less skips the loop and
        // returns false.
        while (SdkManager.getConfiguration() == null && maxTries > 0) {
          Thread.sleep(10);
          maxTries--;
        }
      } catch (Exception e) {
        // An interrupted sleep ends here and the task is skipped.
        PrivoniaInternalLogger.logError(e.getCause());
        return false;
      }

      // Running out of tries returns false even if the configuration appeared during the last
      // sleep.
      return maxTries > 0;
    }
  }
}
