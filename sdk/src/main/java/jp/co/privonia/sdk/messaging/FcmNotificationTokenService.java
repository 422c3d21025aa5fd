/*
 * Firebase messaging service that, when a new token is issued, stores it, marks it as not yet sent
 * and, for a non-empty token, restores SDK configuration if needed before dispatching a
 * registration check.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * FCMの登録を行うService
 */
public class FcmNotificationTokenService extends FirebaseMessagingService {
    public FcmNotificationTokenService() {
        super();
    }

    /***
     * 新しいFCMトークンが発行された時に呼び出される。<br/>
     * トークンを保存し、登録処理を行う。
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        PrivoniaInternalLogger.logDebug("onTokenRefresh called");
        PrivoniaInternalLogger.logDebug("refreshed token: " + token);

        RegistrationPrefs prefs = new RegistrationPrefs(getApplicationContext());
        prefs.setRegistrationId(token);
        // Storing the token and clearing the sent flag happen before the empty check, so an empty
        // token is still saved, but no registration is started for it.
        prefs.setRegistrationSent(false);

        if (!TextUtils.isEmpty(token)) {
            if (!SdkManager.isConfigured()) {
                SdkManager.restoreConfiguration(getApplicationContext());
            }

            SdkManager.dispatchRegistration(new RegistrationChecker());
        }
    }
}
