package com.esri.arcgis.portal.admin.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.admin.AdminWebApp;

import org.junit.jupiter.api.Test;

/** HelpFilter redirects help topics to the URLs of the help mapping file that ships with the web app. */
class HelpFilterTest {

	@Test
	void aHelpTopicRedirectsToItsUrlFromTheMappingFile() throws Exception {
		// The expected URLs use the admin's own scheme, host and port; only the path differs.
		String host = AdminWebApp.url().replace("/arcgis/portaladmin", "");
		AdminWebApp.Response mapped = AdminWebApp.get("/help/federation");
		assertEquals(302, mapped.status, mapped.toString());
		assertEquals(host + "/arcgis/portalhelp/en/administer/linux/federate-an-arcgis-server-site-with-your-portal.htm",
			mapped.location);

		// an unmapped topic: the help's start URL
		assertEquals(host + "/arcgis/portalhelp/en/", AdminWebApp.get("/help/nosuchtopic").location);

		// other URIs pass on
		assertEquals(200, AdminWebApp.get("/system/directories?f=json").status);
		// "/helpme" is not a help topic, so it passes on and ends as 404.
		assertEquals(404, AdminWebApp.get("/helpme?f=json").status);
	}
}
