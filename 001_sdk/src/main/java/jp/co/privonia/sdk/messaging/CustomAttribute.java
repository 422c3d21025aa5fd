/*
 * Builds a map of custom attributes whose values are prebuilt JSON fragments, one shape per type:
 * boolean, signed integer, string, string array, calendar date and UTC timestamp. Each setter
 * formats its value and puts it under the key, replacing whatever type was stored there before.
 * convertToMap wraps the map under "attributes" so it can be handed on for sending.
 */
package jp.co.privonia.sdk.messaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class CustomAttribute implements Cloneable {

    public CustomAttribute() {
        attributes = new HashMap<String, String>();
    }

    /**
     * Keys map to JSON text, not raw values; for example, setInteger("n", 5) stores {"sint_value":
     * {"value": 5}}.
     */
    Map<String, String> attributes;

    @Override
    public CustomAttribute clone() {
        try {
            CustomAttribute clone = (CustomAttribute)super.clone();
            // The map is copied, so later setter calls on either the clone or the original do not
            // affect the other; the String values are immutable and can be shared.
            clone.attributes = new HashMap<String, String>(attributes);
            return clone;
        } catch (Throwable e) {
            AppInfo.logError(e);
        }
        // Reached only when cloning throws, so callers can receive null.
        return null;
    }

    public void setBoolean(String key, boolean value) {
        String str = new StringBuilder()
                .append("{\"bool_value\": {\"value\": ")
                .append(value)
                .append("}}")
                .toString();

        attributes.put(key, str);
    }

    public void setInteger(String key, int value) {
        String str = new StringBuilder()
                .append("{\"sint_value\": {\"value\": ")
                .append(value)
                .append("}}")
                .toString();

        attributes.put(key, str);
    }

    public void setString(String key, String value) {
        String str = new StringBuilder()
                .append("{\"string_value\": {\"value\": ")
                .append(JSONObject.quote(String.valueOf(value)))
                .append("}}")
                .toString();

        attributes.put(key, str);
    }

    public void setStringArray(String key, List<String> values) {
        StringBuffer sb = new StringBuffer();

        for(String str : values) {
            // Each element is quoted and followed by a comma; for example, a and b build "a","b",
            // with a trailing comma that is trimmed below.
            sb.append(JSONObject.quote(String.valueOf(str))).append(",");
        }

        String jsonStr = sb.toString();

        // Removes the trailing comma. An empty list skips this step and yields "array": [].
        if (!jsonStr.isEmpty()) {
            jsonStr = jsonStr.substring(0, (jsonStr.length() - 1));
        }

        String str = new StringBuilder()
                .append("{\"string_array\": {\"array\": [")
                .append(jsonStr)
                .append("]}}")
                .toString();

        attributes.put(key, str);
    }

    private void putDateValue(String key, int year, int month, int date) {
        String str = new StringBuilder()
                .append("{\"datetime\": {\"year\": ").append(year)
                .append(",\"month\": ").append(month)
                .append(",\"date\": ").append(date)
                .append("}}")
                .toString();

        attributes.put(key, str);
    }

    public void setDate(String key, int year, int month, int date) {
        // Values are stored exactly as given, without range checks, so month is taken as 1-based,
        // as the Date overload produces.
        putDateValue(key, year, month, date);
    }

    public void setDate(String key, Date date) {
        // Uses the device's default time zone, so the same instant can fall on a different day
        // than it would in UTC.
        Calendar c = Calendar.getInstance();
        long timeInMillis = date.getTime();
        c.setTimeInMillis(timeInMillis);

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January (0) is stored as 1.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        putDateValue(key, year, month, day);
    }

    public void setTime(String key, long epochUnixSeconds) {
        try {
            // Seconds are converted to milliseconds, so 1 becomes 1000. The rendered fraction is
            // always .000, in UTC as the Z says.
            Date date = new Date(epochUnixSeconds * 1000);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = df.format(date);

            String str = new StringBuilder()
                    .append("{\"timestamp\": \"")
                    .append(timestamp)
                    .append("\"}")
                    .toString();

            attributes.put(key, str);
        } catch (Exception e) {
            // A formatting failure is logged and leaves the key unchanged.
            AppInfo.logError(e);
        }
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    public Map<String, Object> convertToMap() {

        // The double-brace block creates an anonymous HashMap subclass. It holds the live
        // attributes map itself, not a copy, so setter calls after convertToMap still show up in
        // the returned map.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("attributes", attributes);
            }
        };

        return map;
    }
}
