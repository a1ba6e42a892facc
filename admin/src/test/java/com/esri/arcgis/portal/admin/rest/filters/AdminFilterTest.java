/*
 * Sends requests through the admin web app, and straight into AdminFilter, to check when it passes
 * a request on, when it redirects to https, and which host, port and path it uses.
 * withSystemProperty changes one system property for the length of a body and puts the saved set
 * back afterwards. For the direct calls, request and response are dynamic proxies returning null
 * for every method they do not handle.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.AdminWebApp;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** AdminFilter on the admin web app's requests. */
class AdminFilterTest {

	private static final String DIRS = "/system/directories?f=json";

	/** Runs the body with one system property set, then puts the old properties back. */
	private static void withSystemProperty(String key, String value, ThrowingRunnable body) throws Exception {
		SystemManager manager = SiteManager.getInstance().getSystemManager();
		SystemProperties saved = manager.getSystemProperties();
		// Copied through the properties' string form, so changing the copy leaves saved as it was.
		SystemProperties changed = new SystemProperties(saved.toString());
		changed.put(key, value);
		manager.updateSystemPropertiesLocal(changed);
		try {
			body.run();
		} finally {
			// Restored in finally so a failing assertion in the body still leaves the old
			// properties.
			manager.updateSystemPropertiesLocal(saved);
		}
	}

	/**
	 * Unlike Runnable, lets the lambda bodies throw checked exceptions.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void aPlainRequestPassesTheFilter() throws Exception {
		AdminWebApp.Response plain = AdminWebApp.get(DIRS);
		assertEquals(200, plain.status, plain.toString());
		assertTrue(plain.body.contains("CONTENT"), plain.body);
	}

	@Test
	void forwardedHeadersApplyAndPlainHttpOnPort80Or7080IsRedirectedToHttps() throws Exception {
		withSystemProperty("WebContextURL", "https://webadaptor.example.com/portal", () -> {
			// forwarded host: its host and port, the web context's path
			AdminWebApp.Response on7080 = AdminWebApp.call(DIRS, null, new String[] {"X-Forwarded-Host", "fwd.example.com:7080"});
			assertEquals(302, on7080.status, on7080.toString());
			assertEquals("https://fwd.example.com:7443/portal/portaladmin/system/directories?f=json", on7080.location);

			// Only the first of several comma-separated forwarded hosts is used; with no port it
			// counts as port 80 and the redirect carries no port.
			AdminWebApp.Response on80 = AdminWebApp.call(DIRS, null, new String[] {"X-Forwarded-Host", "fwd.example.com, proxy2"});
			assertEquals("https://fwd.example.com/portal/portaladmin/system/directories?f=json", on80.location);

			// forwarded https: the URL's port is 443, the request passes
			AdminWebApp.Response https = AdminWebApp.call(DIRS, null,
				new String[] {"X-Forwarded-Host", "fwd.example.com", "X-Forwarded-Proto", "https"});
			assertEquals(200, https.status, https.toString());
			assertTrue(https.body.contains("CONTENT"), https.body);

			// a marked (machine-local) URI passes on port 7080 too
			AdminWebApp.Response local = AdminWebApp.call("/local/logQuery?f=json", null,
				new String[] {"X-Forwarded-Host", "fwd.example.com:7080"});
			// Only a redirect is ruled out; any other status passes.
			assertNotEquals(302, local.status, local.toString());
		});
		// without a web context URL the forwarded host applies to the request's own path
		withSystemProperty("WebContextURL", null, () -> {
			AdminWebApp.Response on7080 = AdminWebApp.call(DIRS, null, new String[] {"X-Forwarded-Host", "fwd.example.com:7080"});
			assertEquals("https://fwd.example.com:7443/arcgis/portaladmin/system/directories?f=json", on7080.location, on7080.toString());
		});
	}

	@Test
	void thePortalUrlOfTheSystemPropertiesReadAtInitReplacesTheRequestsUrl() throws Exception {
		// One-slot arrays let the lambdas record the request passed on and the redirect URL.
		HttpServletRequest[] passed = new HttpServletRequest[1];
		String[] redirect = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
				// Only sendRedirect's argument is kept; every call returns null.
				redirect[0] = m.getName().equals("sendRedirect") ? (String) a[0] : redirect[0];
				return null;
			});
		withSystemProperty("privatePortalURL", "https://lb.example.com:7443/arcgis", () -> {
			AdminFilter filter = new AdminFilter();
			// A new filter is initialised inside the body because it reads the portal URL at init;
			// the checks after the body still see that URL.
			filter.init(null);
			filter.doFilter(request("http://127.0.0.1:8080", "/arcgis/portaladmin"), response, (req, resp) -> passed[0] = (HttpServletRequest) req);
		});
		// the request's scheme, the portal URL's host, port and path
		assertEquals("http://lb.example.com:7443/arcgis/portaladmin/system/directories", passed[0].getRequestURL().toString());
		assertEquals("/arcgis/portaladmin", passed[0].getContextPath());
		assertEquals("/arcgis/portaladmin/system/directories", passed[0].getRequestURI());
		assertEquals(7443, passed[0].getServerPort());
		assertEquals("lb.example.com", passed[0].getServerName());

		withSystemProperty("privatePortalURL", "https://portal.example.com/arcgis", () -> {
			AdminFilter filter = new AdminFilter();
			filter.init(null);
			// With no port in the portal URL, the request is redirected rather than passed on, to
			// the https URL with its query.
			filter.doFilter(request("http://127.0.0.1:8080", "/arcgis/portaladmin"), response, (req, resp) -> passed[0] = null);
		});
		assertEquals("https://portal.example.com/arcgis/portaladmin/system/directories?f=json", redirect[0]);

		// no portal URL: the request's own host and port, also for a URL without a path before the admin's
		withSystemProperty("privatePortalURL", null, () -> {
			AdminFilter filter = new AdminFilter();
			filter.init(null);
			// On 7080 with no portal URL: redirected to https on 7443 on the request's own host,
			// keeping the context /portaladmin.
			filter.doFilter(request("http://127.0.0.1:7080", "/portaladmin"), response, (req, resp) -> passed[0] = null);
		});
		assertEquals("https://127.0.0.1:7443/portaladmin/system/directories?f=json", redirect[0]);
	}

	/** A plain http request for the server directories on the server (scheme, host and port) in the context. */
	private static HttpServletRequest request(String server, String context) {
		return (HttpServletRequest) Proxy.newProxyInstance(AdminFilterTest.class.getClassLoader(),
			new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
				switch (m.getName()) {
				case "getScheme": return "http";
				case "getContextPath": return context;
				case "getRequestURI": return context + "/system/directories";
				case "getRequestURL": return new StringBuffer(server + context + "/system/directories");
				case "getQueryString": return "f=json";
				default: return null;
				}
			});
	}
}
