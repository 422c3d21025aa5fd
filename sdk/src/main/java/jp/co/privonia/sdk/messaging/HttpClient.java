/*
 * Sends a JSON body over HTTPS and returns either the status code and response text or the
 * IOException, wrapped in an HttpResult. post is the only public entry point; it passes the method
 * name to sendRequest. sendRequest opens a connection through openConnection with the
 * constructor's timeouts, writes the body, then reads the reply through readResponseBody. I/O
 * failures do not propagate: they become an error result whose status code stays 0, so isSuccess
 * and isServerError both report false for it.
 */
package jp.co.privonia.sdk.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * HTTPリクエストを送信するクライアント
 */
class HttpClient {
    /**
     * In milliseconds, as setConnectTimeout expects; readTimeout is applied the same way through
     * setReadTimeout.
     */
    private int connectTimeout;
    private int readTimeout;

    HttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    private HttpResult sendRequest(String method, String urlString, String body) {
        try {
            URL url = new URL(urlString);
            // The URL must use https, because the connection is cast to HttpsURLConnection; an
            // http URL raises ClassCastException, which the IOException handler below does not
            // catch.
            HttpsURLConnection connection = openConnection(url);

            connection.setDoOutput(true);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);

            OutputStream outputStream = connection.getOutputStream();
            PrintStream ps = new PrintStream(outputStream);
            ps.print(body);
            ps.flush();
            ps.close();

            // Reading the response code blocks until the server answers or the read timeout
            // expires.
            int responseCode = connection.getResponseCode();
            String responseBody = readResponseBody(connection);

            return new HttpResult(responseCode, responseBody);

        } catch (IOException e) {
            return new HttpResult(e);
        }
    }

    /**
     * getErrorStream is non-null only when the server returned an error status, so an error body
     * is preferred and the normal input stream is the fallback. Lines are joined without
     * separators, so a reply of the two lines "a" and "b" becomes "ab".
     */
    private String readResponseBody(HttpURLConnection connection) throws IOException {
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    private HttpsURLConnection openConnection(URL url) throws IOException {

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        return connection;
    }

    public HttpResult post(String urlString, String body) {
        return sendRequest("POST", urlString, body);
    }

    /**
     * HTTPリクエストの結果を格納するクラス
     */
    static class HttpResult {
        private int statusCode;
        private String body;
        private Throwable error;

        public HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public HttpResult(Throwable error) {
            this.error = error;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        /**
         * Integer division gives the status class: 204 / 100 is 2, so true; 302 / 100 is 3, so
         * false.
         */
        public boolean isSuccess() {
            return statusCode / 100 == 2;
        }

        public boolean isServerError() {
            PrivoniaInternalLogger.logDebug("isClientError statusCode: " + statusCode);
            if (statusCode >= 500 && statusCode < 600) {
                return true;
            } else {
                return false;
            }
        }
    }
}
