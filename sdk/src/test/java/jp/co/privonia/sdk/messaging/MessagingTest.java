/*
 * Walks through each job of the messaging SDK end to end under Robolectric. The jobs are
 * registration on first launch, tokens, page views and custom attributes, local notifications on
 * alarms, and push delivery to the tray or the callback. They also include taps that open the
 * launch activity, deleting a stacked notification, and the overlay popup with its buttons, back
 * key and wake locks. Each test drives the SDK through MessagingHost's helpers or Robolectric
 * controllers. It then checks what reached the back end, the tray, the window manager and the
 * recorded callbacks. Work done off the test thread is awaited with TestSupport.await rather than
 * asserted at once.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import jp.co.privonia.sdk.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Each of PrivoniaMessaging's jobs as a host app meets it, with the back-end stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends MessagingHost {

    @Test
    public void firstActivityStartRegistersTheDeviceAndPostsALaunchLog() throws Exception {
        PrivoniaMessaging.initialize(app, "m1", recording());
        // The first activity start is the trigger under test: it should register the device and
        // queue a launch log.
        Robolectric.buildActivity(Activity.class).setup();

        RegistrationPrefs prefs = new RegistrationPrefs(app);
        TestSupport.await(() -> !prefs.getViewerId().isEmpty() && calls.contains("registerUser"));
        String viewerId = prefs.getViewerId();
        // The viewer id the SDK stored must be one the back end issued for m1.
        assertTrue(backend.devices("m1").containsKey(viewerId));
        // Only registerUser: no token was handed over, so registerPush must not have fired.
        assertEquals("[registerUser]", calls.toString());
        // The first-boot reset of Firebase Installations finished and cleared the flag.
        TestSupport.await(() -> !SdkManager.getPreferences().isFirstBoot());
        // The launch log may have been queued before the viewer id existed: the next log posts it.
        PrivoniaMessaging.sendPageView("top");
        TestSupport.await(() -> logs(viewerId, "launch").size() == 1 && logs(viewerId, "pageview").size() == 1);
    }

    @Test
    public void notificationsEnabledIsKeptAcrossInitialize() {
        PrivoniaMessaging.initialize(app, "m2");
        assertTrue(PrivoniaMessaging.isNotificationsEnabled());
        PrivoniaMessaging.setNotificationsEnabled(false);
        // The false set explicitly outlives a re-initialize whose configuration asks for true.
        PrivoniaMessaging.initialize(app, "m2", new PrivoniaMessaging.Configuration().setNotificationEnabled(true));
        assertFalse(PrivoniaMessaging.isNotificationsEnabled());
    }

    @Test
    public void localNotificationFiresOnItsAlarmAndCancelRemovesIt() throws Exception {
        PrivoniaMessaging.initialize(app, "m3", recording());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Date at = new Date(System.currentTimeMillis() + 60000);
        PrivoniaMessaging.scheduleLocalNotification(app, "s1", at, "hello");
        PrivoniaMessaging.scheduleLocalNotification(app, "s2", at, "bye");
        PrivoniaMessaging.cancelLocalNotification(app, "s2");
        // s2 was scheduled and then cancelled by its id, so only s1's alarm remains, set for
        // exactly the requested time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at.getTime(), alarm.getTriggerAtMs());

        // In the background the alarm shows a notification with the message.
        alarms.fireAlarm(alarm);
        TestSupport.await(() -> notifications().size() == 1);
        assertEquals("hello", text(notifications().get(0)));

        // In the foreground it reaches the app's callback instead.
        Robolectric.buildActivity(Activity.class).setup();
        PrivoniaMessaging.scheduleLocalNotification(app, "s3", at, "again");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        TestSupport.await(() -> calls.stream().anyMatch(c -> c.startsWith("receive") && c.contains("message='again'")));
        // The tray still holds only the earlier "hello", so the foreground alarm added no
        // notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void registrationIdIsTheTokenOnceTheBackEndHasIt() throws Exception {
        PrivoniaMessaging.initialize(app, "m4", recording());
        // Empty until a token has reached the back end.
        assertEquals("", PrivoniaMessaging.getRegistrationId());
        // The token arrives here through the listener service rather than
        // FcmNotificationTokenService, and it must still lead to registerPush.
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onNewToken("token-m4");
        TestSupport.await(() -> calls.contains("registerPush"));
        assertEquals("token-m4", PrivoniaMessaging.getRegistrationId());
    }

    @Test
    public void pageViewsAndCustomAttributesArePostedUnderTheViewerId() throws Exception {
        String viewerId = register("m5", recording());
        CustomAttribute attribute = new CustomAttribute();
        attribute.setString("plan", "pro");
        attribute.setInteger("age", 30);
        // A quote and a backslash check that the values are escaped on their way into JSON.
        attribute.setString("quote", "say \"hi\"");
        attribute.setStringArray("tags", Collections.singletonList("a\\b"));
        TimeZone zone = TimeZone.getDefault();
        // Switching the default zone around setTime checks that time 0 is still sent as UTC,
        // 1970-01-01T00:00:00.000Z, not as Tokyo time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        attribute.setTime("seen", 0);
        TimeZone.setDefault(zone);
        CustomAttribute sent = attribute.clone();
        // The clone is what gets sent, so changing age to 31 afterwards must not show; the back
        // end should still get 30.
        attribute.setInteger("age", 31);
        PrivoniaMessaging.sendPageView("settings");
        PrivoniaMessaging.sendCustom(sent);
        TestSupport.await(() -> logs(viewerId, "pageview").size() == 1 && logs(viewerId, "attributes").size() == 1);
        assertEquals("settings", logs(viewerId, "pageview").get(0).body.getString("screen"));
        JSONObject attributes = logs(viewerId, "attributes").get(0).body.getJSONObject("attributes");
        // Each attribute value is itself a JSON string that names its type: string_value,
        // sint_value, string_array or timestamp.
        assertEquals("{\"string_value\": {\"value\": \"pro\"}}", attributes.getString("plan"));
        assertEquals("{\"sint_value\": {\"value\": 30}}", attributes.getString("age"));
        assertEquals("say \"hi\"", new JSONObject(attributes.getString("quote")).getJSONObject("string_value").getString("value"));
        assertEquals("a\\b", new JSONObject(attributes.getString("tags")).getJSONObject("string_array").getJSONArray("array").getString(0));
        assertEquals("{\"timestamp\": \"1970-01-01T00:00:00.000Z\"}", attributes.getString("seen"));
    }

    @Test
    public void overlayPermissionIsAskedForWithAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PrivoniaMessaging.hasOverlayPermission(activity));
        // The true argument goes with the toast asserted below, which must show the SDK's
        // req_overlays string.
        PrivoniaMessaging.requestOverlayPermission(activity, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(ResourceHelper.getResourceId(app, "jp_co_privonia_messaging_sdk_req_overlays", "string")),
                ShadowToast.getTextOfLatestToast());
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings intent targets this test app's own package.
        assertEquals("package:jp.co.privonia.sdk", asked.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PrivoniaMessaging.hasOverlayPermission(activity));
    }

    @Test
    public void aTapOpensTheConfiguredLaunchActivity() throws Exception {
        // The launch activity is saved by class name for the app, before initialize runs.
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, HostActivity.class);
        assertEquals(HostActivity.class.getName(), PrivoniaMessaging.Configuration.getNotificationLaunchActivity(app));
        PrivoniaMessaging.initialize(app, "m7", recording());
        receivePush("m-7", "message", "open me");
        // Sending the content intent stands for the user's tap.
        notifications().get(0).contentIntent.send();
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsStoredAndRegistered() throws Exception {
        String viewerId = register("m8", recording());
        // Order matters: the user is registered before the push token.
        assertEquals("[registerUser, registerPush]", calls.toString());
        // The back end keeps the token under the field tok of that viewer's record.
        assertEquals("token-m8", backend.devices("m8").get(viewerId).getString("tok"));
        assertEquals("token-m8", new RegistrationPrefs(app).getRegistrationId());
    }

    @Test
    public void pushesReachTheCallbackInTheForegroundAndTheTrayInTheBackground() throws Exception {
        PrivoniaMessaging.initialize(app, "m9", recording());
        // With no activity started, the app is in the background: the push goes to the tray and no
        // callback runs.
        receivePush("m-1", "message", "in the tray", "extra", "{\"k\":\"v\"}");
        assertEquals("in the tray", text(notifications().get(0)));
        assertTrue(calls.isEmpty());
        // A thumbnail becomes the notification's large icon; ThumbnailLoader opens any URL.
        File png = new File(app.getCacheDir(), "thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        receivePush("m-3", "message", "with a picture", "thumbnail", png.toURI().toString());
        assertEquals(2, notifications().size());
        // Found by text, since the tray's order isn't asserted.
        assertNotNull(notifications().stream().filter(n -> text(n).equals("with a picture")).findFirst().get().getLargeIcon());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Once an activity is resumed, the push reaches the receive callback and adds nothing to
        // the tray. The expected string also pins the event's toString format and the boolean
        // passed with it.
        receivePush("m-2", "message", "to the app", "extra", "{\"k\":\"v\"}");
        assertTrue(calls.contains("receive NotificationEvent{notificationId='m-2', message='to the app', extra={\"k\":\"v\"}, isRemoteNotification=true} false"));
        assertEquals(2, notifications().size());
        // Takes the activity back through pause and stop, out of the foreground.
        activity.pause().stop();
    }

    @Test
    public void aTapLaunchesTheAppAndPostsALaunchLogWithSched() throws Exception {
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, HostActivity.class);
        String viewerId = register("m10", recording());
        // A later push with the same schedule id brings its own message to the tap.
        receivePush("m-9", "message", "an older one", "schedule_id", "77");
        receivePush("m-10", "message", "tap me", "schedule_id", "77");
        Notification notification = notifications().stream().filter(n -> text(n).equals("tap me")).findFirst().get();
        notification.contentIntent.send();
        // Three calls: registerUser, registerPush, then the launch from the tap.
        TestSupport.await(() -> calls.size() == 3 && !logs(viewerId, "launch").isEmpty());
        assertEquals("launch NotificationEvent{notificationId='m-10', message='tap me', extra=null, isRemoteNotification=true}", calls.get(2));
        // The launch log carries the push's schedule id in the field sched.
        assertEquals("77", logs(viewerId, "launch").get(0).body.getString("sched"));
        assertEquals(HostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAStackedNotificationClearsItsHistory() throws Exception {
        PrivoniaMessaging.initialize(app, "m10", new PrivoniaMessaging.Configuration().setNotificationStyle(
                new PrivoniaMessaging.Configuration.NotificationStyle()
                        .setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption.STACK)));
        receivePush("a", "message", "one");
        receivePush("b", "message", "two");
        // Firing the stacked notification's deleteIntent must clear the saved history of both
        // pushes.
        notifications().get(0).deleteIntent.send();
        TestSupport.await(() -> SdkPreferences.SavedNotifications.loadNotifications(app).isEmpty());
    }

    /**
     * Recording callbacks plus a popup with the fixed title News, which the popup's name view is
     * checked against.
     */
    PrivoniaMessaging.Configuration withPopup() {
        return recording().setNotificationStyle(new PrivoniaMessaging.Configuration.NotificationStyle()
                .setNotificationPopupEnabled(true).setNotificationTitle("News"));
    }

    @Test
    public void thePopupShowsThePushAndItsButtonsOpenOrCloseIt() throws Exception {
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, HostActivity.class);
        PrivoniaMessaging.initialize(app, "m10", withPopup());
        receivePush("p-1", "message", "first");
        TestSupport.await(() -> overlays().size() == 1);
        View popup = overlays().get(0);
        assertEquals("News", ((TextView) ResourceHelper.findViewByName(app, popup, "jp_co_privonia_messaging_sdk_notification_popup_name")).getText().toString());
        assertEquals("first", ((TextView) ResourceHelper.findViewByName(app, popup, "jp_co_privonia_messaging_sdk_notification_popup_text")).getText().toString());
        // The negative button closes the overlay and starts no activity.
        ResourceHelper.findViewByName(app, popup, "jp_co_privonia_messaging_sdk_popup_button_negative").performClick();
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        receivePush("p-2", "message", "second");
        TestSupport.await(() -> overlays().size() == 1);
        // The positive button closes the overlay, reports the launch of p-2 to the callback and
        // opens the launch activity.
        ResourceHelper.findViewByName(app, overlays().get(0), "jp_co_privonia_messaging_sdk_popup_button_positive").performClick();
        assertTrue(overlays().isEmpty());
        TestSupport.await(() -> calls.stream().anyMatch(c -> c.startsWith("launch") && c.contains("'p-2'")));
        assertEquals(HostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBackKeyClosesThePopup() throws Exception {
        PrivoniaMessaging.initialize(app, "m10", withPopup());
        // On a locked device no popup shows, and the screen is let go at once.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        receivePush("p-0", "message", "locked");
        // Allows 5 s for a wake lock to be taken and then released.
        TestSupport.await(5000, () -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(overlays().isEmpty());
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);

        receivePush("p-3", "message", "third");
        TestSupport.await(() -> overlays().size() == 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        receivePush("p-4", "message", "fourth");
        TestSupport.await(() -> overlays().size() == 2);
        // A second popup takes a new wake lock and releases the first, while both popups stay as
        // overlays.
        assertFalse(first.isHeld());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        View popup = overlays().get(0);
        // A full down-and-up pair of back-key events on one popup must remove both overlays.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(overlays().isEmpty());
        // The back key leaves the screen to the popup's own timer.
        assertTrue(second.isHeld());
        // Allows up to 15 s for the popup's timer to release the last lock.
        TestSupport.await(15000, () -> !second.isHeld());
    }
}
