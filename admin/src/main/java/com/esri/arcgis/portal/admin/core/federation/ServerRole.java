package com.esri.arcgis.portal.admin.core.federation;

/**
 * The role of an ArcGIS Server towards the portal; the name is the value sent to the server.
 */
public enum ServerRole {
	/**
	 * Values are written with toString, which here equals the constant name, and read back with
	 * valueOf.
	 */
	STANDALONE, FEDERATED_SERVER, FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING, HOSTING_SERVER
}
