/*
 * Parses a push payload, given either as a JSON string or as a string map, into plain fields used
 * by the messaging code. Both constructors funnel into parseFields and keep the payload as JSON
 * text in original. A missing "message" key makes construction throw IllegalStateException.
 * notificationId is not set here, so it is 0 after construction.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessage implements Cloneable {
    String original;
    String thumbnailUrl;
    int notificationId;
    String messageId;
    String viewerId;
    String extra;
    String body;
    String url;
    String label;
    String dialog;
    String scheduleId;

    PushMessage(String data) {
        this.original = data;

        try {
            JSONObject json = new JSONObject(data);
            this.parseFields(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification data:" + data, e);
        }
    }

    PushMessage(Map<String, String> data) {
        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            // The map is re-serialized so original holds JSON text whichever constructor was used.
            this.original = json.toString();
            this.parseFields(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification map:" + data.toString(), e);
        }
    }

    private void parseFields(JSONObject data) throws JSONException {
        this.thumbnailUrl = data.optString("thumbnail", "");
        String id;
        // message_id wins when present, even if empty; otherwise the ID falls back to schedule_id,
        // so a payload without message_id carries its schedule ID as the message ID.
        if (data.has("message_id")) {
            id = data.optString("message_id", "");
        } else {
            id = data.optString("schedule_id", "");
        }

        this.messageId = id;
        this.viewerId = data.optString("viewer_id", "");
        this.extra = data.optString("extra", "");
        // getString throws JSONException when "message" is absent, which the constructors turn
        // into IllegalStateException.
        this.body = data.getString("message"); // 必須
        this.url = data.optString("url", "");
        this.label = data.optString("label", "");
        this.dialog = data.optString("dialog", "");
        this.scheduleId = data.optString("schedule_id", "");
    }

    /**
     * Example: "42" gives 42, while "", "abc" or a number beyond int range give 0.
     */
    public int parseScheduleId() {
        if (this.scheduleId != null && !this.scheduleId.isEmpty()) {
            try {
                return Integer.parseInt(this.scheduleId);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public PushMessage clone() {
        try {
            // Shallow copy from Object.clone; the fields are Strings and an int, so the copy
            // shares only immutable values.
            return (PushMessage)super.clone();
        } catch (Throwable e) {
            // On failure the error is reported and the caller gets null.
            ErrorHandler.report(e);
            return null;
        }
    }

    JSONObject getExtraJson() {
        if (TextUtils.isEmpty(extra)) {
            // An empty or null extra gives null; invalid JSON is reported and also gives null.
            return null;
        } else {
            JSONObject json = null;

            try {
                json = new JSONObject(extra);
            } catch (Throwable e) {
                ErrorHandler.report(e);
            }

            return json;
        }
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
