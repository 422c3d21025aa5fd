package jp.co.privonia.sdk.example;

import android.app.Application;

import jp.co.privonia.sdk.dmp.PrivoniaTracker;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/** A host app's part: both SDKs are initialized when the app starts. */
public class ExampleApplication extends Application implements PrivoniaMessaging.Callback {

    @Override
    public void onCreate() {
        super.onCreate();
        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration();
        configuration.setCallback(this);
        PrivoniaMessaging.initialize(this, "example-app", configuration);
        PrivoniaTracker.initialize(this, "example-tracking");
    }

    @Override
    public void onRegisterUser() {
        System.out.println("callback: onRegisterUser");
    }

    @Override
    public void onRegisterPush() {
        System.out.println("callback: onRegisterPush");
    }

    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent event, boolean foreground) {
        System.out.println("callback: onReceiveNotification " + event + " foreground=" + foreground);
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent event) {
        System.out.println("callback: onLaunchFromNotification " + event);
    }
}
