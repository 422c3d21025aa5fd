/*
 * Decides when the device must register with the server, builds and sends the registration
 * request, and assembles launch and other tracking events. Inputs come from the stored
 * registration preferences, the SDK configuration and the cached advertising info. ParamsBuilder
 * collects them into one JSON object, and UrlBuilder concatenates the request path. Registration
 * posts and returns the parsed reply, while events are handed as JSON to the SDK log sender.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationHelper {
    /**
     * Checks run in order and the first hit wins: no stored viewer ID, registration not marked
     * sent, then an advertising ID that is non-empty and differs from the saved previous one. A
     * null tracker, null ad info or empty current ID never triggers registration.
     */
    static boolean needsRegistration() {
        RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
        // viewerID の有無によって登録済み/未登録かの判定を行う
        if (TextUtils.isEmpty(prefs.getViewerId())) {
            PrivoniaInternalLogger.logDebug("register called because viewerID is empty");
            return true;
        }

        String token = prefs.getRegistrationId();
        PrivoniaInternalLogger.logDebug("unsent token: " + token);
        if (!prefs.isRegistrationSent()) {
            PrivoniaInternalLogger.logDebug("register called because token is empty or not yet sent to server");
            return true;
        }

        AdTrackingId adTrackingId = SdkManager.getAdTrackingId();
        if (adTrackingId != null) {
            String prevAtid = adTrackingId.getPreviousAtid();
            // Also starts a background refresh; the decision uses the value cached by an earlier
            // fetch.
            AdvertisingIdClient.Info adInfo = adTrackingId.getAdvertisingInfo();

            if (adInfo != null) {
                String atid = adInfo.getId();
                PrivoniaInternalLogger.logDebug("current ATID: " + atid);
                PrivoniaInternalLogger.logDebug("previous ATID: " + prevAtid);
                if (!TextUtils.isEmpty(atid) && !atid.equals(prevAtid)) {
                    PrivoniaInternalLogger.logDebug("register called because ATID has changed");
                    return true;
                }
            }
        }

        return false;
    }

    static Map<String, Object> buildLaunchParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The zone is set to GMT so the literal Z suffix matches the clock used; output has
        // millisecond precision.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        params.put("launch_at", formatter.format(new Date()));
        params.put("pushenabled", SdkManager.isNotificationEnabled() ? 1 : 0);

        AdvertisingIdClient.Info adInfo = SdkManager.getAdTrackingId().getAdvertisingInfo();
        if (adInfo != null) {
            // Holds 1 when the platform's limit-ad-tracking setting is on; 0 when it is off or
            // when no ad info has been fetched yet.
            params.put("ad_tracking_enabled", adInfo.isLimitAdTrackingEnabled() ? 1 : 0);
        } else {
            params.put("ad_tracking_enabled", 0);
        }

        return params;
    }

    static class EventSender {
        /**
         * Common fields go in first and the caller's params after, so a param with the same key
         * replaces the common value because JSONObject.put overwrites.
         */
        void sendEvent(TrackingEvent.EventType eventType, Map<String, Object> params) {
            try {
                PrivoniaMessaging.Configuration config = SdkManager.getConfiguration();
                AdTrackingId adTrackingId = SdkManager.getAdTrackingId();
                RegistrationHelper.ParamsBuilder builder = new RegistrationHelper.ParamsBuilder();
                int isTest = config.isSandboxModeEnabled() ? 1 : 0;
                builder.addInt("os", 1);
                builder.addString("osv", adTrackingId.getOsVersion());
                builder.addString("sv", PrivoniaInternalValues.getSdkVersion());
                builder.addString("apv", adTrackingId.getAppVersionName());
                builder.addInt("test", isTest);
                // Values that are not a Number, String or Map, such as a Boolean or null, are
                // skipped without notice.
                Set<String> keys = params.keySet();

                for (String key : keys) {
                    Object data = params.get(key);
                    if (data instanceof Number) {
                        // Numbers go through Integer.parseInt on their text. A fraction or a value
                        // beyond int range throws, and the catch below drops the whole event.
                        builder.addInt(key, Integer.parseInt(data.toString()));
                    } else if (data instanceof String) {
                        builder.addString(key, data.toString());
                    } else if (data instanceof Map) {
                        // addMap reads entries as Strings, so a non-string key or value throws
                        // there and the catch below drops the event.
                        builder.addMap(key, (Map)data);
                    }
                }

                // Delivery is left to the log sender; this method only queues the event code with
                // the JSON body.
                SdkManager.getLogSender().enqueue(eventType.getCode(), builder.toJsonString());
            } catch (Throwable e) {
                // Any failure, from a null configuration to a bad value, is reported and the event
                // is dropped without rethrowing.
                ErrorHandler.report(e);
            }
        }
    }

    static class RegisterRequest {
        JSONObject requestRegistration() {
            String appId = SdkManager.getConfiguration().getAppId();
            RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
            // UrlBuilder adds no separators, so each segment carries its own leading slash.
            RegistrationHelper.UrlBuilder urlBuilder = (new RegistrationHelper.UrlBuilder()).appendPath("native_sdk").appendPath("/" + appId);
            String viewerId = prefs.getViewerId();
            boolean registeredBefore = prefs.isRegistrationSent();
            // Example: viewer ID "v1" gives native_sdk/<appId>/v1/register; with no viewer ID and
            // nothing sent it gives native_sdk/<appId>/register. If only the sent flag is set, the
            // viewer segment is empty.
            if (!TextUtils.isEmpty(viewerId) || registeredBefore) {
                urlBuilder.appendPath("/" + viewerId).appendPath("/register");
            } else {
                urlBuilder.appendPath("/register");
            }

            String url = urlBuilder.build();
            String params = this.buildRegisterParams().toJsonString();
            PrivoniaInternalLogger.logDebug("register url: " + url);
            PrivoniaInternalLogger.logDebug("register message: " + params);
            // The result is used right away, so the post completes before this method continues; a
            // non-success status returns null.
            HttpClient.HttpResult result = (new HttpClient(1000, 1000)).post(url, params);
            if (!result.isSuccess()) {
                PrivoniaInternalLogger.logWarning("registration failure. status code : " + result.getStatusCode());
                return null;
            } else {
                JSONObject json = null;

                try {
                    // A body that isn't a JSON object is reported and null is returned, as with an
                    // HTTP failure.
                    json = new JSONObject(result.getBody());
                } catch (Exception e) {
                    ErrorHandler.report(e);
                }

                return json;
            }
        }

        /**
         * atid and ad_tracking_enabled are sent only while no viewer ID is stored; later
         * registrations send the token, notification state and version fields.
         */
        RegistrationHelper.ParamsBuilder buildRegisterParams() {
            RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
            String token = prefs.getRegistrationId();
            String viewerId = prefs.getViewerId();
            AdTrackingId adTrackingId = SdkManager.getAdTrackingId();
            AdvertisingIdClient.Info adInfo = adTrackingId.getAdvertisingInfo();
            int limitTrack = 0;
            if (adInfo != null) {
                limitTrack = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
            }

            PrivoniaMessaging.Configuration config = SdkManager.getConfiguration();
            int isTest = config.isSandboxModeEnabled() ? 1 : 0;
            int isNotificationEnabled = SdkManager.isNotificationEnabled() ? 1 : 0;
            RegistrationHelper.ParamsBuilder builder = new RegistrationHelper.ParamsBuilder();
            if (TextUtils.isEmpty(viewerId)) {
                builder.addInt("ad_tracking_enabled", limitTrack);
                if (adInfo != null) {
                    // Left out if the cached ID is empty, since addString skips empty values.
                    builder.addString("atid", adInfo.getId());
                }
            }

            builder.addInt("pushenabled", isNotificationEnabled);
            // An empty stored token omits "tok" entirely rather than sending "".
            builder.addString("tok", token);
            builder.addInt("os", 1);
            builder.addString("osv", adTrackingId.getOsVersion());
            builder.addString("sv", PrivoniaInternalValues.getSdkVersion());
            builder.addString("apv", adTrackingId.getAppVersionName());
            builder.addInt("test", isTest);
            return builder;
        }
    }

    private static class UrlBuilder {
        private StringBuilder builder;

        UrlBuilder() {
            this.builder = new StringBuilder();
            this.builder.append("https://collector.example/");
        }

        /**
         * Appends verbatim, with no slash handling or encoding.
         */
        public RegistrationHelper.UrlBuilder appendPath(String path) {
            this.builder.append(path);
            return this;
        }

        public String build() {
            return this.builder.toString();
        }
    }

    /**
     * Collects key/value pairs into one JSONObject; a JSON error on one key is reported and the
     * remaining keys still go in.
     */
    private static class ParamsBuilder {
        private JSONObject json = new JSONObject();

        void addString(String key, String value) {
            // Null or empty strings are left out.
            if (!TextUtils.isEmpty(value)) {
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    ErrorHandler.report(e);
                }
            }
        }

        /**
         * Ints are added unconditionally, including 0.
         */
        void addInt(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                ErrorHandler.report(e);
            }
        }

        void addMap(String key, Map<String, String> param) {
            JSONObject obj = new JSONObject();

            for (String k : param.keySet()) {
                String v = param.get(k);

                try {
                    obj.put(k, v);
                } catch (JSONException e) {
                    ErrorHandler.report(e);
                }
            }

            try {
                // The map's entries become a nested JSON object under key.
                json.put(key, obj);
            } catch (JSONException e) {
                ErrorHandler.report(e);
            }
        }

        String toJsonString() {
            return this.json.toString();
        }
    }
}
