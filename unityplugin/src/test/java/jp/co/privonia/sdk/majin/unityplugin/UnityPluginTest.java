/*
 * Checks what UnityApplication does in a Unity app, using Robolectric and the test backend from
 * TestSupport. startFromUnity plays the game's call to UnityApplication.initialize, which saves
 * its settings in Preferences. newToken and onMessageReceived on a freshly built
 * MaNotificationListenerService stand in for FCM callbacks. The SDK's answers are read back from
 * the static UnityPlayer.sent list through sent(). TestSupport.newProcess followed by app.onCreate
 * plays a cold start, which must rebuild the SDK from the saved settings alone.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.sdk.TestSupport;
import jp.co.privonia.sdk.messaging.MaNotificationListenerService;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin's jobs in a Unity app: Robolectric creates UnityApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest extends TestSupport {
    UnityApplication app;

    @Before
    public void setUp() throws Exception {
        // UnityPlayer.sent is static and outlives each test, so without clearing it the size() ==
        // 1 checks would count earlier tests' messages.
        UnityPlayer.sent.clear();
        app = (UnityApplication) RuntimeEnvironment.getApplication();
    }

    /** What UnityPlayer was sent for the method, as message texts. */
    static List<String> sent(String method) {
        // Each entry is {target object, method, text}, and only messages to the "MAJIN" object
        // count. For example, {"MAJIN", "onRegisterPush", ""} yields [""] for "onRegisterPush".
        List<String> messages = new ArrayList<>();
        // The lock is held while reading because TestSupport.await polls this list while the SDK
        // may still be adding to it.
        synchronized (UnityPlayer.sent) {
            for (String[] message : UnityPlayer.sent) {
                if (message[0].equals("MAJIN") && message[1].equals(method)) {
                    messages.add(message[2]);
                }
            }
        }
        return messages;
    }

    static void newToken(String token) {
        // A new service instance is created for each call, the way the system would deliver a
        // token refresh.
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onNewToken(token);
    }

    Activity startFromUnity(String appId) {
        // setup() drives the activity to resumed, so initialize gets a live activity as the game
        // would pass it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityApplication.initialize(game, appId, new PrivoniaMessaging.Configuration().setSandboxModeEnabled(false)
                .setNotificationStyle(new PrivoniaMessaging.Configuration.NotificationStyle().setNotificationTitle("Game")));
        return game;
    }

    @Test
    public void theGameStartsTheSdkWithTheApplicationAsItsCallback() throws Exception {
        startFromUnity("u1");
        Preferences saved = new Preferences(app);
        assertTrue(saved.didInitializeCalledInPlugin());
        assertEquals("u1", saved.getAppId());
        assertEquals("Game", saved.getNotificationTitle());
        assertFalse(saved.getSandboxModeEnabled());
        // The plugin also marks the first Unity boot in the SDK's own preferences file, and the
        // next test expects that flag to be false after a restart.
        assertTrue(app.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE).getBoolean("isUnityFirstBoot", false));

        newToken("token-u1");
        // Registration is asynchronous, so the test waits for both callbacks before asserting.
        // Each arrives once, with empty text.
        TestSupport.await(() -> sent("onRegisterUser").size() == 1 && sent("onRegisterPush").size() == 1);
        assertEquals("", sent("onRegisterUser").get(0));
        assertEquals("", sent("onRegisterPush").get(0));
        // One device registered under "u1" on the backend confirms the token was sent to the
        // server.
        assertEquals(1, backend.devices("u1").size());
    }

    @Test
    public void aLaterProcessStartReinitializesFromTheSavedSettings() throws Exception {
        startFromUnity("u2");
        // In-memory SDK state is dropped, so the onCreate below can only use what initialize
        // saved.
        TestSupport.newProcess();

        app.onCreate();
        // The default of true makes this pass only if false is actually stored, not merely because
        // the key is missing.
        assertFalse(app.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE).getBoolean("isUnityFirstBoot", true));
        newToken("token-u2");
        TestSupport.await(() -> sent("onRegisterPush").size() == 1);
        // The backend stores the device's token under "tok", so this shows that the token reached
        // the server after the restart.
        assertEquals("token-u2", backend.devices("u2").values().iterator().next().getString("tok"));
    }

    @Test
    public void receivedAndTappedPushesReachTheGame() throws Exception {
        startFromUnity("u3");
        Bundle data = new Bundle();
        data.putString("google.message_id", "m-u3");
        data.putString("message", "hello game");
        data.putString("extra", "{\"stage\":\"2\"}");
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        TestSupport.await(() -> sent("onReceiveNotification").size() == 1);
        JSONObject received = new JSONObject(sent("onReceiveNotification").get(0));
        assertEquals("m-u3", received.getString("id"));
        assertEquals("hello game", received.getString("message"));
        assertEquals("{\"stage\":\"2\"}", received.getString("extra"));
        assertTrue(received.getBoolean("isRemote"));
        // The first delivery happens while the game's activity from startFromUnity is still
        // running, so the game is not in the background.
        assertFalse(received.getBoolean("isBackground"));

        // With the game in the background the push goes to the tray; a tap reaches the SDK's receiver,
        // declared in the plugin's manifest, which opens the game's launcher activity.
        ComponentName player = new ComponentName(app.getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        // A new process with only onCreate and no game activity plays a push that arrives while
        // the game is closed, so it goes to the notification tray.
        TestSupport.newProcess();
        app.onCreate();
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The notification's content intent is fired to play the user's tap.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        notification.contentIntent.send();
        TestSupport.await(() -> sent("onLaunchFromNotification").size() == 1);
        JSONObject launched = new JSONObject(sent("onLaunchFromNotification").get(0));
        assertEquals("m-u3", launched.getString("id"));
        assertEquals("{\"stage\":\"2\"}", launched.getString("extra"));
        // A launch payload carries the message id and extra but no isBackground field, unlike
        // onReceiveNotification.
        assertFalse(launched.has("isBackground"));
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void preferencesDefaultAndNothingStartsBeforeTheGameDoes() {
        // This runs without startFromUnity, so the values are what Preferences returns with
        // nothing saved.
        Preferences preferences = new Preferences(app);
        PrivoniaMessaging.Configuration defaults = preferences.getConfiguration();
        assertTrue(defaults.isSandboxModeEnabled());
        assertTrue(defaults.isNotificationEnabled());
        assertEquals(NotificationOption.NONE, defaults.getNotificationStyle().getNotificationOption());
        preferences.setNotificationOption(NotificationOption.OVERWRITE);
        assertEquals(NotificationOption.OVERWRITE, preferences.getConfiguration().getNotificationStyle().getNotificationOption());

        // onCreate without an earlier initialize must not start the SDK.
        app.onCreate();
        // Not initialized: the SDK answers its failure value.
        assertFalse(PrivoniaMessaging.isNotificationsEnabled());
    }
}
