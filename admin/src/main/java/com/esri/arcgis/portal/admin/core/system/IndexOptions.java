package com.esri.arcgis.portal.admin.core.system;

/**
 * How a reindex picks what it works on: the item ids listed in a file, or a group.
 */
public enum IndexOptions {
	/**
	 * Only these two modes exist; a reindex uses exactly one of them.
	 */
	FILE_MODE, GROUP_MODE
}
