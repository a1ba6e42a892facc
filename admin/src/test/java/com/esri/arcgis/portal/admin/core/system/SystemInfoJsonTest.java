/*
 * Fills the database, index-status, entitlements and import-result infos through their setters and
 * compares each toJSON with the expected object.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The JSON of the database, index and entitlements infos carries every field under its own key. */
class SystemInfoJsonTest {

	private static void same(String expected, JSONSerializable info) {
		// similar compares keys and values regardless of order, and the actual JSON is the failure
		// message; the expected strings use single quotes, which this JSONObject parser accepts.
		assertTrue(new JSONObject(expected).similar(info.toJSON()), info.toJSON().toString());
	}

	@Test
	void eachFieldUnderItsOwnKey() {
		DatabaseInfo db = new DatabaseInfo();
		db.setName("portaldb");
		// The padded version comes out trimmed as 9.6.
		db.setVersion(" 9.6 ");
		db.setAdminAccount("admin");
		same("{'name':'portaldb','version':'9.6','adminAccount':'admin'}", db);
		IndexStatus index = new IndexStatus();
		index.setName("users");
		index.setDatabaseCount(3);
		// setIndexcount still writes the key indexCount.
		index.setIndexcount(2);
		same("{'name':'users','databaseCount':3,'indexCount':2}", index);

		EntitlementsInfo entitlements = new EntitlementsInfo();
		entitlements.setAppId("app");
		entitlements.setItemId("item");
		entitlements.setEntitlements(Arrays.asList(new JSONObject("{'read':true}")));
		same("{'appId':'app','itemId':'item','entitlements':[{'read':true}]}", entitlements);
		ImportEntitlementsResult result = new ImportEntitlementsResult();
		result.setAppId("app");
		result.setItemId("item");
		result.setFutureEntitlements(Arrays.asList(new JSONObject("{'read':true}")));
		// futureEntitlements serializes as an array, currentEntitlements as a single object.
		result.setCurrentEntitlements(new JSONObject("{'read':false}"));
		same("{'appId':'app','itemId':'item','futureEntitlements':[{'read':true}],'currentEntitlements':{'read':false}}", result);
	}
}
