/*
 * Builds a URL from a base string and ordered query parameters, encoding every key and value as
 * UTF-8. A null base becomes the empty string, and with no parameters toString returns the base
 * unchanged; toUrl parses the same string into a java.net.URL.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

class UrlBuilder {
    
    private String baseUrl;
    /**
     * LinkedHashMap keeps insertion order; adding a key again replaces its value but keeps its
     * first position.
     */
    private Map<String, String> params = new LinkedHashMap<>();

    public UrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl != null ? baseUrl : "";
    }

    public UrlBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }
    
    @Override
    public String toString() {
        if (params.isEmpty()) {
            return baseUrl;
        }
        
        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append("?");
        for (Map.Entry<String, String> e : params.entrySet()) {        
            builder.append(encodeValue(e.getKey())).append("=")
                   .append(encodeValue(e.getValue())).append("&");
        }
        builder.setLength(builder.length() - 1);
        
        return builder.toString();
    }
    
    public URL toUrl() throws MalformedURLException {
        return new URL(toString());
    }

    private String encodeValue(String value) {
        // A null value is written as "key=" rather than leaving out the parameter.
        if (value == null) {
            return "";
        }
        
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // If UTF-8 is unavailable the value is returned unencoded instead of failing.
            return value;
        }
    }
}
