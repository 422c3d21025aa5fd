/*
 * Firebase messaging service that hands each incoming message's id and data map, with the
 * application context, to a new PushMessageHandler. On a new token it stores the token, clears the
 * sent flag and, for a non-empty token, restores configuration if needed and dispatches a
 * registration check. Errors while handling a message are printed and passed to ErrorHandler
 * rather than thrown out of the service.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * FCMのメッセージとトークンを受け取るService
 */
public class MaNotificationListenerService extends FirebaseMessagingService {

    public MaNotificationListenerService() {
        super();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            PushMessageHandler handler = new PushMessageHandler();
            handler.handleMessage(remoteMessage.getMessageId(), remoteMessage.getData(), getApplicationContext());
        } catch (Throwable t) {
            t.printStackTrace();
            ErrorHandler.handle(t);
        }
    }

    /**
     * Stores a newly issued FCM token and starts registration.
     */
    @Override
    public void onNewToken(String token) {
        PrivoniaInternalLogger.logDebug("onTokenRefresh called");

        PrivoniaInternalLogger.logDebug("refreshed token: " + token);

        RegistrationPrefs prefs = new RegistrationPrefs(getApplicationContext());
        prefs.setRegistrationId(token);
        // The token is stored even when empty; only the registration step below requires a
        // non-empty token.
        prefs.setRegistrationSent(false);

        if (!TextUtils.isEmpty(token)) {

            if (!SdkManager.isConfigured()) {
                SdkManager.restoreConfiguration(getApplicationContext());
            }

            SdkManager.dispatchRegistration(new RegistrationChecker());
        }
    }
}
