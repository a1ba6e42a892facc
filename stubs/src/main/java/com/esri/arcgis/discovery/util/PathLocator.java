// Stand-in for the maker's discovery utility library: the folders under the portal's home.
package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Folders under the portal's home folder, which the system property {@code portal.home} names
 * (default: {@code portal-home} under the working folder; the same rule as the admin's PathFinder).
 */
public class PathLocator {

    public static final String PORTAL_HOME_PROPERTY = "portal.home";

    public static String getPortalHomeDir() {
        return new File(System.getProperty(PORTAL_HOME_PROPERTY, System.getProperty("user.dir") + File.separator + "portal-home")).getAbsolutePath();
    }

    public static String getDefaultLogHomeDir() {
        return getPortalHomeDir() + File.separator + "logs";
    }

    /** The etc folder; created first if {@code create} is true. */
    public static String getEtcDir(boolean create) {
        File dir = new File(getPortalHomeDir(), "etc");
        if (create) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getDefaultStatsDir() {
        return getPortalHomeDir() + File.separator + "stats";
    }
}
