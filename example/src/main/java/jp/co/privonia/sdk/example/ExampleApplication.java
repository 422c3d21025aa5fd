package jp.co.privonia.sdk.example;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import jp.co.privonia.sdk.dmp.PrivoniaTracker;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/** A host app's part: both SDKs are initialized when the app starts. */
public class ExampleApplication extends Application implements PrivoniaMessaging.Callback {

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's Firebase set-up (values from its Firebase project; made up here) comes first:
        // PrivoniaMessaging resets Firebase Installations on the first boot.
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789:android:0123456789abcdef")
                .setApiKey("AIza0123456789ABCDEFGHIJ0123456789abcde")
                .setProjectId("privonia-example")
                .setGcmSenderId("123456789")
                .build());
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
