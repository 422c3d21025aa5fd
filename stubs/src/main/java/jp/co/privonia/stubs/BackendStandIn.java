/*
 * Stand-in for the SDK's back end, whose hosts can't be had here. One HTTPS server on
 * 127.0.0.1:443 answers for collector.example (registration), log.example (messaging logs) and
 * dmp.sdk-vendor.example (DMP store and configs); the hosts file and keystore beside it point the
 * SDK's own URLs here. It does the work from what it is sent and keeps all it received for a test
 * or a run to read, printing each request as it arrives. Started by tests, or by itself through
 * main (see the README).
 */
package jp.co.privonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

    /** One log the SDK posted: kind is launch, attributes or pageview. */
    public static final class Log {
        public final String appId;
        public final String viewerId;
        public final String kind;
        public final JSONObject body;

        Log(String appId, String viewerId, String kind, JSONObject body) {
            this.appId = appId;
            this.viewerId = viewerId;
            this.kind = kind;
            this.body = body;
        }
    }

    private final HttpsServer server;
    /** app id -> viewer id -> the fields its registrations sent, the latest winning */
    private final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    private final List<Log> logs = new CopyOnWriteArrayList<>();
    /** tracking id -> each stored DMP event, decoded */
    private final Map<String, List<Map<String, String>>> events = new ConcurrentHashMap<>();
    private final List<String> configRequests = new CopyOnWriteArrayList<>();
    /** "METHOD path status" of every request, in order */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int outageStatus;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend: listening on 127.0.0.1:443; stop it with Ctrl-C");
    }

    /** Listens on 127.0.0.1:443 with the keystore named by javax.net.ssl.trustStore. */
    public static BackendStandIn start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        BackendStandIn backend = new BackendStandIn(tls);
        // Returns once it answers through the SDK's host names; this also makes the JVM's first,
        // slow TLS handshake here rather than inside the SDK's one-second timeouts.
        HttpURLConnection check = (HttpURLConnection) new URL("https://log.example/").openConnection();
        check.getResponseCode();
        check.disconnect();
        return backend;
    }

    private BackendStandIn(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** While non-zero, every request is answered with this status, as in an outage. */
    public void setOutage(int status) {
        outageStatus = status;
    }

    /** viewer id -> the fields its registrations sent */
    public Map<String, JSONObject> devices(String appId) {
        return devices.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
    }

    public List<Log> logs() {
        return logs;
    }

    public List<Map<String, String>> events(String trackingId) {
        return events.computeIfAbsent(trackingId, k -> new CopyOnWriteArrayList<>());
    }

    /** Every request as "METHOD path status", in order. */
    public List<String> requests() {
        return requests;
    }

    /** The app id of each configs request, in order. */
    public List<String> configRequests() {
        return configRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String[] parts = path.split("/", -1);
        int status = 200;
        String answer;
        try {
            if (outageStatus != 0) {
                status = outageStatus;
                answer = "{\"error\":\"outage\"}";
            } else if (method.equals("POST") && path.equals("/api/v1/store")) {
                String trackingId = exchange.getRequestHeaders().getFirst("X-Tracking-ID");
                if (trackingId == null || trackingId.isEmpty()) {
                    status = 400;
                    answer = "{\"error\":\"X-Tracking-ID is missing\"}";
                } else {
                    events(trackingId).add(decodeForm(body));
                    answer = "{}";
                }
            } else if (method.equals("GET") && path.equals("/api/v1/configs")) {
                String appId = decodeForm(exchange.getRequestURI().getRawQuery()).get("app-id");
                configRequests.add(appId);
                String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.configs"))), StandardCharsets.UTF_8);
                JSONObject config = new JSONObject(settings).optJSONObject(appId == null ? "" : appId);
                answer = config == null ? "{}" : config.toString();
            } else if (method.equals("POST") && parts.length >= 4 && parts[1].equals("native_sdk")
                    && parts[parts.length - 1].equals("register")) {
                answer = register(parts[2], parts.length == 5 ? parts[3] : "", new JSONObject(body));
            } else if (method.equals("POST") && parts.length == 5 && parts[1].equals("native_sdk")
                    && (parts[4].equals("launch") || parts[4].equals("attributes") || parts[4].equals("pageview"))) {
                if (!devices(parts[2]).containsKey(parts[3])) {
                    status = 400;
                    answer = "{\"error\":\"unknown viewer id\"}";
                } else {
                    logs.add(new Log(parts[2], parts[3], parts[4], new JSONObject(body)));
                    answer = "{}";
                }
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        requests.add(method + " " + path + " " + status);
        System.out.println("backend: " + method + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                + (body.isEmpty() ? "" : " " + body) + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A device without a known viewer id gets a new one; a known one keeps its id. */
    private synchronized String register(String appId, String viewerId, JSONObject fields) throws Exception {
        Map<String, JSONObject> known = devices(appId);
        JSONObject device = known.get(viewerId);
        if (device == null) {
            viewerId = UUID.randomUUID().toString();
            device = new JSONObject();
            known.put(viewerId, device);
        }
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            device.put(key, fields.get(key));
        }
        return new JSONObject().put("is_success", 1).put("params", new JSONObject().put("vid", viewerId)).toString();
    }

    private static Map<String, String> decodeForm(String form) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
