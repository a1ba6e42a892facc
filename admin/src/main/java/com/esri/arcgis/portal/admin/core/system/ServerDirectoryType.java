package com.esri.arcgis.portal.admin.core.system;

/**
 * The kinds of server directories a portal uses.
 */
public enum ServerDirectoryType {
	/**
	 * getDirectoryType upper-cases stored names, so constants must stay all upper-case.
	 */
	CONTENT, DB, INDEX, TEMP
}
