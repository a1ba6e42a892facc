/*
 * Drives the admin web app through AdminWebApp.get and checks the JSON it returns for the server
 * directories resource. The first test expects each of the four directory types in the listing and
 * an error status for an unknown name. The second expects a JSONP callback to wrap exactly the
 * plain JSON body.
 */
package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The admin web app starts from its web.xml and serves the site's server directories. */
class AdminWebAppTest {

	@Test
	void servesServerDirectoriesAndAnErrorForAnUnknownOne() throws Exception {
		AdminWebApp.Response list = AdminWebApp.get("/system/directories?f=json");
		assertEquals(200, list.status, list.body);
		String body = list.body;
		for (String type : new String[] {"CONTENT", "DB", "INDEX", "TEMP"}) {
			assertTrue(body.contains(type), body);
		}

		AdminWebApp.Response unknown = AdminWebApp.get("/system/directories/nosuchdir?f=json");
		JSONObject error = unknown.json();
		assertEquals("error", error.getString("status"), unknown.body);
		assertTrue(unknown.status >= 400, unknown.toString());
	}

	@Test
	void wrapsTheJsonInTheCallbackAndRefusesAnInvalidCallbackName() throws Exception {
		AdminWebApp.Response wrapped = AdminWebApp.get("/system/directories?f=json&callback=portal.cb");
		assertTrue(wrapped.body.startsWith("portal.cb({") && wrapped.body.endsWith("});"), wrapped.toString());
		// Strips the "portal.cb(" prefix and the two trailing characters ");", so what remains
		// must equal the unwrapped response character for character.
		String json = wrapped.body.substring("portal.cb(".length(), wrapped.body.length() - 2);
		assertEquals(AdminWebApp.get("/system/directories?f=json").body, json);

		// A hyphen makes the callback name invalid; the refusal carries 400 both as HTTP status
		// and as the JSON code.
		AdminWebApp.Response invalid = AdminWebApp.get("/system/directories?f=json&callback=bad-name");
		assertEquals(400, invalid.status, invalid.body);
		assertEquals(400, invalid.json().getInt("code"), invalid.body);
	}
}
