package com.esri.arcgis.portal.admin.core.system;

/**
 * The number of users registered in a licensed user level (-1: unknown).
 */
public class LicensedUserInfoFeature {
    /**
     * Stays -1 until set, so callers can tell an unknown count from zero registered users.
     */
    private int currentRegisteredUsers = -1;
    private LicenseInfo.LicenseLevel level;

    public int getCurrentRegisteredUsers() {
        return currentRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    public void setLevel(LicenseInfo.LicenseLevel level) {
        this.level = level;
    }
}
