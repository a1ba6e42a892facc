package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The portal's licence as LicenseUtil reads it: one feature per licensed user level, each with
 * its licensed and its registered user counts. A licence without features is never valid,
 * and then no user may be added.
 */
public class LicenseInfo {

    /** The licensed user levels. */
    public enum LicenseLevel {
        LEVEL1("Level 1"), LEVEL2("Level 2");

        private final String name;

        LicenseLevel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** A licensed feature (a user level) with the users registered in it. */
    public static class Feature {
        private final LicenseInfoFeature licenseInfoFeature;
        private final LicensedUserInfoFeature licensedUserInfoFeature;

        Feature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature licensedUserInfoFeature) {
            this.licenseInfoFeature = licenseInfoFeature;
            this.licensedUserInfoFeature = licensedUserInfoFeature;
        }

        public LicenseLevel getLevel() {
            // A feature without licence info has no level.
            return licenseInfoFeature != null ? licenseInfoFeature.getLevel() : null;
        }

        public LicenseInfoFeature getLicenseInfoFeature() {
            return licenseInfoFeature;
        }

        public LicensedUserInfoFeature getLicensedUserInfoFeature() {
            return licensedUserInfoFeature;
        }

        /** Users registered in this level; -1 if unknown. */
        public int getCurrentRegisteredUsers() {
            return licensedUserInfoFeature != null ? licensedUserInfoFeature.getCurrentRegisteredUsers() : -1;
        }

        public int getMaxRegisteredUsers() {
            // Without licence info the licensed count is 0, so canAddUser is always false for such
            // a feature.
            return licenseInfoFeature != null ? licenseInfoFeature.getMaxRegisteredUsers() : 0;
        }

        public boolean isValid() {
            return licenseInfoFeature != null && licenseInfoFeature.isValid();
        }
    }

    private final List<Feature> features = new ArrayList<Feature>();
    private boolean valid = false;
    private int maxRegisteredUsers = -1;
    private int currentRegisteredUsers = -1;
    private String expiration;

    /** Valid only if set valid and it has at least one feature. */
    public boolean isValid() {
        return valid && !features.isEmpty();
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<Feature> getFeatures() {
        // A read-only view. Features change only through addFeature.
        return Collections.unmodifiableList(features);
    }

    public Feature getFeatureByLevel(LicenseLevel level) {
        for (Feature feature : features) {
            // Levels are enum constants, so == compares identity. A feature with no level never
            // matches, not even for a null argument.
            if (feature.getLevel() != null && feature.getLevel() == level) {
                return feature;
            }
        }
        return null;
    }

    /** Adds the feature, or replaces (in place) the one of the same level. */
    public void addFeature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature licensedUserInfoFeature) {
        Feature feature = new Feature(licenseInfoFeature, licensedUserInfoFeature);
        for (int i = 0; i < features.size(); i++) {
            // A feature with no level is always appended, so several level-less features can
            // coexist. A feature with a level replaces the earlier one at the same index, keeping
            // list order.
            if (feature.getLevel() != null && features.get(i).getLevel() == feature.getLevel()) {
                features.set(i, feature);
                return;
            }
        }
        features.add(feature);
    }

    public int getMaxRegisteredUsers() {
        return maxRegisteredUsers;
    }

    public void setMaxRegisteredUsers(int maxRegisteredUsers) {
        this.maxRegisteredUsers = maxRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /** Whether one more user fits in the level: the licence and the level's feature are valid and not full. */
    public boolean canAddUser(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        // An unknown count of -1 counts as 0 users. With a maximum of 5, 4 registered users admit
        // one more, but 5 do not, because 5 < 5 is false.
        return isValid() && feature != null && feature.isValid()
                && Math.max(0, feature.getCurrentRegisteredUsers()) < feature.getMaxRegisteredUsers();
    }

    /** Whether the level's registered users are within its licensed count (and the licence is valid). */
    public boolean hasEnoughLicense(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        // Unlike canAddUser, this uses <= on the raw count. 5 of 5 passes, and an unknown -1
        // passes whenever the maximum is 0 or more.
        return isValid() && feature != null && feature.isValid()
                && feature.getCurrentRegisteredUsers() <= feature.getMaxRegisteredUsers();
    }
}
