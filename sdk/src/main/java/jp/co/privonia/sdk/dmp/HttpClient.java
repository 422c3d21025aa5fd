/*
 * Posts bodies and fetches URLs over HttpURLConnection, adding the tracking id header and the
 * configured timeouts to each connection. Results come back as a Response instead of an exception,
 * so callers check the status rather than catch I/O errors.
 */
package jp.co.privonia.sdk.dmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

class HttpClient  {

	private String trackingId;
	private int connectTimeout;
	private int readTimeout;

	public HttpClient(String trackingId, int connectTimeout, int readTimeout) {
		this.trackingId = trackingId;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Prefers the error stream, so a 4xx or 5xx body is still read. Lines are joined with no
	 * separator between them.
	 */
	private String readResponse(HttpURLConnection con) throws IOException {
		InputStream stream = con.getErrorStream();
		if (stream == null) {
			stream = con.getInputStream();
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

		StringBuilder result = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}

		return result.toString();
	}

	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestProperty("X-Tracking-ID", trackingId);
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		return con;
	}

	/**
	 * The body is written through a PrintStream in the platform default charset. An IOException
	 * yields a Response with status 0 and no body, which isClientError treats as not a client
	 * error.
	 */
	public Response post(String url, String data) {
		try {
			URL urlObj = new URL(url);
			HttpURLConnection con = openConnection(urlObj);
			con.setDoOutput(true);
			con.setRequestMethod("POST");

			PrintStream out = new PrintStream(con.getOutputStream());
			out.print(data);
			out.flush();
			out.close();

			int statusCode = con.getResponseCode();
			String body = readResponse(con);
			return new Response(statusCode, body);

		} catch (IOException e) {
			return new Response(e);
		}
	}

	/**
	 * getInputStream throws for an error status, so any 4xx or 5xx here comes back as status -1
	 * with a null body, the same as a network failure.
	 */
	public Response get(URL url) {
		try {
			HttpURLConnection con = openConnection(url);
			con.setRequestMethod("GET");

			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(
					con.getInputStream(), Charset.forName("UTF-8")));

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return new Response(con.getResponseCode(), sb.toString());

		} catch (IOException e) {
			return new Response(-1, null);
		}
	}


	static class Response {
		private int statusCode;
		private String body;
		private Throwable error;

		public Response(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public Response(Throwable error) {
			this.error = error;
		}

		public String getBody() {
			return body;
		}

		/**
		 * Integer division maps 400 through 499 to 4, while 0 and -1 give 0.
		 */
		public boolean isClientError() {
			return statusCode/100 == 4;
		}
	}

}
