/*
 * Holds one scheduled message read from a JSON object and writes it back out as JSON with the same
 * five keys.
 */
package jp.co.privonia.sdk.messaging;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class ScheduledMessage implements Serializable {
    public String label;
    public long scheduledAt;
    public String scheduleId;
    public String message;
    public String action;

    ScheduledMessage(JSONObject json) {
        try {
            // All five keys are required and read in this order; the first missing or mistyped key
            // is reported and stops parsing, leaving later fields null or 0.
            this.label = json.getString("label");
            this.scheduledAt = json.getLong("scheduled_at");
            this.scheduleId = json.getString("schedule_id");
            this.message = json.getString("message");
            this.action = json.getString("action");
        } catch (JSONException e) {
            ErrorHandler.report(e);
        }
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so fields left null by a failed
            // parse are absent from the output.
            json.put("label", this.label);
            json.put("scheduled_at", this.scheduledAt);
            json.put("schedule_id", this.scheduleId);
            json.put("message", this.message);
            json.put("action", this.action);
        } catch (JSONException e) {
            ErrorHandler.report(e);
        }

        return json;
    }

    String toJsonString() {
        return this.toJson().toString();
    }
}
