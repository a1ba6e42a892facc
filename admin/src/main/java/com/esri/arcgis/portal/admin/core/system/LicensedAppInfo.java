package com.esri.arcgis.portal.admin.core.system;

/**
 * An app that the portal licenses, with its licence type.
 */
public class LicensedAppInfo {
    private final String appId;
    private final LicenseType licenseType;

    /**
     * Neither argument is checked; a null app id or licence type is kept as given.
     */
    public LicensedAppInfo(String appId, LicenseType licenseType) {
        this.appId = appId;
        this.licenseType = licenseType;
    }

    public String getAppId() {
        return appId;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
