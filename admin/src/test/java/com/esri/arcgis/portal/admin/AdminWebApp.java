package com.esri.arcgis.portal.admin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the admin web app from its web.xml in Jetty on a free
 * local port, once per test run, and makes HTTP calls on it.
 */
public final class AdminWebApp {

	/**
	 * Set once under the class lock; the server is never stopped and serves every test class in
	 * the run.
	 */
	private static String baseUrl;

	/** The web app's URL, e.g. http://127.0.0.1:port/arcgis/portaladmin */
	public static synchronized String url() throws Exception {
		if (baseUrl == null) {
			// Port 0 lets the system pick a free port; the actual port is read after start.
			Server server = new Server(0);
			// The relative path resolves against the working folder, so the tests must run from
			// the admin module.
			WebAppContext context = new WebAppContext("src/main/webapp", "/arcgis/portaladmin");
			// Classes come from the test class path first, so the tests and the web app share
			// static state such as TomcatController's counters.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/arcgis/portaladmin";
		}
		return baseUrl;
	}

	/** GET path (with its query); answers "status body". */
	public static Response get(String path) throws Exception {
		return call(path, null, null);
	}

	/** POST the form name1, value1, name2, value2 ... to path. */
	public static Response post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// A trailing name with no value is dropped.
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8"))
				.append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return call(path, body.toString(), null);
	}

	/** A call with optional form body and extra headers (name, value, ...). */
	public static Response call(String path, String body, String[] headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		// Redirects are not followed, so callers see the 3xx status and its Location header.
		c.setInstanceFollowRedirects(false);
		for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// getInputStream throws for error statuses, so their body comes from the error stream,
		// which can be null when there is no body.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
		}
		return new Response(status, c.getHeaderField("Location"), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}

	/** An HTTP answer. */
	public static final class Response {
		public final int status;
		public final String location;
		public final String body;

		Response(int status, String location, String body) {
			this.status = status;
			this.location = location;
			this.body = body;
		}

		public org.json.JSONObject json() {
			return new org.json.JSONObject(body);
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
