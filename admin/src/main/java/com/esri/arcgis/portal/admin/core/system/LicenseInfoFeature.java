package com.esri.arcgis.portal.admin.core.system;

import java.util.Date;

/**
 * A feature of the portal's licence: its user level (null for a feature that is no level),
 * name, display name, expiry, licensed user count, version and validity.
 */
public class LicenseInfoFeature {
    /**
     * All fields are final, so a changed feature means a new instance, which
     * LicenseInfo.addFeature swaps in by level.
     */
    private final LicenseInfo.LicenseLevel level;
    private final String name;
    private final String displayName;
    private final Date expiration;
    private final int maxRegisteredUsers;
    private final String version;
    private final boolean valid;

    /**
     * level is null for a feature that is no user level. LicenseInfo.getFeatureByLevel never
     * returns such a feature.
     */
    public LicenseInfoFeature(LicenseInfo.LicenseLevel level, String name, String displayName, Date expiration,
            int maxRegisteredUsers, String version, boolean valid) {
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.expiration = expiration;
        this.maxRegisteredUsers = maxRegisteredUsers;
        this.version = version;
        this.valid = valid;
    }

    public LicenseInfo.LicenseLevel getLevel() {
        return level;
    }

    public Date getExpiration() {
        return expiration;
    }

    public int getMaxRegisteredUsers() {
        return maxRegisteredUsers;
    }

    public boolean isValid() {
        return valid;
    }
}
