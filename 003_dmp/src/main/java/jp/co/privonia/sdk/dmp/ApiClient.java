/*
 * Sends HTTP requests to a fixed tracking backend: it posts stored event data and fetches a remote
 * configuration, parsing its JSON into a RemoteConfig. Both paths open connections through
 * openConnection, which adds the tracking ID header and the timeouts given at construction.
 * Failures become return values instead of exceptions: postEvent wraps an IOException in an
 * ApiResponse, get returns a null body, and fetchConfig returns a default RemoteConfig.
 */
package jp.co.privonia.sdk.dmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.privonia.sdk.dmp.EventPayload.StoredEvent;

class ApiClient {

  private String trackingId;
  private int connectTimeout;
  private int readTimeout;

  class RawResponse {

    private int statusCode;
    private String body;

    public RawResponse(int statusCode, String body) {
      this.statusCode = statusCode;
      this.body = body;
    }

    public String getBody() {
      return this.body;
    }
  }

  public ApiClient(String trackingId, int connectTimeout, int readTimeout) {
    this.trackingId = trackingId;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  /**
   * Writes the event data as the raw request body and reports only the status code; synchronized
   * so posts through one client go out one at a time.
   */
  public synchronized ApiResponse postEvent(StoredEvent event) {
    final String url = "https://genieedmp.com/api/v1/store";
    try {
      HttpURLConnection c = openConnection(new URL(url));
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      PrintStream ps = new PrintStream(c.getOutputStream());
      ps.print(event.getData());
      ps.flush();
      ps.close();
      return new ApiResponse(c.getResponseCode());
    } catch (IOException e) {
      return new ApiResponse(e);
    }
  }

  static class ApiResponse {

    private int statusCode;
    private IOException exception;

    public ApiResponse(int statusCode) {
      this.statusCode = statusCode;
    }

    public ApiResponse(IOException e) {
      this.exception = e;
    }

    public boolean isSuccess() {
      return statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Integer division buckets the code, so 404 gives 4 and counts as a client error; an
     * ApiResponse built from an exception keeps statusCode 0, which is neither a success nor a
     * client error.
     */
    public boolean isClientError() {
      return statusCode / 100 == 4;
    }
  }

  static {
    // Sets process-wide system properties limiting HTTPS to the listed cipher suites and TLS
    // versions, once when the class is first loaded.
    System.setProperty("https.cipherSuites",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
    System.setProperty("https.protocols", "TLSv1.2,TLSv1.1");
  }

  public RemoteConfig fetchConfig(String appId) {
    Map<String, String> parameter = new LinkedHashMap<String, String>();
    parameter.put("os", "android");
    parameter.put("app-id", appId);
    try {
      RawResponse response = get(new UrlBuilder("https://genieedmp.com/api/v1/configs")
         .param("os", "android")
         .param("app-id", appId)
         .build());

      // A null body means get hit an IOException, so the defaults are returned.
      String body = response.getBody();
      if (body == null) {
          return new RemoteConfig();
      }
      
      RemoteConfig configuration = new RemoteConfig();
      JSONObject rootObject = new JSONObject(body);
      // Each level is checked with isNull, so missing or JSON-null keys leave the RemoteConfig
      // default in place instead of throwing.
      if (!rootObject.isNull("conversionTracking")) {
        JSONObject tracking = rootObject.getJSONObject("conversionTracking");
        if (!tracking.isNull("cookie")) {
          JSONObject cookie = tracking.getJSONObject("cookie");
          if (!cookie.isNull("available")) {
            configuration.conversionTracking.cookie.available = cookie.getBoolean("available");
          }
          if (!cookie.isNull("counter")) {
            configuration.conversionTracking.cookie.counterUrl = cookie.getString("counter");
          }
        }
      }
      return configuration;
    } catch (JSONException e) {
        return new RemoteConfig();
    } catch (IOException e) {
        return new RemoteConfig();
    }
  }

  public RawResponse get(URL url) {
    try {
      HttpURLConnection c = openConnection(url);
      c.setRequestMethod("GET");
      BufferedReader br = new BufferedReader(
          new InputStreamReader(c.getInputStream(),Charset.forName("UTF-8")));
      StringBuilder response = new StringBuilder();
      String line;
      // readLine strips line breaks, so a multi-line body is joined without them.
      while ((line = br.readLine()) != null) {
        response.append(line);
      }
      return new RawResponse(c.getResponseCode(), response.toString());
    } catch (IOException e) {
      return new RawResponse(0, null);
    }
  }

  private HttpURLConnection openConnection(URL url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestProperty("X-Tracking-ID", trackingId);
    c.setConnectTimeout(connectTimeout);
    c.setReadTimeout(readTimeout);
    return c;
  }
}
