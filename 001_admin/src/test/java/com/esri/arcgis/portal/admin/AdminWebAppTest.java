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
}
