/*
 * Appends URL-encoded parameters to a base URL and keeps the base's own query. Parameters keep
 * their insertion order, and adding an existing key replaces its value in place. If the base
 * cannot be parsed, toString returns it unchanged, without the parameters.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

class UrlBuilder {
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private String baseUrl;

	public UrlBuilder(String baseUrl) {
		// A null base becomes "", which URL parsing rejects, so toString then returns "".
		this.baseUrl = baseUrl != null ? baseUrl : "";
	}

	public UrlBuilder addParam(String key, String value) {
		params.put(key, value);
		return this;
	}

	public String toString() {
		if (params.isEmpty()) {
			return baseUrl;
		}

		StringBuilder sb = new StringBuilder();
		try {
			// The URL is rebuilt from protocol, host, port and path, so user info and any
			// #fragment are dropped.
			URL url = new URL(baseUrl);
			sb.append(url.getProtocol());
			sb.append("://");
			sb.append(url.getHost());

			int port = url.getPort();
			if (port != -1) {
				sb.append(":");
				sb.append(String.valueOf(port));
			}
			sb.append(url.getPath());

			String query = url.getQuery();
			// A query that itself contains '?' is discarded: in "h/p?b?c" the query is "b?c", so
			// only the new parameters follow.
			if (query != null && query.indexOf("?") != -1) {
				query = null;
			}
			sb.append("?");
			if (query != null && !query.isEmpty()) {
				sb.append(query);
				sb.append("&");
			}
		} catch (Throwable e) {
			return baseUrl;
		}

		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(encode(e.getKey()));
			sb.append("=");
			sb.append(encode(e.getValue()));
			sb.append("&");
		}
		// Removes the last '&'; the early return ensures at least one parameter was written.
		sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Can throw MalformedURLException when the base could not be parsed and was returned as is.
	 */
	public URL toUrl() throws MalformedURLException {
		return new URL(toString());
	}

	private String encode(String value) {
		if (value == null) {
			// A null value is sent as "key=".
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
