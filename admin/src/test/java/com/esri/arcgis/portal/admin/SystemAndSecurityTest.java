/*
 * Drives the /security/config, /system/directories, /system/webadaptors and matching /local
 * operations through AdminWebApp, then confirms each change by reading it back over HTTP and from
 * a store opened anew, as a restarted web app would. Names, paths and hosts carry the RUN suffix
 * so repeated runs against the same portal.home do not collide with earlier data. Refused calls
 * are checked for their HTTP status, and wrong methods for the 405 code in the JSON body.
 */
package com.esri.arcgis.portal.admin;

import static com.esri.arcgis.portal.admin.AdminWebApp.call;
import static com.esri.arcgis.portal.admin.AdminWebApp.get;
import static com.esri.arcgis.portal.admin.AdminWebApp.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The admin web app's security config, server directories, web adaptors and their local twins. */
class SystemAndSecurityTest {
	/** Headers of a request that reached the portal over https through a proxy. */
	private static final String[] HTTPS = {"X-Forwarded-Proto", "https"};
	/**
	 * nanoTime in base 36, a short text that differs between runs.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/** The store as a restarted web app reads it: a new connection to the same files. */
	private static ConfigStore freshStore() {
		return ConfigStoreFactory.connect(ConfigStoreFactory.getConfigStoreConnection());
	}

	/**
	 * An absolute path under portal.home whose last name is the prefix followed by RUN, so
	 * dir("a3") ends in a3 plus the RUN text.
	 */
	private static String dir(String name) {
		return new File(System.getProperty("portal.home"), name + RUN).getAbsolutePath();
	}

	/**
	 * Builds an application/x-www-form-urlencoded body from alternating names and values, encoding
	 * only the values; a trailing name without a value is skipped because the loop needs i + 1
	 * inside the array. For example form("a", "x y") gives a=x+y.
	 */
	private static String form(String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return body.toString();
	}

	/**
	 * Requires HTTP 200 and a success status, and hands back the parsed body for further checks.
	 */
	private static JSONObject ok(AdminWebApp.Response r) {
		assertEquals(200, r.status, r.body);
		assertEquals("success", r.json().getString("status"), r.body);
		return r.json();
	}

	private static void error(int code, AdminWebApp.Response r) {
		assertEquals(code, r.status, r.body);
		assertEquals("error", r.json().getString("status"), r.body);
	}

	@Test
	void a2SecurityConfigAndIdentityStoresPersist() throws Exception {
		String ldap = "{\"type\":\"LDAP\",\"properties\":{\"ldapURLForUsers\":\"ldap://127.0.0.1:1/ou=users\","
				+ "\"user\":\"cn=admin<b>\",\"userPassword\":\"pa<b>ss\"}}";
		// The user and password values carry markup; an empty groupStoreConfig is expected to
		// become BUILTIN.
		ok(post("/security/config/updateIdentityStore?f=json", "userStoreConfig", ldap, "groupStoreConfig", ""));
		JSONObject stored = freshStore().getSecurityConfig();
		JSONObject user = stored.getJSONObject("userStoreConfig").getJSONObject("properties");
		// Markup is stripped from the user name.
		assertEquals("cn=admin", user.getString("user"));
		assertEquals("pa<b>ss", user.getString("userPassword"), "the password is kept out of sanitizing");
		assertEquals("BUILTIN", stored.getJSONObject("groupStoreConfig").getString("type"));
		// Testing an LDAP store at port 1 of the local host must fail, while testing empty configs
		// succeeds.
		error(500, post("/security/config/testIdentityStore?f=json", "userStoreConfig", ldap));
		ok(post("/security/config/testIdentityStore?f=json", "userStoreConfig", "", "groupStoreConfig", ""));
		// An empty JSON object resets the user store to BUILTIN.
		ok(post("/security/config/updateIdentityStore?f=json", "userStoreConfig", "{}", "groupStoreConfig", ""));
		assertEquals("BUILTIN", get("/security/config?f=json").json().getJSONObject("userStoreConfig").getString("type"));

		// allowedProxyHosts includes RUN so the read from a fresh store cannot match a value left
		// by an earlier run.
		ok(post("/security/config/update?f=json", "securityConfig", "{\"disableServicesDirectory\":true,\"allowedProxyHosts\":\"h" + RUN + "\"}"));
		JSONObject read = get("/security/config?f=json").json();
		assertTrue(read.getBoolean("disableServicesDirectory"), read.toString());
		assertEquals("h" + RUN, freshStore().getSecurityConfig().getString("allowedProxyHosts"));
		assertEquals("BUILTIN", read.getJSONObject("groupStoreConfig").getString("type"), "the identity stores stay");

		error(500, post("/security/config/update?f=json", "securityConfig", "{bad"));
		error(500, post("/security/config/updateIdentityStore?f=json", "userStoreConfig", "{bad"));
		error(500, post("/security/config/updateIdentityStore?f=json", "userStoreConfig", "{\"type\":\"NOSUCH\",\"properties\":{}}"));
		// A GET on the update operation answers with code 405 in its JSON.
		assertEquals(405, get("/security/config/update?f=json").json().getInt("code"));
	}

	@Test
	void a3ServerDirectoriesRegisterAndEdit() throws Exception {
		String name = "a3" + RUN;
		// Registering a directory requests one restart.
		int restarts = TomcatController.getRestartRequests();
		ok(post("/system/directories/register?f=json", "name", name, "physicalPath", dir("a3"), "directoryType", "TEMP", "description", "first"));
		assertEquals(restarts + 1, TomcatController.getRestartRequests());
		assertTrue(get("/system/directories?f=json").json().getJSONArray("directories").toString().contains(dir("a3")));
		// Editing moves the directory to a new path, which must exist on disk afterwards while the
		// type stays TEMP.
		ok(post("/system/directories/" + name + "/edit?f=json", "physicalPath", dir("a3b"), "description", "second"));
		JSONObject read = get("/system/directories/" + name + "?f=json").json();
		assertEquals(dir("a3b"), read.getString("physicalPath"));
		assertEquals("second", read.getString("description"));
		ServerDirectory stored = freshStore().getServerDirectory(name);
		assertEquals(dir("a3b"), stored.getDirectoryPath());
		assertEquals(ServerDirectoryType.TEMP, stored.getDirectoryType());
		assertTrue(new File(dir("a3b")).isDirectory());
		// A GET on edit returns the directory rather than refusing the method.
		assertEquals(dir("a3b"), get("/system/directories/" + name + "/edit?f=json").json().getString("physicalPath"));

		// An unknown type is refused and nothing is stored under the name.
		error(500, post("/system/directories/register?f=json", "name", name + "x", "physicalPath", dir("a3x"), "directoryType", "NOSUCH"));
		assertNull(freshStore().getServerDirectory(name + "x"));
		// Editing an unknown directory is a 404 by POST and by GET; a GET on register is 405.
		error(404, post("/system/directories/nosuch" + RUN + "/edit?f=json", "physicalPath", dir("a3x")));
		error(404, get("/system/directories/nosuch" + RUN + "/edit?f=json"));
		assertEquals(405, get("/system/directories/register?f=json").json().getInt("code"));
	}

	@Test
	void a4WebAdaptorsRegisterEditAndUnregister() throws Exception {
		String url = "https://wa" + RUN + ".example.com/arcgis";
		JSONObject plain = ok(post("/system/webadaptors/register?f=json", "webAdaptorURL", url, "machineName", "wa",
				"machineIP", "127.0.0.5", "description", "d", "httpPort", "80", "httpsPort", "443"));
		// Plain http requests get no shared key back; the HTTPS headers below mark a proxied https
		// request, which does.
		assertFalse(plain.has("sharedKey"), "no key over plain http");
		String id = null;
		// The id is found by matching the URL in the full listing.
		for (Object adaptor : get("/system/webadaptors?f=json").json().getJSONArray("webAdaptors"))
			if (url.equals(((JSONObject) adaptor).getString("webAdaptorURL")))
				id = ((JSONObject) adaptor).getString("id");
		assertEquals("127.0.0.5", get("/system/webadaptors/" + id + "?f=json").json().getString("machineIP"));

		// Sets the shared key that the later https registration must return.
		ok(post("/system/webadaptors/config/update?f=json", "webAdaptorsConfig", "{\"sharedKey\":\"k" + RUN + "\",\"reloadInterval\":5}"));
		assertEquals(5, get("/system/webadaptors/config?f=json").json().getInt("reloadInterval"));
		String url2 = "https://wb" + RUN + ".example.com/arcgis";
		// Sent through call with a form body and the forwarded-proto header, so the request counts
		// as https and the answer includes the shared key, the id and the adaptor record.
		JSONObject secure = ok(call("/system/webadaptors/register?f=json", form("webAdaptorURL", url2, "machineName", "wb",
				"machineIP", "127.0.0.9", "httpPort", "80", "httpsPort", "443"), HTTPS));
		assertEquals("k" + RUN, secure.getString("sharedKey"));
		assertEquals(url2, secure.getJSONObject("webAdaptor").getString("webAdaptorURL"));
		assertEquals("wb", freshStore().getWebAdaptor(secure.getString("id")).getString("machineName"));

		// Edit takes the adaptor URL under the name URL.
		ok(post("/system/webadaptors/" + id + "/edit?f=json", "machineName", "wa2", "machineIP", "127.0.0.6", "description", "e",
				"URL", url, "httpPort", "8080", "httpsPort", "8443"));
		assertEquals(8080, freshStore().getWebAdaptor(id).getInt("httpPort"));
		// A GET on edit is refused with 405.
		assertEquals(405, get("/system/webadaptors/" + id + "/edit?f=json").json().getInt("code"));
		ok(post("/system/webadaptors/" + id + "/unregister?f=json"));
		assertNull(freshStore().getWebAdaptor(id));
		assertEquals(404, get("/system/webadaptors/" + id + "?f=json").json().getInt("code"));

		// After unregistering, every operation on the id is a 404, a GET on unregister included.
		error(404, post("/system/webadaptors/" + id + "/unregister?f=json"));
		error(404, get("/system/webadaptors/" + id + "/unregister?f=json"));
		error(404, post("/system/webadaptors/" + id + "/edit?f=json", "machineName", "x", "URL", url));
		// Malformed config JSON is a 500.
		error(500, post("/system/webadaptors/config/update?f=json", "webAdaptorsConfig", "{bad"));
	}

	@Test
	void a5LocalWebAdaptorAndDirectoryOps() throws Exception {
		String url = "https://lw" + RUN + ".example.com/arcgis";
		// The local registration returns the same shared key as the stored web adaptor config.
		JSONObject reg = ok(call("/local/registerWebAdaptor?f=json", form("webAdaptorURL", url, "machineName", "lw",
				"machineIP", "127.0.0.7", "httpPort", "80", "httpsPort", "443"), HTTPS));
		String id = reg.getString("id");
		assertEquals(freshStore().getWebAdaptorConfig().getSharedKey(), reg.getString("sharedKey"));
		assertEquals(url, reg.getJSONObject("webAdaptor").getString("webAdaptorURL"));
		// The local edit and unregister take the adaptor id as a parameter instead of in the path.
		ok(post("/local/editWebAdaptor?f=json", "id", id, "machineName", "lw2", "URL", url, "httpPort", "80", "httpsPort", "443"));
		assertEquals("lw2", get("/system/webadaptors/" + id + "?f=json").json().getString("machineName"));
		ok(post("/local/unregisterWebAdaptor?f=json", "id", id));
		assertNull(freshStore().getWebAdaptor(id));
		error(404, post("/local/unregisterWebAdaptor?f=json", "id", id));
		error(404, post("/local/editWebAdaptor?f=json", "id", id, "machineName", "x"));

		String name = "a5" + RUN;
		// Registered directly through SystemManager so the restart baseline below counts only the
		// edit.
		SiteManager.getInstance().getSystemManager().registerServerDirectory(new ServerDirectory(name, dir("a5"), ServerDirectoryType.TEMP));
		int restarts = TomcatController.getRestartRequests();
		// The serverDirectory JSON names the directory and its new path; the stored type must stay
		// TEMP.
		ok(post("/local/editDirectory?f=json", "serverDirectory", "{\"name\":\"" + name + "\",\"physicalPath\":\"" + dir("a5b") + "\"}"));
		assertEquals(restarts + 1, TomcatController.getRestartRequests());
		assertEquals(dir("a5b"), get("/system/directories/" + name + "?f=json").json().getString("physicalPath"));
		assertEquals(ServerDirectoryType.TEMP, freshStore().getServerDirectory(name).getDirectoryType());

		// A missing serverDirectory or an unknown name is a 404; an unknown type or malformed JSON
		// is a 500.
		error(404, post("/local/editDirectory?f=json"));
		error(404, post("/local/editDirectory?f=json", "serverDirectory", "{\"name\":\"nosuch" + RUN + "\",\"physicalPath\":\"" + dir("a5x") + "\"}"));
		error(500, post("/local/editDirectory?f=json", "serverDirectory", "{\"name\":\"" + name + "\",\"directoryType\":\"NOSUCH\"}"));
		error(500, post("/local/editDirectory?f=json", "serverDirectory", "{bad"));
	}

	@Test
	void operationsAnswerAnErrorWhenTheSiteIsNotConfigured() throws Exception {
		// Moving site-config.json aside makes the site look unconfigured for the three operations
		// below.
		File siteConfig = new File(SiteManager.getInstance().getFileConfigStore().getFolder(), "site-config.json");
		File aside = new File(siteConfig.getPath() + ".aside");
		assertTrue(siteConfig.renameTo(aside));
		try {
			error(500, post("/system/directories/register?f=json", "name", "n" + RUN, "physicalPath", dir("n"), "directoryType", "TEMP"));
			error(500, post("/system/webadaptors/x" + RUN + "/unregister?f=json"));
			error(500, post("/security/config/update?f=json", "securityConfig", "{}"));
		} finally {
			// Moves the file back even when an assertion fails, so later tests find the site
			// configured again.
			assertTrue(aside.renameTo(siteConfig));
		}
	}
}
