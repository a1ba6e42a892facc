// Stand-in for the maker's licence library. It always refuses: no key or keycodes file makes it pass.
package com.esri.license;

import java.util.ArrayList;

/**
 * The licence of an application, as read from a keycodes file. This stand-in has no licence
 * machinery: it offers no features, counts no users and never answers success to {@link #canIRun}.
 */
public class License {

    /** The licensed applications. */
    public enum EsriApplication {
        esriArcGISPortal
    }

    /** The licensed features. */
    public enum EsriFeatureCode {
        esriPortalLvl1, esriPortalLvl2
    }

    /** The answers to {@link #canIRun}. */
    public enum esriLicenseStatus {
        licenseStatusSuccess, licenseStatusNotLicensed, licenseStatusExpired
    }

    private final String keycodesPath;
    private final EsriApplication application;
    private final int version;

    public License(String keycodesPath, EsriApplication application, int version) {
        this.keycodesPath = keycodesPath;
        this.application = application;
        this.version = version;
    }

    /** The features the keycodes grant: none. */
    public ArrayList<EsriFeatureCode> getAllAvailableFeatures() {
        return new ArrayList<EsriFeatureCode>();
    }

    public int getVersion() {
        return version;
    }

    /** The feature's expiry in milliseconds since 1970: "0", long expired. */
    public String getExpirationDate(EsriFeatureCode feature) {
        return "0";
    }

    public String getFeatureDisplayName(EsriFeatureCode feature) {
        return feature.name();
    }

    /** The users the feature is licensed for: none. */
    public int getFeatureUserCount(EsriFeatureCode feature) {
        return 0;
    }

    /** Whether the application may run the feature: never. */
    public esriLicenseStatus canIRun(EsriFeatureCode feature) {
        return esriLicenseStatus.licenseStatusNotLicensed;
    }

    @Override
    public String toString() {
        return "License[" + application + " " + version + ", keycodes " + keycodesPath + ": not licensed]";
    }
}
