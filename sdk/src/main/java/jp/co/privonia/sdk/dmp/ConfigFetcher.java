/*
 * Requests the app's remote configuration over HTTP, with the OS and app ID as query parameters,
 * and turns the JSON reply into a RemoteConfig. A network error, a JSON error or an empty body
 * each produce a default RemoteConfig instead of an exception.
 */
package jp.co.privonia.sdk.dmp;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigFetcher {
    private String appId;
    private HttpClient client;

    public ConfigFetcher(String trackingId, String appId) {
        this.appId = appId;
        this.client = new HttpClient(trackingId, 1500, 1500);
    }

    public RemoteConfig fetch() {
        try {
            URL url = new UrlBuilder(Endpoints.getConfigsUrl())
                .addParam("os", "android")
                .addParam("app-id", appId)
                .toUrl();

            HttpClient.Response response = client.get(url);
            // A reply with no body is treated as having no settings.
            if (response.getBody() == null) { return new RemoteConfig(); }

            return parse(response.getBody());
        } catch (JSONException e) {
        } catch (IOException e) {}

        return new RemoteConfig();
    }

    /**
     * Package-private and kept apart from the request, so a reply body can be parsed on its own.
     */
    RemoteConfig parse(String responseBody) throws JSONException {
        RemoteConfig config = new RemoteConfig();

        JSONObject body = new JSONObject(responseBody);
        // Each key is read only when it is present and not JSON null, so missing keys keep their
        // null defaults. For example, {"appCheck":{"interval":3}} sets only the interval and
        // leaves available null, which AppScanListener treats as off.
        if (!body.isNull("conversionTracking")) {
            JSONObject conversionTracking = body.getJSONObject("conversionTracking");
            if (!conversionTracking.isNull("cookie")) {
                JSONObject cookie = conversionTracking.getJSONObject("cookie");
                if (!cookie.isNull("available")) {
                    // A value that cannot be read as a boolean throws JSONException. fetch turns
                    // that into a fully default config, which drops the keys already parsed as
                    // well.
                    config.conversionTracking.cookie.available = cookie.getBoolean("available");
                }
                if (!cookie.isNull("counter")) {
                    config.conversionTracking.cookie.counter = cookie.getString("counter");
                }
            }
        }

        if (!body.isNull("appCheck")) {
            JSONObject appCheck = body.getJSONObject("appCheck");
            if (!appCheck.isNull("available")) {
                config.appCheck.available = appCheck.getBoolean("available");
            }
            if (!appCheck.isNull("interval")) {
                config.appCheck.interval = appCheck.getLong("interval");
            }
        }

        return config;
    }
}
