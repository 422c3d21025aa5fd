/*
 * Turns an Event plus DeviceInfo into an encoded query string, kept with the event's time and
 * type. RequestBuilder.build fills a QueryBuilder and hands itself to the private constructor,
 * which reads the timestamp, type and finished query string. summarize packs these into a Summary,
 * and buildQuery later appends the current target id and ad-tracking flag to a Summary's payload.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class EventRequest {

    private Timestamp timestamp;
    private Event.EventType eventType;
    private String payload;

    private EventRequest(RequestBuilder builder) {
        timestamp = builder.getTimestamp();
        eventType = builder.getEventType();
        payload = builder.getQueryString();
    }

    /**
     * Target and lat are added at query time from the registry rather than stored in the payload.
     * lat is always "1" or "0", so this builder is never empty. Example: payload "type=x" with
     * target "t1" and tracking limited gives "type=x&target=t1&lat=1".
     */
    static String buildQuery(Summary summary) {
        TargetInfo targetInfo = Registry.targetInfo();

        QueryBuilder query = new QueryBuilder();
        query.addParam("target", targetInfo.id);
        query.addParam("lat", targetInfo.limitAdTracking ? "1" : "0");
        
        return summary.getPayload() + '&' + query.toString();
    }

    public Summary summarize() {
        // The reserved slot is always set to 0 here.
        return new Summary(0, timestamp.toEpochSeconds(), eventType.name(), payload);
    }

    static class Summary {
        private long reserved;
        private long timestamp;
        private String type;
        private String payload;

        public Summary(long reserved, long timestamp, String type, String payload) {
            this.reserved = reserved;
            this.timestamp = timestamp;
            this.type = type;
            this.payload = payload;
        }

        public long getReserved() {
            return reserved;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getType() {
            return type;
        }

        public String getPayload() {
            return payload;
        }
    }

    static class Timestamp {
        
        private Date date;

        private Timestamp(Date date) {
            this.date = date;
        }

        /**
         * Integer division truncates to whole seconds, e.g. 1999 ms gives 1.
         */
        public long toEpochSeconds() {
            return date.getTime() / 1000;
        }
    }

    static class QueryBuilder {

        private StringBuilder buffer = new StringBuilder();

        private String encodeValue(String value) {
            try {
                return URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Drops the final character, which is the "&" left by the last addParam.
         */
        private void removeTrailingSeparator() {
            buffer.setLength(buffer.length() - 1);
        }

        public void addParam(String key, String value) {
            // Null or empty values leave out the key as well, so absent fields never appear as
            // "key=".
            if (value == null || "".equals(value)) {
                return;
            }

            // Only the value is encoded; keys are written as given. URLEncoder turns a space into
            // "+".
            buffer.append(key)
                  .append("=")
                  .append(encodeValue(value)).append("&");
        }

        @Override
        public String toString() {
            // Example: after addParam("type","x") and addParam("os","android") the buffer is
            // "type=x&os=android&", returned as "type=x&os=android".
            removeTrailingSeparator();
            return buffer.toString();
        }
    }

    static class RequestBuilder {

        private Timestamp timestamp;
        private Event.EventType eventType;
        private QueryBuilder query = new QueryBuilder();

        /**
         * Parameters are written in this fixed order, and timestamp and eventType must be set here
         * before the constructor reads them through the getters.
         */
        public EventRequest build(Event event, DeviceInfo device) {
            timestamp = new Timestamp(event.getDate());
            eventType = event.getType();

            // Make arguments
            addParam("type", event.getType().getValue());
            // The time parameter reuses the same truncated seconds that summarize later reports.
            addParam("time", String.valueOf(timestamp.toEpochSeconds()));
            addParam("sdk-version", "1.1.0");
            addParam("os", "android");
            addParam("os-version", device.getOsVersion());
            addParam("app-version", device.getAppVersion());
            addParam("app-id", device.getAppId());
            addParam("device", device.getDevice());
            addParam("carrier", device.getCarrier());
            addParam("network", device.getNetwork());
            addParam("lang", device.getLanguage());
            addParam("event", event.getName());
            if (event.getAttributes() != null) {
                // Attributes are serialised to a JSON string, which QueryBuilder then URL-encodes
                // as one value.
                addParam("attributes", new JSONObject(event.getAttributes()).toString());    
            }
            addParam("active-time", String.valueOf(event.getActiveTime()));
            addProductParams(event.getProduct());
            addListParam("installed-apps", event.getInstalledApps());
            addListParam("preinstalled-apps", event.getPreinstalledApps());

            return new EventRequest(this);
        }

        private void addProductParams(Product product) {
            if (product == null) {
                return;
            }

            // Invalid products are skipped entirely, so id, price and currency are sent together
            // or not at all.
            if (!product.isValid()) {
                return;
            }

            addParam("product-id", product.getId());
            addParam("product-price", product.getPrice());
            addParam("product-currency", product.getCurrency());
        }

        private void addParam(String key, String value) {
            query.addParam(key, value);
        }

        private void addListParam(String key, List<String> list) {
            // The empty check also keeps joinList from trimming an empty builder.
            if (list == null || list.isEmpty()) {
                return;
            }

            // The whole joined string is encoded once, so the commas become %2C while the item
            // text is not escaped separately.
            addParam(key, joinList(list, ','));
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }

        public Event.EventType getEventType() {
            return eventType;
        }

        public String getQueryString() {
            return query.toString();
        }

        private String joinList(List<String> list, char separator) {
            if (list == null) {
                return null;
            }

            StringBuilder builder = new StringBuilder();
            for (String item : list) {
                builder.append(item).append(separator);
            }

            // Removes the trailing separator: ["a","b"] becomes "a,b," and then "a,b".
            builder.setLength(builder.length() - 1);
            return builder.toString();
        }
    }
}
