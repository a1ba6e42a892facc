package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * The web adaptors of the site as a list under a root name.
 */
public class WebAdaptorInfos extends ObjectList<WebAdaptor> {
	/**
	 * Both arguments are passed straight to ObjectList.
	 */
	public WebAdaptorInfos(List<WebAdaptor> items, String rootName) {
		super(items, rootName);
	}
}
