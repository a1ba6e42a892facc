/*
 * Federates servers through /federation/servers against ArcGISServerStandIn instances listening on
 * local ports, checking both the portal's JSON answers and the role and function each instance
 * reports. One instance lives for the whole class, started before all tests and stopped after
 * them; the second test starts its own. The federate, listedIds and assertError helpers shape
 * every request and check.
 */
package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.server.standin.ArcGISServerStandIn;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Federating ArcGIS Servers through /federation/servers, against the ArcGIS Server stand-in. */
class ServerFederationTest {

	private static final String SERVERS = "/federation/servers";
	private static ArcGISServerStandIn standIn;
	private static String serverUrl;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port; serverUrl is built from the one actually bound,
		// and the credentials must match those federate sends.
		standIn = new ArcGISServerStandIn(0, "siteadmin", "s3cret");
		standIn.start();
		serverUrl = "http://127.0.0.1:" + standIn.getPort() + "/arcgis";
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@Test
	void federatesValidatesUpdatesAndUnfederatesAServer() throws Exception {
		// A wrong password must fail and leave the instance's role untouched.
		AdminWebApp.Response wrong = federate(serverUrl, "wrong");
		assertError(wrong, "password is incorrect");
		assertEquals("STANDALONE", standIn.getServerRole());

		AdminWebApp.Response federated = federate(serverUrl, "s3cret");
		assertEquals(200, federated.status, federated.body);
		String id = federated.json().getString("id");
		assertEquals("FEDERATED_SERVER", standIn.getServerRole());
		assertTrue(listedIds().contains(id));
		JSONObject server = AdminWebApp.get(SERVERS + "/" + id + "?f=json").json();
		assertEquals(serverUrl, server.getString("url"));
		// The same URL is posted as both url and adminUrl, so both read back equal.
		assertEquals(serverUrl, server.getString("adminUrl"));
		assertEquals("FEDERATED_SERVER", server.getString("serverRole"));

		// The site-wide validate lists the federated servers; the loop requires this one to be
		// present and successful.
		JSONArray statuses = AdminWebApp.get(SERVERS + "/validate?f=json").json().getJSONArray("servers");
		boolean found = false;
		for (int i = 0; i < statuses.length(); i++) {
			if (id.equals(statuses.getJSONObject(i).getString("id"))) {
				found = true;
				assertEquals("success", statuses.getJSONObject(i).getString("status"), statuses.toString());
			}
		}
		assertTrue(found, statuses.toString());
		assertEquals("success", AdminWebApp.get(SERVERS + "/" + id + "/validate?f=json").json().getString("status"));

		// Update forwards role and function to the federated server itself, and the stored record
		// reflects isHosted and the new role.
		AdminWebApp.Response updated = AdminWebApp.post(SERVERS + "/" + id + "/update?f=json", "isHosted", "true",
				"serverRole", "FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING", "serverFunction", "RasterAnalytics");
		assertEquals(200, updated.status, updated.body);
		assertEquals("FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING", standIn.getServerRole());
		assertEquals("RasterAnalytics", standIn.getServerFunction());
		server = AdminWebApp.get(SERVERS + "/" + id + "?f=json").json();
		assertTrue(server.getBoolean("isHosted"));
		assertEquals("FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING", server.getString("serverRole"));

		AdminWebApp.Response unfederated = AdminWebApp.post(SERVERS + "/" + id + "/unfederate?f=json");
		assertEquals("success", unfederated.json().getString("status"), unfederated.body);
		assertFalse(listedIds().contains(id));
		assertEquals("STANDALONE", standIn.getServerRole());
	}

	@Test
	void refusesUnknownIdsBadRolesDuplicatesAndUnreachableServers() throws Exception {
		for (String path : new String[] {"/nosuchid?f=json", "/nosuchid/validate?f=json"}) {
			assertEquals(404, AdminWebApp.get(SERVERS + path).status, path);
		}
		for (String path : new String[] {"/nosuchid/update?f=json", "/nosuchid/unfederate?f=json"}) {
			assertEquals(404, AdminWebApp.post(SERVERS + path).status, path);
		}
		int closedPort;
		// Binding port 0 and then closing the socket gives a local port with nothing listening, so
		// token generation against it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The listing before and after the refused call must be identical.
		String before = listedIds();
		assertError(federate("http://127.0.0.1:" + closedPort + "/arcgis", "s3cret"), "Failed to generate a token");
		assertEquals(before, listedIds());

		// A second server: federated once only, a role it does not know is refused, and once it is
		// unreachable it validates as an error but can still be unfederated.
		ArcGISServerStandIn other = new ArcGISServerStandIn(0, "siteadmin", "s3cret");
		other.start();
		String otherUrl = "http://127.0.0.1:" + other.getPort() + "/arcgis";
		String id = federate(otherUrl, "s3cret").json().getString("id");
		assertError(federate(otherUrl, "s3cret"), "already federated");
		// An unknown role is refused with its name in the message and leaves the role set at
		// federation.
		assertError(AdminWebApp.post(SERVERS + "/" + id + "/update?f=json", "serverRole", "NO_SUCH_ROLE"), "NO_SUCH_ROLE");
		assertEquals("FEDERATED_SERVER", other.getServerRole());
		// Once the second instance is stopped, validate reports an error with a single message,
		// yet unfederate still succeeds.
		other.stop();
		JSONObject status = AdminWebApp.get(SERVERS + "/" + id + "/validate?f=json").json();
		assertEquals("error", status.getString("status"), status.toString());
		assertEquals(1, status.getJSONArray("messages").length());
		assertEquals("success", AdminWebApp.post(SERVERS + "/" + id + "/unfederate?f=json").json().getString("status"));
		assertFalse(listedIds().contains(id));
	}

	private static AdminWebApp.Response federate(String url, String password) throws Exception {
		return AdminWebApp.post(SERVERS + "/federate?f=json", "url", url, "adminUrl", url, "username", "siteadmin", "password", password);
	}

	/**
	 * Joins the listed ids with trailing spaces, giving a string that can be compared whole or
	 * searched for one id with contains.
	 */
	private static String listedIds() throws Exception {
		AdminWebApp.Response list = AdminWebApp.get(SERVERS + "?f=json");
		assertEquals(200, list.status, list.body);
		StringBuilder ids = new StringBuilder();
		JSONArray servers = list.json().getJSONArray("servers");
		for (int i = 0; i < servers.length(); i++) {
			ids.append(servers.getJSONObject(i).getString("id")).append(' ');
		}
		return ids.toString();
	}

	/**
	 * Any status of 400 or more counts, as long as the JSON status is error and the body contains
	 * the expected text.
	 */
	private static void assertError(AdminWebApp.Response response, String text) {
		assertTrue(response.status >= 400, response.toString());
		assertEquals("error", response.json().getString("status"), response.body);
		assertTrue(response.body.contains(text), response.body);
	}
}
