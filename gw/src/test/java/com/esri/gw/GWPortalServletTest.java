/*
 * Starts the gateway web app in an embedded Jetty server on a free port and calls its clearCache
 * endpoint over HTTP. One test seeds an entry in the servlet's cache map and checks that every
 * option succeeds. Clearing memory removes the entry, and reinitializing the environment picks up
 * the host from a temporarily replaced web context URL. The other test covers the refusals: no
 * option, a format other than json, an option that is not JSON, and an action that is absent or
 * unknown.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.gw.cache.PortalDistributedHashImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gateway web app (its web.xml in Jetty) clears the cache with each option of PortalCacheManager. */
class GWPortalServletTest {

	/**
	 * Every refusal in these tests carries an empty message, except a missing option, which is
	 * checked with its own text.
	 */
	private static final String OK = "{\"success\":true}", REFUSED = "{\"success\":false,\"message\":\"\"}";
	private static Server server;
	private static String url;
	private static PortalCacheManager manager;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("hazelcast.phone.home.enabled", "false");
		// Port 0 lets the OS choose a free port, which is read back from the connector after
		// start.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/arcgis/sharing");
		// Parent-first loading gives the web app the test's classes, so the servlet and the test
		// share the same SiteManager and cache singletons.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/arcgis/sharing/rest/portals/self/clearCache?";
		// Reads the servlet's private cacheManager by reflection, unwrapping Jetty's holder
		// wrapper, so the test can inspect the environment after reinitialization.
		Field field = GWPortalServlet.class.getDeclaredField("cacheManager");
		field.setAccessible(true);
		ServletHolder holder = context.getServletHandler().getServlet("GWPortalServlet");
		manager = (PortalCacheManager) field.get(((ServletHolder.Wrapper) holder.getServlet()).getWrapped());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static String get(String query) throws Exception {
		try (InputStream in = new URL(url + query).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter reads the whole body as one token; an empty body gives an empty
			// string.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	private static String option(String action) throws Exception {
		return "&option=" + URLEncoder.encode("{\"op\":{\"action\":\"" + action + "\"}}", "UTF-8");
	}

	@Test
	void eachOptionReinitialisesOrClearsTheCache() throws Exception {
		PortalDistributedHashImpl cache = new PortalDistributedHashImpl(GWPortalServlet.CACHE_MAP_NAME);
		cache.set("token", "t1");
		assertEquals("t1", cache.get("token"));
		assertEquals(OK, get("f=json" + option("clearMemoryCache")));
		assertNull(cache.get("token"));

		final SystemManager system = SiteManager.getInstance().getSystemManager();
		final SystemProperties saved = system.getSystemProperties();
		try {
			system.updateSystemPropertiesLocal(new SystemProperties("{\"WebContextURL\":\"https://portal.example.com/arcgis\"}"));
			assertEquals(OK, get("f=json" + option("reinitializeEnvironment")));
			assertEquals("portal.example.com", manager.getEnvironment().getHostname());
		} finally {
			// Restores the original system properties in finally, so later requests see the real
			// web context URL.
			system.updateSystemPropertiesLocal(saved);
		}
		assertEquals(OK, get("f=json" + option("reinitializeSecurityHandlers")));
		// The upper-case action shows that action names are matched without regard to case.
		assertEquals(OK, get("f=json" + option("REINITIALIZEIDENTITYSTORE")));
	}

	@Test
	void refusesWithoutOptionJsonFormatOrKnownAction() throws Exception {
		assertEquals("{\"success\":false,\"message\":\"option is required\"}", get("f=json"));
		assertEquals(REFUSED, get("f=html" + option("clearMemoryCache")));
		assertEquals(REFUSED, get(option("clearMemoryCache")));
		assertEquals(REFUSED, get("f=json&option=not-json"));
		assertEquals(REFUSED, get("f=json&option=" + URLEncoder.encode("{\"op\":{}}", "UTF-8")));
		assertEquals(REFUSED, get("f=json" + option("unknown")));
	}
}
