/*
 * Holds the fields of one push notification, parsed from either a key/value map or a JSON string,
 * and keeps the raw JSON in original. Both constructors go through parseFields, where "message" is
 * the only required key; if it is missing, an IllegalStateException is thrown. copy makes a
 * shallow clone, and extra can be parsed again as a JSON object when needed.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationMessage implements Cloneable {

    String thumbnailUrl;
    /**
     * Neither constructor sets this, so it stays 0 after parsing.
     */
    int notificationId;
    String messageId;
    String viewerId;
    String extra;
    String body;
    String url;
    String label;
    String dialog;
    String scheduleId;
    
    @Override
    public Object clone() {
        return copy();
    }
    
    public int getScheduleIdValue() {
        int retInt = 0;
        // null or empty gives 0, a non-numeric value such as "abc" gives 0, and "42" gives 42.
        if (scheduleId != null && !scheduleId.isEmpty()) {
            try {
                retInt = Integer.parseInt(scheduleId);
            } catch (NumberFormatException e) {
                // not parsable string, ignore as zero
            }
        }
        
        return retInt;
    }
    
    public NotificationMessage copy() {
        try {
            // Object.clone copies the fields; because they are Strings and an int, the copy does
            // not share mutable state. Any error is logged and yields null.
            return (NotificationMessage) super.clone();
        } catch (Throwable e) {
            AppInfo.logError(e);
            return null;
        }
    }

    String original;

    NotificationMessage(final Map<String, String> data) {
        try {
            JSONObject jsonData = new JSONObject();
            // Every map value is stored as a JSON string, and original is this rebuilt object, not
            // the map itself.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                jsonData.put(entry.getKey(), entry.getValue());
            }
            this.original = jsonData.toString();

            parseFields(jsonData);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification map:" + data.toString(), e);
        }
    }

    NotificationMessage(final String data) {
        this.original = data;
        try {
            JSONObject jsonData = new JSONObject(data);
            parseFields(jsonData);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification data:" + data, e);
        }
    }

    private void parseFields(final JSONObject jsonData) throws JSONException {
        this.thumbnailUrl = jsonData.optString("thumbnail", "");
        // message_id is used when the key exists, even if its value is empty. Only when the key is
        // absent does messageId fall back to schedule_id.
        this.messageId = jsonData.has("message_id") ? jsonData.optString("message_id", "") : jsonData.optString("schedule_id", "");
        this.viewerId = jsonData.optString("viewer_id", "");
        this.extra = jsonData.optString("extra", "");
        // getString throws when "message" is missing, and the constructors wrap that exception.
        this.body = jsonData.getString("message");
        this.url = jsonData.optString("url", "");
        this.label = jsonData.optString("label", "");
        this.dialog = jsonData.optString("dialog", "");
        this.scheduleId = jsonData.optString("schedule_id", "");
    }

    JSONObject getExtraJson() {
        // Returns null both when extra is empty and when it is not valid JSON; the second case is
        // logged first.
        if (TextUtils.isEmpty(extra)) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(extra);
        } catch (Throwable e) {
            AppInfo.logError(e);
        }

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Message{");
        sb.append("original='").append(original).append('\'');
        sb.append(", thumbnailUrl='").append(thumbnailUrl).append('\'');
        sb.append(", notificationId=").append(notificationId);
        sb.append(", id='").append(messageId).append('\'');
        sb.append(", viewerId='").append(viewerId).append('\'');
        sb.append(", extra='").append(extra).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", label='").append(label).append('\'');
        sb.append(", dialog='").append(dialog).append('\'');
        sb.append(", scheduleId='").append(scheduleId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
