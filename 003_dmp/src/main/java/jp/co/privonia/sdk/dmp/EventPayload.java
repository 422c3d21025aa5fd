/*
 * Turns an Event plus DeviceInfo into a URL-encoded query string kept with its timestamp and type.
 * EventPayloadBuilder.build appends the fields in a fixed order through QueryStringBuilder, which
 * skips null and empty values. The private constructor then copies the builder's timestamp, type
 * and query string. toStoredPayload gives EventStore a row with id 0 and the time in Unix seconds.
 * appendAdParams adds the ad ID and lat flag to a stored payload's data, so those two values are
 * not part of the stored string.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class EventPayload {
    private PayloadTimestamp store;
    private Event.EventType type;
    private String data;

    private EventPayload(EventPayloadBuilder builder) {
        this.store = builder.getTimestamp();
        this.type = builder.getType();
        // Call toQueryString only once per builder, because each QueryStringBuilder.toString call
        // cuts one more character from the buffer.
        this.data = builder.toQueryString();
    }

    /**
     * Example: data "type=a&time=1" with ad ID "x" and no tracking limit gives
     * "type=a&time=1&target=x&lat=0"; a null ID drops target, but lat is always added.
     */
    static String appendAdParams(StoredPayload payload) {
        AdInfo ad = DmpManager.getAdInfo();

        QueryStringBuilder builder = new QueryStringBuilder();
        {
            builder.append("target", ad.id);

            String lat = ad.limitAdTracking ? "1" : "0";
            builder.append("lat", lat);
        }
        return payload.getData() + "&" + builder.toString();
    }

    public StoredPayload toStoredPayload() {
        // Id 0 is never written; SQLite assigns the rowid on insert. The stored type is the enum
        // name, while the query uses getValue().
        return new StoredPayload(0, store.toUnixSeconds(), type.name(), data);
    }

    static class PayloadTimestamp {
        private Date date;

        private PayloadTimestamp(Date date) {
            this.date = date;
        }

        public long toUnixSeconds() {
            // Integer division truncates: 1,999 ms gives 1 second.
            return date.getTime() / 1000;
        }
    }

    static class StoredPayload {
        private long id;
        private long createdAt;
        private String type;
        private String data;

        public StoredPayload(long id, long createdAt, String type, String data) {
            this.id = id;
            this.createdAt = createdAt;
            this.type = type;
            this.data = data;
        }

        public long getId() {
            return id;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }

    static class EventPayloadBuilder {
        private PayloadTimestamp timestamp;
        private Event.EventType type;
        private QueryStringBuilder params;

        public EventPayloadBuilder() {
            this.params = new QueryStringBuilder();
        }

        /**
         * Appends to the builder's parameters, so each builder should build only one event.
         */
        public EventPayload build(Event e, DeviceInfo device) {
            this.timestamp = new PayloadTimestamp(e.getTimestamp());
            this.type = e.getType();

            addParam("type", e.getType().getValue());
            addParam("time", String.valueOf(timestamp.toUnixSeconds()));
            // The SDK version is a fixed string in every payload.
            addParam("sdk-version", "1.2.0");
            addParam("os", "android");

            addParam("os-version", device.getOsVersion());
            addParam("app-version", device.getAppVersion());
            addParam("app-id", device.getPackageName());
            addParam("device", device.getDeviceModel());

            addParam("carrier", device.getSimOperator());

            addParam("network", device.getNetworkType());

            addParam("lang", device.getLanguage());

            addParam("event", e.getEventName());

            // params
            if (e.getParams() != null) {
                // The attribute map becomes one JSON string sent as a single encoded value:
                // {"k":"v"} becomes attributes=%7B%22k%22%3A%22v%22%7D.
                String json = new JSONObject(e.getParams()).toString();
                addParam("attributes", json);
            }

            // active-time
            addParam("active-time", String.valueOf(e.getActiveTime()));

            // purchase
            addPurchase(e.getPurchase());

            // installed-apps
            addListParam("installed-apps", e.getAppNames());

            // preinstalled-apps
            addListParam("preinstalled-apps", e.getAppIds());

            return new EventPayload(this);
        }

        private void addPurchase(PurchaseInfo purchase) {
            if (purchase == null) {
                return;
            }
            // Product fields are sent only when the purchase state is "0".
            if (!purchase.isPurchased()) {
                return;
            }
            addParam("product-id", purchase.getProductId());
            addParam("product-price", purchase.getPrice());
            addParam("product-currency", purchase.getCurrency());
        }

        private void addParam(String key, String value) {
            params.append(key, value);
        }

        private void addListParam(String key, List<String> values) {
            // A null or empty list is skipped, so join never receives an empty list, where cutting
            // the delimiter would need a negative length.
            if (values == null || values.isEmpty()) {
                return;
            }
            addParam(key, join(values, ','));
        }

        public PayloadTimestamp getTimestamp() {
            return timestamp;
        }

        public Event.EventType getType() {
            return type;
        }

        public String toQueryString() {
            return params.toString();
        }

        /**
         * Example: ["a","b"] builds "a,b," and the trim gives "a,b"; the comma is later encoded as
         * %2C.
         */
        private String join(List<String> list, char delimiter) {
            if (list == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                sb.append(s).append(delimiter);
            }
            // drop the trailing delimiter
            sb.setLength(sb.length() - 1);

            return sb.toString();
        }
    }

    static class QueryStringBuilder {
        private StringBuilder builder;

        public QueryStringBuilder() {
            this.builder = new StringBuilder();
        }

        private String encode(String value) {
            try {
                return URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // never reached
                throw new IllegalStateException(e);
            }
        }

        /**
         * Expects at least one append; on an empty buffer the length would become -1.
         */
        private void removeTrailingAmpersand() {
            builder.setLength(builder.length() - 1);
        }

        public void append(String key, String value) {
            // A null or empty value drops the key too, so the key does not appear at all.
            if (value == null || "".equals(value)) {
                return;
            }

            builder.append(key);
            builder.append("=");
            // Only the value is encoded; keys are fixed ASCII names.
            builder.append(encode(value));
            builder.append("&");
        }

        /**
         * Changes the buffer: each call removes one character, so it must follow at least one
         * append and be called only once.
         */
        public String toString() {
            removeTrailingAmpersand();
            return builder.toString();
        }
    }
}
