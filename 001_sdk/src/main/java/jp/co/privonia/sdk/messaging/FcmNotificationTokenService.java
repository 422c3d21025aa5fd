/*
 * Reacts to a new Firebase token by saving it and marking it as not yet sent. For a non-empty
 * token it then queues a registration check once the SDK controller is ready. If the controller is
 * not configured, it is first configured from stored preferences.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

public class FcmNotificationTokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PrivoniaInternalLogger.logDebug("onTokenRefresh called");
        PrivoniaInternalLogger.logDebug("refreshed token: " + refreshedToken);

        PreferenceStore preferences = new PreferenceStore(getApplicationContext());
        // The token and the unsent flag are saved before the empty check, so an empty or null
        // token still replaces the stored one.
        preferences.setRegistrationId(refreshedToken);
        preferences.setRegistrationIdSent(false);

        if (TextUtils.isEmpty(refreshedToken)) return;

        if (!SdkController.isConfigured()) {
            SdkController.initFromPreferences(getApplicationContext());
        }
        SdkController.runWhenReady(new RegistrationChecker());
    }
}
