package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * The server directories of the site as a list under a root name.
 */
public class ServerDirectoryInfos extends ObjectList<ServerDirectory> {
	/**
	 * Items and root name are passed on to ObjectList as given, unchecked.
	 */
	public ServerDirectoryInfos(List<ServerDirectory> items, String rootName) {
		super(items, rootName);
	}
}
