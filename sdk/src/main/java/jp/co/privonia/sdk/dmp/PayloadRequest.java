/*
 * Turns a TrackingEvent plus device details into a URL-encoded query string that can be stored as
 * a row and sent later. PayloadBuilder fills a QueryBuilder in a fixed order. PayloadRequest keeps
 * the finished string with the event type and timestamp, and toStoredPayload gives it the row
 * shape that PayloadStore writes. Null or empty values are dropped, so the query lists only fields
 * that have values.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * An event turned into a URL-encoded query string. The advertising ID is added only when the
 * request body is built at send time.
 */
class PayloadRequest {
    private TrackingEvent.EventType type;
    private String data;
    /**
     * Wraps the event's Date, so the same second count goes into both the query's time field and
     * the stored creation time.
     */
    private Timestamp timestamp;

    private PayloadRequest(PayloadBuilder builder) {
        timestamp = builder.getTimestamp();
        type = builder.getType();
        data = builder.getQuery();
    }

    /**
     * For example, stored data "type=x&time=100" with ID "abc" and no tracking limit gives
     * "type=x&time=100&target=abc&lat=0". A null ID leaves target out, but lat is always added.
     */
    static String buildRequestBody(StoredPayload payload) {
        AdvertisingInfo adInfo = TrackerCore.getAdvertisingInfo();
        QueryBuilder builder = new QueryBuilder();

        builder.append("target", adInfo.id);
        builder.append("lat", adInfo.limitAdTracking ? "1" : "0");

        return payload.getData() + "&" + builder.toString();
    }

    public StoredPayload toStoredPayload() {
        // The id given here is not stored: PayloadStore writes only created_at, type and data, and
        // SQLite assigns the rowid.
        return new StoredPayload(0, timestamp.epochSeconds(), type.name(), data);
    }

    static class PayloadBuilder {
        private QueryBuilder query = new QueryBuilder();
        private Timestamp timestamp;
        private TrackingEvent.EventType type;

        /**
         * The order of these calls sets the order of keys in the query. Every event passes through
         * each step, and QueryBuilder skips null or empty values; for example, an event with no
         * purchase gets no product keys.
         */
        private PayloadRequest populate(TrackingEvent source, DeviceInfo deviceInfo) {
            timestamp = new Timestamp(source.getTimestamp());
            type = source.getType();

            addParam("type", source.getType().getValue());
            addParam("time", String.valueOf(timestamp.epochSeconds()));
            addParam("sdk-version", deviceInfo.getSdkVersion());
            addParam("os", "android");
            addParam("os-version", deviceInfo.getOsVersion());
            addParam("app-version", deviceInfo.getVersionName());
            addParam("app-id", deviceInfo.getPackageName());
            addParam("device", deviceInfo.getDeviceModel());
            addParam("device-token", deviceInfo.getInternalId());
            addParam("carrier", deviceInfo.getSimOperator());
            addParam("network", deviceInfo.getNetworkType());
            addParam("lang", deviceInfo.getLanguage());
            addParam("event", source.getEventName());

            if (source.getParams() != null) {
                // The params map becomes one JSON object, which is then URL-encoded as the single
                // attributes value.
                String attributes = new JSONObject(source.getParams()).toString();
                addParam("attributes", attributes);
            }

            addParam("active-time", String.valueOf(source.getActiveTime()));

            addPurchaseParams(source.getPurchase());

            addListParam("installed-apps", source.getInstalledApps());
            addListParam("preinstalled-apps", source.getPreinstalledApps());

            return new PayloadRequest(this);
        }

        private void addPurchaseParams(PurchaseData purchase) {
            if (purchase == null) { return; }
            // Only completed purchases add product fields.
            if (!purchase.isPurchased()) { return; }

            addParam("product-id", purchase.getProductId());
            addParam("product-price", purchase.getPrice());
            addParam("product-currency", purchase.getPriceCurrencyCode());
        }

        private void addParam(String key, String value) {
            query.append(key, value);
        }

        private void addListParam(String param, List<String> values) {
            // Empty lists are skipped here because joinList would otherwise call setLength(-1) on
            // an empty builder and throw.
            if (values == null || values.isEmpty()) { return; }
            addParam(param, joinList(values, ','));
        }

        /**
         * For example, ["a","b"] becomes "a,b", which QueryBuilder then encodes as "a%2Cb".
         */
        private String joinList(List<String> values, char delimiter) {
            if (values == null) { return null; }

            StringBuilder result = new StringBuilder();
            for (String value : values) {
                result.append(value).append(delimiter);
            }
            result.setLength(result.length() - 1); // trim trailing delimiter
            return result.toString();
        }

        /**
         * Parameters build up in this builder's query, so a second build on the same builder would
         * also carry the first event's parameters.
         */
        public PayloadRequest build(TrackingEvent source, DeviceInfo deviceInfo) {
            return populate(source, deviceInfo);
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * Each call to QueryBuilder.toString shortens its buffer by one character, so this is read
         * once, by the PayloadRequest constructor.
         */
        public String getQuery() {
            return query.toString();
        }

        public TrackingEvent.EventType getType() {
            return type;
        }
    }

    static class Timestamp {
        private Date date;

        private Timestamp(Date source) {
            date = source;
        }

        public long epochSeconds() {
            // Cuts the time down to whole seconds; for example, 1500 ms gives 1.
            return date.getTime() / 1000;
        }
    }

    static class QueryBuilder {
        private StringBuilder buffer = new StringBuilder();

        private String encode(String data) {
            try {
                // URLEncoder uses form encoding, so a space becomes "+"; UTF-8 is always
                // supported, so the catch is not expected to run.
                return URLEncoder.encode(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private void trimTrailingSeparator() {
            buffer.setLength(buffer.length() - 1);
        }

        public void append(String param, String value) {
            // Null and empty values are dropped, so a key never appears with an empty value.
            if (value == null || "".equals(value)) { return; }

            // Only the value is encoded; the key goes in as given.
            buffer.append(param).append("=").append(encode(value)).append("&");
        }

        @Override
        public String toString() {
            // Removes the "&" left by the last append, changing the buffer itself.
            trimTrailingSeparator();
            return buffer.toString();
        }
    }

    /**
     * One row of the payloads table: rowid, creation time in epoch seconds, event type name and
     * the encoded query.
     */
    static class StoredPayload {
        private String type;
        private String data;
        private long id;
        private long createdAt;

        public StoredPayload(long id, long createdAt, String type, String data) {
            this.id = id;
            this.createdAt = createdAt;
            this.type = type;
            this.data = data;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getData() {
            return data;
        }

        public long getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }
}
