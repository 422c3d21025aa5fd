/*
 * Calls the registrar once per start and reacts to its JSON reply in a fixed order: viewer id
 * first, then the push registration flag, then an app identity sync. State lives in the shared
 * registration store, so each step sees the updates of the one before it. Any parse error is
 * logged and ends the check.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * サーバーから登録結果を取得し、ビューアーIDの更新やプッシュ登録をコールバックに通知する。
 */
class RegistrationChecker {
    public void start() {
        checkRegistration();
    }

    private void checkRegistration() {
        RegistrationUtil.Registrar registrar = new RegistrationUtil.Registrar();
        JSONObject result = registrar.register();
        try {
            if (result == null) {
                return;
            }

            // is_success must be exactly 1; any other value stops here, and a missing key makes
            // getInt throw, which is logged below.
            boolean succeed = result.getInt("is_success") == 1;
            if (!succeed) {
                return;
            }

            final PreferenceStore registrationStore = SdkController.getRegistrationStore();
            if (result.has("params")) {
                JSONObject params = result.getJSONObject("params");
                if (params == null) {
                    return;
                }
                String viewerId = params.getString("vid");
                // The callback fires only when the stored id actually changes, so repeated checks
                // with the same vid stay silent.
                if (!registrationStore.getViewerId().equals(viewerId)) {
                    registrationStore.setViewerId(viewerId);
                    notifyUserRegistered();
                }
            }
            boolean registrationIdSent = registrationStore.isRegistrationIdSent();
            if (!registrationIdSent) {
                // With no stored registration id yet, this returns before the sync, leaving the
                // sent flag false so a later check tries again.
                if (TextUtils.isEmpty(registrationStore.getRegistrationId())) {
                    return;
                }
                registrationStore.setRegistrationIdSent(true);
                notifyPushRegistered();
            }

            // Reached only after a successful reply and after the id updates above.
            SdkController.getAppIdentityStore().sync();
        } catch (Exception e) {
            AppInfo.logError(e);
        }
    }

    private void notifyUserRegistered() {
        MainThreadDispatcher.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback registrationCallback = SdkController.getCallback();
                if (registrationCallback != null) {
                    registrationCallback.onRegisterUser();
                }
            }
        });
    }

    private void notifyPushRegistered() {
        MainThreadDispatcher.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback registration = SdkController.getCallback();
                if (registration != null) {
                    registration.onRegisterPush();
                }
            }
        });
    }
}
