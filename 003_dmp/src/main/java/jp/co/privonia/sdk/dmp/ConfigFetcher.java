/*
 * Downloads the remote config with a GET request carrying the os and app-id query parameters, then
 * parses the JSON body into a RemoteConfig. A null body, an I/O error or a JSON error yields a
 * default RemoteConfig. Parsing only sets fields whose keys are present and not JSON null, so any
 * other field keeps its constructor default.
 */
package jp.co.privonia.sdk.dmp;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigFetcher {

	private HttpClient client;
	private String appId;

	public ConfigFetcher(String trackingId, String appId) {
		this.appId = appId;

		// Both timeouts are 1,500 ms and go to HttpClient together with the tracking ID.
		final int CONNECT_TIMEOUT = 1500;
		final int READ_TIMEOUT = 1500;
		this.client = new HttpClient(trackingId, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	public RemoteConfig fetchConfig() {
		try {
			// Produces the base URL followed by ?os=android&app-id= and the URL-encoded app ID.
			URL url = new UrlBuilder("https://config.example/api/v1/configs")
					.addParam("os", "android")
					.addParam("app-id", appId)
					.toUrl();

			HttpClient.HttpResult result = client.get(url);
			String body = result.getBody();
			if (body == null) {
				return new RemoteConfig();
			}

			return parseConfig(result.getBody());
		} catch (JSONException | IOException e) {
			return new RemoteConfig();
		}
	}

	/**
	 * Example: {"appCheck":{"available":true,"interval":3}} sets appCheck.available to true and
	 * appCheck.interval to 3, and leaves the cookie fields null.
	 */
	RemoteConfig parseConfig(String jsonString) throws JSONException {
		RemoteConfig config = new RemoteConfig();
		JSONObject root = new JSONObject(jsonString);

		// isNull is true both for a missing key and for JSON null; a value of the wrong type
		// throws JSONException, and fetchConfig then discards the whole config.
		if (!root.isNull("conversionTracking")) {
			JSONObject conversionTrackingObject = root.getJSONObject("conversionTracking");
			if (!conversionTrackingObject.isNull("cookie")) {
				JSONObject cookieObject = conversionTrackingObject.getJSONObject("cookie");
				if (!cookieObject.isNull("available")) {
					config.conversionTracking.cookie.available = cookieObject.getBoolean("available");
				}
				if (!cookieObject.isNull("counter")) {
					config.conversionTracking.cookie.counter = cookieObject.getString("counter");
				}
			}
		}

		if (!root.isNull("appCheck")) {
			JSONObject appCheckObject = root.getJSONObject("appCheck");
			if (!appCheckObject.isNull("available")) {
				config.appCheck.available = appCheckObject.getBoolean("available");
			}
			if (!appCheckObject.isNull("interval")) {
				config.appCheck.interval = appCheckObject.getLong("interval");
			}
		}

		return config;
	}
}
