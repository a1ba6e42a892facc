package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * The federated servers of the site as a list under a root name.
 */
public class Servers extends ObjectList<Server> {
	public Servers(List<Server> items, String rootName) {
		super(items, rootName);
	}
}
