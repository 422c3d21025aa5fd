package jp.co.privonia.sdk.dmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Every request from this client carries the X-Tracking-ID header and the same connect and read
 * timeouts; I/O failures come back as an HttpResult instead of being thrown.
 */
class HttpClient {
    private String trackingId;
    private int connectTimeout;
    private int readTimeout;

    public HttpClient(String trackingId, int connectTimeout, int readTimeout) {
        this.trackingId = trackingId;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * A malformed URI is also an IOException, so it ends as HttpResult(e); that result keeps
     * status 0, so isClientError() returns false.
     */
    public HttpResult post(String uri, String json) {
        try {
            HttpURLConnection conn = openConnection(new URL(uri));

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            PrintStream out = new PrintStream(conn.getOutputStream());
            out.print(json);
            out.flush();
            out.close();

            // Reading the status first makes the response arrive, so that getErrorStream() in
            // readBody reflects this response.
            int status = conn.getResponseCode();
            String body = readBody(conn);

            return new HttpResult(status, body);

        } catch (IOException e) {
            return new HttpResult(e);
        }
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        // The error stream is non-null only for an error status that has a body; otherwise the
        // normal stream is read. Line breaks are dropped and the platform default charset is used.
        InputStream inStream = conn.getErrorStream();
        if (inStream == null) inStream = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder buf = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            buf.append(line);
        return buf.toString();
    }

    /**
     * Any IOException gives status -1 and a null body. The error stream is not read here, so a 4xx
     * or 5xx status makes getInputStream() throw and also ends as -1.
     */
    public HttpResult get(URL url) {
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("GET");

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return new HttpResult(conn.getResponseCode(), body.toString());

        } catch (IOException e) {
            return new HttpResult(-1, null);
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("X-Tracking-ID", trackingId);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    static class HttpResult {
        private int statusCode;
        private String body;
        private Throwable error;

        /**
         * 実行成功時の結果
         */
        public HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        /**
         * 例外発生時の結果
         */
        public HttpResult(Throwable error) {
            this.error = error;
        }

        public String getBody() {
            return body;
        }

        public boolean isClientError() {
            // Only codes 400 to 499 count, so 0 from an exception result and -1 both give false.
            boolean clienterror = (int) statusCode / 100 == 4;
            return clienterror;
        }
    }
}
