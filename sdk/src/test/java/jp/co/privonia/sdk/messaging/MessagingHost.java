/*
 * Shared base for the Robolectric messaging tests. It holds the application and a list of callback
 * names, and offers helpers that play the platform's side and read back the results. recording()
 * builds a configuration whose callback appends to calls. register() and receivePush() hand a
 * token or an FCM message to the SDK's services as the system would. notifications(), overlays()
 * and logs() then read the tray, the window manager and the back end that TestSupport holds.
 */
package jp.co.privonia.sdk.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.sdk.TestSupport;
import jp.co.privonia.stubs.BackendStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The host app's part for the messaging tests: a new process, the back-end stand-in, callbacks. */
public abstract class MessagingHost extends TestSupport {
    Application app;
    /**
     * Only the callback from recording() fills this list, one string per callback in call order.
     * Tests compare its toString or search its entries, so the string formats below are part of
     * what they assert.
     */
    final List<String> calls = new ArrayList<>();

    /**
     * An empty activity that tests name as the notification launch target, so a started intent can
     * be matched by its class name.
     */
    public static class HostActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    PrivoniaMessaging.Configuration recording() {
        PrivoniaMessaging.Configuration conf = new PrivoniaMessaging.Configuration();
        conf.setCallback(new PrivoniaMessaging.Callback() {
            public void onRegisterUser() {
                calls.add("registerUser");
            }

            public void onRegisterPush() {
                calls.add("registerPush");
            }

            public void onReceiveNotification(PrivoniaMessaging.NotificationEvent event, boolean foreground) {
                calls.add("receive " + event + " " + foreground);
            }

            public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent event) {
                calls.add("launch " + event);
            }
        });
        return conf;
    }

    /** Initializes with the configuration and registers an FCM token; returns the viewer id. */
    String register(String appId, PrivoniaMessaging.Configuration conf) throws Exception {
        PrivoniaMessaging.initialize(app, appId, conf);
        Robolectric.buildService(FcmNotificationTokenService.class).create().get().onNewToken("token-" + appId);
        // Needs a configuration from recording(), since only its callback adds registerPush to
        // calls; with any other configuration this wait can't be met.
        TestSupport.await(() -> calls.contains("registerPush"));
        return new RegistrationPrefs(app).getViewerId();
    }

    List<BackendStandIn.Log> logs(String viewerId, String kind) {
        List<BackendStandIn.Log> found = new ArrayList<>();
        for (BackendStandIn.Log log : backend.logs()) {
            if (log.viewerId.equals(viewerId) && log.kind.equals(kind)) {
                found.add(log);
            }
        }
        return found;
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    void receivePush(String messageId, String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("google.message_id", messageId);
        // keysAndValues is read in pairs, key then value, so it must have an even length; an odd
        // one reads past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs what the listener posted to the main looper, so the notifications and popups queued
        // there exist before the caller checks for them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

}
