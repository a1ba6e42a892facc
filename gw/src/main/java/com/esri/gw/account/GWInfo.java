package com.esri.gw.account;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the gateway knows of the portal site, read by {@link #init()} from the
 * portal's config: whether the site is initialized and configured
 * (SiteManager) and the names of its portal machines (config store).
 */
public class GWInfo {

	private boolean siteInitialized;
	private boolean siteConfigured;
	/**
	 * Empty until init, never null.
	 */
	private List<String> machineNames = Collections.emptyList();
	private long lastInitTime = -1L;

	public synchronized void init() {
		final SiteManager siteManager = SiteManager.getInstance();
		final List<String> names = new ArrayList<String>();
		final boolean initialized = siteManager.isSiteInitialized();
		// Machine names are read only when the site is initialized; otherwise the list stays
		// empty.
		if (initialized) {
			for (PortalMachine machine : ConfigStoreFactory.getConfigStore().getAllPortalMachines()) {
				names.add(machine.getMachineName());
			}
		}
		siteInitialized = initialized;
		// Configured is asked only when initialized, and is false otherwise.
		siteConfigured = initialized && siteManager.isSiteConfigured();
		// Unmodifiable, so the getter hands it out without copying; init replaces the list instead
		// of changing it.
		machineNames = Collections.unmodifiableList(names);
		// -1 until the first init.
		lastInitTime = System.currentTimeMillis();
	}

	public synchronized boolean isSiteInitialized() {
		return siteInitialized;
	}

	public synchronized boolean isSiteConfigured() {
		return siteConfigured;
	}

	public synchronized List<String> getMachineNames() {
		return machineNames;
	}

	public synchronized long getLastInitTime() {
		return lastInitTime;
	}
}
