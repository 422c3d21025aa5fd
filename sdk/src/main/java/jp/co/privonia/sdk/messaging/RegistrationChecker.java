/*
 * Asks the registration server for this install's state, applies the reply to the stored
 * preferences, and fires callbacks when something changes. refreshRegistration is the entry point.
 * checkRegistration reads the JSON and updates the viewer id and the sent flag in
 * RegistrationPrefs. notifyRegisterUser and notifyRegisterPush post the callbacks to the main
 * thread. JSON errors and other exceptions go to ErrorHandler instead of propagating.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import org.json.JSONObject;

/*
 * 登録状態チェッカー
 */

class RegistrationChecker {

    /*
     * 1. SDKの登録状態を更新リクエストし
     * 2. vidの変化を検知 or 未送信の場合は送信済みにする
     */
    private void checkRegistration() {
        RegistrationHelper.RegisterRequest req = new RegistrationHelper.RegisterRequest();
        // A null reply changes nothing.
        JSONObject json = req.requestRegistration();

        if (json == null) {
            return;
        }

        try {

            // 登録システム側でエラーが発生していた場合
            if (json.getInt("is_success") != 1) {
                return;
            }

            RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
            // パラメータがあったら読む
            if (json.has("params")) {
                JSONObject params = json.getJSONObject("params");
                if (params == null) {
                    return;
                }
                // vidが発行されていたか？
                String vid = params.getString("vid");
                // Only a changed vid is saved and reported, so repeated checks with the same vid
                // fire no callback.
                if (!prefs.getViewerId().equals(vid)) {
                    // 変化
                    prefs.setViewerId(vid);
                    // vidが確定しているのでコールバック通知
                    notifyRegisterUser();
                }
            }
            if (!prefs.isRegistrationSent()) {
                // Without a registration id the method returns here. The sent flag stays false,
                // and savePreviousAtid below is skipped until a later check finds the id.
                if (TextUtils.isEmpty(prefs.getRegistrationId())) {
                    // まだ登録IDが無いなら
                    return;
                }
                // The flag is set before notifying, so later checks skip this block and do not
                // call onRegisterPush again.
                prefs.setRegistrationSent(true);
                // コールバック通知
                notifyRegisterPush();
            }

            AdTrackingId adTrackingId = SdkManager.getAdTrackingId();
            adTrackingId.savePreviousAtid();
        } catch (Exception e) {
            ErrorHandler.handle(e);
        }
    }

    private void notifyRegisterUser() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the runnable runs, so a listener set or cleared after
                // posting is respected.
                PrivoniaMessaging.Callback listener = SdkManager.getCallback();
                if (listener != null) {
                    listener.onRegisterUser();
                }
            }
        });
    }

    private void notifyRegisterPush() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback listener = SdkManager.getCallback();
                if (listener != null) {
                    listener.onRegisterPush();
                }
            }
        });
    }

    public void refreshRegistration() {
        checkRegistration();
    }
}
