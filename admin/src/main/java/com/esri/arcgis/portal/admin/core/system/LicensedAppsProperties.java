package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.AdminProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The apps that the portal licenses, read from the class path resource <code>licensed-apps.properties</code>:
 * one <code>appId=AUTHORIZATION|ENTITLEMENT</code> per line. The shipped file lists none.
 */
public class LicensedAppsProperties {
    public static final String RESOURCE = "/licensed-apps.properties";

    /** App id to LicensedAppInfo; empty if the resource lists no app. */
    public static Map<String, LicensedAppInfo> getLicensedAppInfos() {
        Map<String, LicensedAppInfo> apps = new LinkedHashMap<String, LicensedAppInfo>();
        Properties props = AdminProperties.load(RESOURCE);
        // Properties keeps no file order, so the map's order follows the property names as
        // returned here, not the lines of the file.
        for (String appId : props.stringPropertyNames()) {
            // The value is trimmed before valueOf; anything other than an exact LicenseType
            // constant name throws IllegalArgumentException.
            apps.put(appId, new LicensedAppInfo(appId, LicenseType.valueOf(props.getProperty(appId).trim())));
        }
        return Collections.unmodifiableMap(apps);
    }
}
