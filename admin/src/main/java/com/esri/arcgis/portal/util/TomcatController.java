package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

/**
 * The host's restart switch. In this program it stops nothing: it records (see {@link #getRestartRequests()} and
 * {@link #getLastDelay()}) and logs each requested restart, which the host is left to carry out.
 */
public class TomcatController {
	private static int restartRequests = 0;
	/**
	 * -1 means no restart was requested yet.
	 */
	private static long lastDelay = -1;

	/** Requests that the web server restart after the delay (milliseconds). */
	public void stopServerAynchronously(long delay) {
		// Same lock as the static synchronized getters, so both fields change together and readers
		// see written values.
		synchronized (TomcatController.class) {
			restartRequests++;
			lastDelay = delay;
		}
		// Logged outside the lock, so a slow logger does not hold up other requests or the
		// getters.
		LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir())
				.log(Level.INFO, CommonLogCode.NO_CODE, "A restart of the web server was requested in " + delay + " ms.");
	}

	/** How many restarts were requested since the program started. */
	public static synchronized int getRestartRequests() {
		return restartRequests;
	}

	/** The delay of the last requested restart, or -1. */
	public static synchronized long getLastDelay() {
		return lastDelay;
	}
}
