/*
 * Sends a JSON body over HTTPS and returns the status code and response text, or the IOException,
 * as one result object. post delegates to request, which opens the connection with the configured
 * timeouts, writes the body and then reads the reply. I/O failures come back as a result rather
 * than as a thrown exception, so callers check the status class instead.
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

class JsonHttpClient {
    static class HttpResponse {
        private int statusCode;
        private String body;
        /**
         * Set only by the failure constructor, where the status code stays 0, so isSuccess and
         * isClientError both report false.
         */
        private Throwable error;

        public HttpResponse(int statusCode, String bodyContent) {
            this.statusCode = statusCode;
            this.body = bodyContent;
        }

        public HttpResponse(Throwable error) {
            this.error = error;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        public boolean isSuccess() {
            // Integer division keeps the hundreds digit: 204 / 100 is 2, so any 2xx passes, while
            // the 0 of a failed request does not.
            return statusCode / 100 == 2;
        }

        public boolean isClientError() {
            return statusCode / 100 == 4;
        }
    }

    /**
     * Both timeouts are in milliseconds and passed straight to the connection, where 0 means no
     * limit.
     */
    private int connectTimeout;
    private int readTimeout;

    JsonHttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public HttpResponse post(String apiUrl, String jsonString) {
        return request("POST", apiUrl, jsonString);
    }

    private HttpResponse request(String method, String targetUrl, String params) {
        try {
            URL url = new URL(targetUrl);
            HttpsURLConnection connection = openConnection(url);
            connection.setDoOutput(true);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);

            OutputStream out = connection.getOutputStream();
            // PrintStream encodes the body with the platform default charset, and closing it ends
            // the request body before the response code is read.
            PrintStream ps = new PrintStream(out);
            ps.print(params);
            ps.flush();
            ps.close();

            int responseCode = connection.getResponseCode();
            String responseBody = readResponse(connection);
            return new HttpResponse(responseCode, responseBody);
        } catch (IOException e) {
            return new HttpResponse(e);
        }
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        // The error stream is non-null only after an error status, so an error body such as a 400
        // message is still returned; otherwise the normal input stream is read.
        InputStream in = connection.getErrorStream();
        if (in == null) {
            in = connection.getInputStream();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder bodyStringBuilder = new StringBuilder();
        String line;
        // readLine strips line endings and the lines are appended directly, so a multi-line body
        // comes back as one line.
        while ((line = reader.readLine()) != null) {
            bodyStringBuilder.append(line);
        }
        return bodyStringBuilder.toString();
    }

    private HttpsURLConnection openConnection(URL url) throws IOException {
        // Precondition: the URL must use https, since the connection is cast to
        // HttpsURLConnection.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }
}
