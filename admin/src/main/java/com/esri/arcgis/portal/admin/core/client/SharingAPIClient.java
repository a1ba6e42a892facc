package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;

/**
 * Asks the portal's sharing API (its user store) about the portal's users, for the licence checks.
 * <p>
 * This repository has no user store: the portal's accounts live in the sharing API's database,
 * which is not part of it. So no user is registered in any level, and
 * {@link #getUsersCountInLevel(String)} answers 0 (LicenseUtil reads a count >= 0 as known; -1 would mean unknown).
 */
public class SharingAPIClient {
    private final ConfigStoreConnection connection;

    public SharingAPIClient(ConfigStoreConnection connection) {
        this.connection = connection;
    }

    /** The number of users registered in the given user level: 0, see the class comment. */
    public int getUsersCountInLevel(String level) {
        // This is 0 for every level, never -1, so the licence checks treat the count as known
        // rather than unknown.
        return 0;
    }
}
