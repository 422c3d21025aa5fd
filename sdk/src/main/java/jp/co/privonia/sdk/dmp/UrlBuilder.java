/*
 * Assembles a URL from a base and query parameters, encoding each name and value as UTF-8 form
 * data.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sugar for building url
 */
class UrlBuilder {

	/**
	 * Insertion order is kept, and adding a name again replaces its value without moving it.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private String baseUrl;

	public UrlBuilder(String baseUrl) {
		if (baseUrl == null) {
			baseUrl = "";
		}
		this.baseUrl = baseUrl;
	}


	private String urlEncode(String s) {
		if (s == null) {
			return "";
		}

		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// not reach here
			return s;
		}
	}


	public UrlBuilder addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		// For base "/p" with a = "1 2" and b = null, this gives "/p?a=1+2&b=". A null name or
		// value encodes as empty.
		if (params.isEmpty()) {
			return baseUrl;
		}

		StringBuilder url = new StringBuilder(baseUrl);
		url.append("?");
		for (Map.Entry<String, String> e : params.entrySet()) {
			url.append(urlEncode(e.getKey()));
			url.append("=");
			url.append(urlEncode(e.getValue()));
			url.append("&");
		}
		// Drops the trailing '&'.
		url.setLength(url.length() - 1);

		return url.toString();
	}

	public URL toUrl() throws MalformedURLException {
		return new URL(toString());
	}
}
