/*
 * Collects user attributes as a map from key to a ready-made JSON fragment string, where the
 * fragment's wrapper names the kind of value: boolean, signed integer, string, string array, date
 * or timestamp. Each setter replaces any earlier value under the same key, and removeAttribute
 * drops it. convertToMap wraps the live map under "attributes" for sending. clone copies the map,
 * so later edits on the copy do not reach the original.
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
    /**
     * Values are already serialized JSON text, not parsed objects, so whatever reads this map
     * sends them on as strings.
     */
    Map<String, String> attributes = new HashMap<>();

    /**
     * Example: year 2024, month 5, day 3 gives {"datetime": {"year": 2024,"month": 5,"date": 3}}.
     * No range check is made, so a month of 13 is stored as given.
     */
    private void putDate(String key, int year, int month, int dateOfMonth) {
        attributes.put(key, "{\"datetime\": {\"year\": " + year + ",\"month\": " + month + ",\"date\": " + dateOfMonth+ "}" + "}");
    }

    @Override
    public CustomAttribute clone() {
        // If super.clone or the map copy throws, the error goes to ErrorHandler and null is
        // returned instead of a copy.
        CustomAttribute clone = null;
        try {
            clone = (CustomAttribute)super.clone();
            clone.attributes = new HashMap<>(attributes);
        } catch (Throwable t) {
            ErrorHandler.handle(t);
        }

        return clone;
    }

    public void setBoolean(String key, boolean value) {
        attributes.put(key, "{\"bool_value\": {\"value\": " + value + "}" + "}");
    }

    public void setInteger(String key, int value) {
        attributes.put(key, "{\"sint_value\": {\"value\": " + value + "}" + "}");
    }

    public void setString(String key, String value) {
        // String.valueOf turns a null value into the text "null" before quoting, and
        // JSONObject.quote adds the quotes and escapes quotes and control characters inside the
        // value.
        attributes.put(key, "{\"string_value\": {\"value\": " + JSONObject.quote(String.valueOf(value)) + "}" + "}");
    }

    public void setStringArray(String key, List<String> value) {
        // Example: the list ["a", "b"] builds "a","b", and the trailing comma is then cut off. An
        // empty list leaves an empty string, so the result is "array": [], and a null element is
        // written as the quoted text "null".
        StringBuffer array = new StringBuffer();
        for(String s : value) {
            array.append(JSONObject.quote(String.valueOf(s))).append(",");
        }
        String result = array.toString();
        if (!result.isEmpty()) {
            result = result.substring(0, result.length() - 1 );

        }
        attributes.put(key, "{\"string_array\": {\"array\": " + "[" + result + "]"+ "}" + "}");
    }

    public void setDate(String key, int year, int month, int dayOfMonth) {
        putDate(key, year, month, dayOfMonth);
    }

    public void setDate(String key, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        int year = calendar.get(Calendar.YEAR);
        // Calendar counts months from 0, so 1 is added to store January as 1, the same form the
        // numeric setDate takes. Calendar.getInstance uses the device's default time zone, so the
        // day stored for one instant can differ between devices.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        putDate(key, year, month, day);
    }

    public void setTime(String key, long epoch) {
        try {
            // epoch is in seconds. Example: 1700000000 becomes 1700000000000 ms. Milliseconds are
            // always written as .000, in UTC as the Z says.
            Date date = new Date(1000L * epoch);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            String dispDate = formatter.format(date);
            attributes.put(key, "{\"timestamp\": \"" + dispDate + "\"" + "}");
        } catch (Exception e) {
            ErrorHandler.handle(e);
        }

    }

    public void removeAttribute(String key) {
        this.attributes.remove(key);
    }

    public Map<String, Object> convertToMap() {
        // An anonymous HashMap subclass that holds the same attributes map object, not a copy, so
        // setter calls made after this still show through the returned map.
        return new HashMap<String, Object>() {{
            put("attributes", attributes);
        }};
    }
}
