/*
 * Connects the Privonia messaging SDK to Unity. The static initialize saves settings through
 * Preferences and starts the SDK, and onCreate replays those saved settings at later process
 * starts. SDK events arrive on the four overridden callbacks. Each one turns its event into a
 * string payload and passes it to sendMessage for delayed delivery.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Re-initializes PrivoniaMessaging at process start from the saved settings. It also forwards SDK
 * callbacks to the Unity object "MAJIN".
 */
public class UnityApplication extends Application implements PrivoniaMessaging.Callback{

    /**
     * Name of the Unity GameObject. Each handler constant names a method that must exist on it for
     * UnitySendMessage to reach.
     */
    private static final String MESSAGE_OBJECT_NAME = "MAJIN";
    private static final String UNITYSIDE_REGISTERUSER_CALLBACK_HANDLER = "onRegisterUser";
    private static final String UNITYSIDE_REGISTERPUSH_CALLBACK_HANDLER = "onRegisterPush";
    private static final String UNITYSIDE_RECEIVE_NOTIFICATION_CALLBACK_HANDLER = "onReceiveNotification";
    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER = "onLaunchFromNotification";

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this.getApplicationContext();

        Preferences preferences = new Preferences(context);
        // Until the Unity script has called initialize once, no settings are saved, so the SDK is
        // not started here.
        if(!preferences.didInitializeCalledInPlugin()) {
            return;
        }

        // onCreate stores false and initialize stores true, so the ma file's flag records which of
        // the two started the SDK last.
        preferences.setUnityFirstBoot(false);
        PrivoniaMessaging.Configuration config = preferences.getConfiguration();
        // set callback
        config.setCallback(this);
        // initialize with the saved App Id
        PrivoniaMessaging.initialize(this, preferences.getAppId(), config);
    }

    /**
     * Unity's script calls this when the game initializes the SDK, from its running activity. The
     * settings and app ID are saved for UnityApplication.onCreate at later process starts, and
     * PrivoniaMessaging is initialized with the running UnityApplication as its callback.
     */
    public static void initialize(Activity activity, String appId, PrivoniaMessaging.Configuration config) {
        // The cast requires the app's Application class to be UnityApplication or a subclass;
        // otherwise it throws ClassCastException.
        UnityApplication application = (UnityApplication) activity.getApplication();
        Preferences preferences = new Preferences(application);
        // Settings are saved before PrivoniaMessaging.initialize so that onCreate can replay the
        // same values at the next process start.
        preferences.saveConfiguration(config);
        preferences.setAppId(appId);
        preferences.setInitializeCalledInPlugin(true);
        // The calling activity has already started, so the SDK counts it as the first one.
        preferences.setUnityFirstBoot(true);
        // The application instance, not the activity, receives the callbacks, so both
        // initialization paths use the same handlers.
        config.setCallback(application);
        PrivoniaMessaging.initialize(application, appId, config);
    }

    @Override
    public void onRegisterUser(){
        // Registration events carry no data, so an empty string is sent as the payload.
        this.sendMessage(UNITYSIDE_REGISTERUSER_CALLBACK_HANDLER, "");
    }

    @Override
    public void onRegisterPush(){
        this.sendMessage(UNITYSIDE_REGISTERPUSH_CALLBACK_HANDLER, "");
    }
    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent notification, boolean isBackground){
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("id", notification.getNotificationId());
            jsonObj.put("message", notification.getMessage());
            // extra is stored as a string, not a nested JSON object, so Unity receives it as text
            // to parse separately. A null extra becomes the text "{}".
            jsonObj.put("extra", (notification.getExtra() == null) ? "{}" : notification.getExtra().toString());
            jsonObj.put("isRemote", notification.getRemoteNotification());
            jsonObj.put("isBackground", isBackground);
            // The payload looks like
            // {"id":…,"message":…,"extra":"{}","isRemote":…,"isBackground":true}.
            this.sendMessage(UNITYSIDE_RECEIVE_NOTIFICATION_CALLBACK_HANDLER, jsonObj.toString());
        } catch (JSONException e) {
            // On a JSONException no message is sent for this event; the stack trace is only
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent notification) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("id", notification.getNotificationId());
            jsonObj.put("message", notification.getMessage());
            // Same payload as onReceiveNotification, but without isBackground.
            jsonObj.put("extra", (notification.getExtra() == null) ? "{}" : notification.getExtra().toString());
            jsonObj.put("isRemote", notification.getRemoteNotification());
            this.sendMessage(UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //メッセージは別スレッドで3秒遅延してUnity側へ送信する
    private void sendMessage(final String callbackHandler, final String jsonString) {
        // Each call starts its own thread, so two messages sent close together may reach Unity in
        // either order.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                    UnityPlayer.UnitySendMessage(
                            MESSAGE_OBJECT_NAME,
                            callbackHandler,
                            jsonString
                    );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
