/*
 * Decides whether the device must register, sends the registration over HTTP, and builds JSON
 * payloads for events. needsRegister checks three things in order: viewer ID, token-sent flag,
 * then an advertising ID change. Registrar chooses the request path by whether a viewer ID exists
 * and returns the parsed response. EventSender adds common device fields to the event params and
 * passes the JSON to the log sender's queue instead of posting it itself. JsonParams and
 * UrlBuilder are small helpers used by both.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationUtil {
    static boolean needsRegister() {
        PreferenceStore prefs = SdkController.getRegistrationStore();
        
        // With no viewer ID the device has never registered, so the later checks are skipped.
        if (TextUtils.isEmpty(prefs.getViewerId())) {
            PrivoniaInternalLogger.logDebug("register called because viewerID is empty");
            return true;
        }

        String registrationId = prefs.getRegistrationId();
        PrivoniaInternalLogger.logDebug("unsent token: " + registrationId);
        // The flag reads false when it was never written, so an unacknowledged token forces
        // registration.
        if (!prefs.isRegistrationIdSent()) {
            PrivoniaInternalLogger.logDebug("register called because token is empty or not yet sent to server");
            return true;
        }

        AppIdentityStore appIdentityStore = SdkController.getAppIdentityStore();
        // Without an identity store the advertising ID check is skipped, and this check alone does
        // not force registration.
        if (appIdentityStore != null) {
            String previousAtid = appIdentityStore.getPreviousAtid();

            AdvertisingIdClient.Info advertisingInfo = appIdentityStore.fetchAdvertisingInfo();
            if (advertisingInfo != null) {
                String currentAtid = advertisingInfo.getId();
                PrivoniaInternalLogger.logDebug("current ATID: " + currentAtid);
                PrivoniaInternalLogger.logDebug("previous ATID: " + previousAtid);

                // Registers again only when the current ID is non-empty and differs from the
                // previous one; for example, a null previous ID with a current ID present returns
                // true. An empty current ID never triggers this.
                if (!TextUtils.isEmpty(currentAtid) && !currentAtid.equals(previousAtid)) {
                    PrivoniaInternalLogger.logDebug("register called because ATID has changed");
                    return true;
                }
            }
        }

        return false;
    }
    
    static Map<String, Object> buildLaunchParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        // Formats the current time in UTC with milliseconds and a literal Z. Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        TimeZone utc = TimeZone.getTimeZone("GMT");
        sdf.setTimeZone(utc);
        String timestamp = sdf.format(new Date());

        params.put("launch_at", timestamp);
        params.put("pushenabled", SdkController.isNotificationEnabled() ? 1 : 0);
        
        // Becomes 1 when the advertising info reports limited ad tracking, otherwise 0, which
        // includes the case where the info is null.
        int adTrackingEnabled = 0;
        AppIdentityStore appIdentityStore = SdkController.getAppIdentityStore();
        AdvertisingIdClient.Info advertisingInfo = appIdentityStore.fetchAdvertisingInfo();
        if (advertisingInfo != null) {
        	boolean ite = advertisingInfo.isLimitAdTrackingEnabled();
        	adTrackingEnabled = ite ? 1 : 0;
        	params.put("ad_tracking_enabled", adTrackingEnabled);
        } else {
        	params.put("ad_tracking_enabled", adTrackingEnabled);
        }
        
        return params;
    }

    private static class JsonParams {
        private JSONObject json;

        private JsonParams() {
            json = new JSONObject();
        }

        /**
         * Empty or null strings are left out of the JSON instead of being written empty.
         */
        void put(final String name, final String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            try {
                json.put(name, value);
            } catch (JSONException e) {
                AppInfo.logError(e);
            }
        }

        void put(final String name, final int value) {
            try {
                json.put(name, value);
            } catch(JSONException e) {
                AppInfo.logError(e);
            }
        }
        
        /**
         * Builds a nested object, putting each entry separately so one failure does not drop the
         * others. In org.json, a null value removes that key.
         */
        void put(final String name, final Map<String, String> value) {
            JSONObject obj = new JSONObject();
            for (String key : value.keySet()) {
                String keyValue = value.get(key);
                try {
                    obj.put(key, keyValue);
                } catch (JSONException e) {
                    AppInfo.logError(e);
                }
            }
            try {
                json.put(name, obj);
            } catch (JSONException e) {
                AppInfo.logError(e);
            }
        }
        
        String build() {
            return json.toString();
        }
    }

    /**
     * Joins fragments exactly as given onto a fixed base.
     */
    private static class UrlBuilder {
        private StringBuilder url;

        UrlBuilder() {
            url = new StringBuilder();
            url.append("https://log.messaging.example/");
        }

        public UrlBuilder append(final String s) {
            url.append(s);
            return this;
        }

        public String build() {
            return url.toString();
        }
    }

    static class Registrar {

        JSONObject register() {
            String appId = SdkController.getConfiguration().getAppId();
            PreferenceStore prefs = SdkController.getRegistrationStore();

            UrlBuilder builder = new UrlBuilder().append("native_sdk").append("/" + appId);

            String registrationId;
            String viewerId = prefs.getViewerId();
            boolean sent = prefs.isRegistrationIdSent();
            // First registration, with no viewer ID and no token sent, posts to
            // native_sdk/<appId>/register. Otherwise the path is
            // native_sdk/<appId>/<viewerId>/register, for example .../v1/register when the viewer
            // ID is v1.
            if (TextUtils.isEmpty(viewerId) && !sent) {
                registrationId = "register";
                builder.append("/" + registrationId);
            } else {
                registrationId = viewerId;
                builder.append("/" + registrationId)
                .append("/register");
            }
            
            String url = builder.build();
            String message = buildRegisterParams().build();
            PrivoniaInternalLogger.logDebug("register url: " + url);
            PrivoniaInternalLogger.logDebug("register message: " + message);

            JsonHttpClient jsonHttpCli = new JsonHttpClient(1000, 1000);

            JsonHttpClient.HttpResponse res = jsonHttpCli.post(url, message);

            // A non-success status returns null. A body that is not JSON also yields null, after
            // it is logged.
            if (!res.isSuccess()) {
                PrivoniaInternalLogger.logError("registration failure. status code : " + res.getStatusCode());

                return null;
            }

            JSONObject json = null;
            try {
                json = new JSONObject(res.getBody());
            } catch (Exception e) {
                AppInfo.logError(e);
            }

            return json;
        }

        JsonParams buildRegisterParams() {

            PreferenceStore prefs = SdkController.getRegistrationStore();

            String registrationId = prefs.getRegistrationId();
            String viewerId = prefs.getViewerId();

            AppIdentityStore appIdentityStore = SdkController.getAppIdentityStore();

            AdvertisingIdClient.Info advertisingInfo = appIdentityStore.fetchAdvertisingInfo();

            boolean adTrackingEnabled = false;
            if (advertisingInfo != null) {
                adTrackingEnabled = advertisingInfo.isLimitAdTrackingEnabled();
            }

            boolean sandboxEnabled = SdkController.getConfiguration().isSandboxModeEnabled();
            boolean pushEnabled = SdkController.isNotificationEnabled();

            JsonParams params = new JsonParams();


            // pushenabled, ad_tracking_enabled and atid are sent only when there is no viewer ID
            // yet. atid is also dropped when it is empty, because the String put skips empty
            // values.
            if (TextUtils.isEmpty(viewerId)) {
                params.put("pushenabled", pushEnabled ? 1 : 0);
                params.put("ad_tracking_enabled", adTrackingEnabled ? 1 : 0);

                if (advertisingInfo != null) {
                    params.put("atid", advertisingInfo.getId());
                }

            }

            // Left out when no token is stored, because empty strings are skipped.
            params.put("tok", registrationId);

            // os is fixed at 1 here and in EventSender's payload.
            params.put("os", 1);
            params.put("osv", appIdentityStore.getOsVersion());
            params.put("sv", PrivoniaInternalValues.getSdkVersion());
            params.put("apv", appIdentityStore.getVersionName());
            params.put("test", sandboxEnabled ? 1 : 0);
            
            return params;
        }
    }

    static class EventSender {
        void send(final EventType type, final Map<String, Object> params) {
            try {
                PrivoniaMessaging.Configuration config = SdkController.getConfiguration();
                AppIdentityStore appIdentityStore = SdkController.getAppIdentityStore();

                JsonParams jsonParams = new JsonParams();

                boolean sandboxEnabled = config.isSandboxModeEnabled();
                
                jsonParams.put("os", 1);
                jsonParams.put("osv", appIdentityStore.getOsVersion());
                jsonParams.put("sv", PrivoniaInternalValues.getSdkVersion());
                jsonParams.put("apv", appIdentityStore.getVersionName());
                jsonParams.put("test", sandboxEnabled ? 1 : 0);

                // Caller params are put after the common fields, so a matching key replaces them.
                // A Number goes through toString and Integer.valueOf, so only integral values
                // within int range are accepted; anything else throws and the outer catch drops
                // the whole event. Values of other types are skipped silently.
                for (String key : params.keySet()) {
                    Object obj = params.get(key);

                    if (obj instanceof Number) {
                        jsonParams.put(key, Integer.valueOf(obj.toString()));
                    } else if (obj instanceof String) {
                        jsonParams.put(key, obj.toString());
                    } else if (obj instanceof Map) {
                        jsonParams.put(key, (Map<String, String>)obj);
                    }
                }

                // Nothing is posted here. The event is queued with its numeric type, and LogSender
                // later picks the URL path from that type.
                SdkController.getLogSender().enqueue(type.getValue(), jsonParams.build());
            } catch (Throwable e) {
                AppInfo.logError(e);
            }
        }
    }
}
