package com.esri.arcgis.portal.admin.core.system;

/**
 * How a licensed app is licensed: by the licence manager's authorization or by an entitlement.
 */
public enum LicenseType {
    /**
     * These are the only two ways an app is licensed.
     */
    AUTHORIZATION, ENTITLEMENT
}
