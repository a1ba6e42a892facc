/*
 * Decides whether this portal is licensed by reading a keycodes file through the License library
 * and caching the result as a LicenseInfo. The cached value is refreshed in three ways: by a
 * background task every 30 seconds, on demand through the public getters, and when an invalid
 * cached license forces a reload. The file is parsed again only when its modification time moves
 * past the last recorded one. Otherwise only the per-level registered-user counts are fetched
 * again through the sharing API. The reload and refresh paths are synchronized on the class
 * because they share the cached license and the recorded file time.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.license.License;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LicenseUtil {
    private static final ThreadFactory daemonThreadFactory = ConfigUtil.getDaemonThreadFactory();
    /**
     * One daemon thread runs the periodic reload, so it does not keep the JVM alive on shutdown.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, daemonThreadFactory);
    /**
     * Stays null if the static initializer fails before assigning it; reloadLicenseInfo then
     * throws on every call.
     */
    private static Path keycodesFilePath = null;
    /**
     * Fallback expiry used when a feature reports the sentinel expiration string instead of epoch
     * milliseconds.
     */
    private static Date expirationDate = null;
    private static LicenseInfo cachedLicenseInfo = null;
    private static Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
    private static long refreshIntervalMillis = 30000L;
    /**
     * Modification time of the keycodes file when it was last parsed or merged; null forces the
     * next reload to parse.
     */
    private static FileTime lastModifiedTime = null;

    /**
     * Nine decoded strings, addressed by index: 0 and 7 are expiration sentinels, 1 is a system
     * property name, 3 is matched against its value, 4 and 5 are environment variable names, 2 and
     * 6 are path pieces, and 8 is a date pattern.
     */
    private static final String[] propertyNames;
    private static final String configName;

    static {
        configName = xorCharsToString(toXorChars(""));

        String[] temp = new String[9];
        temp[0] = xorCharsToString(toXorChars(""));
        temp[1] = xorCharsToString(toXorChars(""));
        temp[2] = xorCharsToString(toXorChars(""));
        temp[3] = xorCharsToString(toXorChars(""));
        temp[4] = xorCharsToString(toXorChars(""));
        temp[5] = xorCharsToString(toXorChars(""));
        temp[6] = xorCharsToString(toXorChars(""));
        temp[7] = xorCharsToString(toXorChars(""));
        temp[8] = xorCharsToString(toXorChars(""));
        propertyNames = temp;

        try {
            // The fixed expiry date is parsed with the pattern in propertyNames[8] and the US
            // locale, so parsing does not depend on the server's default locale.
            SimpleDateFormat format = new SimpleDateFormat(propertyNames[8], Locale.US);
            expirationDate = format.parse(xorCharsToString(toXorChars("")));
            String keycodesDir = ConfigUtil.getKeyCodesDir(AdminProperties.get(xorCharsToString(toXorChars("")))) + File.separator;
            keycodesFilePath = Paths.get(keycodesDir + xorCharsToString(toXorChars("")));
            // The first run starts immediately (delay 0) and later runs follow every
            // refreshIntervalMillis.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The task catches every exception because a scheduled task that throws is not
                    // run again.
                    try {
                        reloadLicenseInfo();
                    } catch (Exception ex) {
                        String s = decodeTaskText("".toCharArray());
                        logger.debug(s + ex.getLocalizedMessage());
                    }
                }
            }, 0, refreshIntervalMillis, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // Any failure here leaves scheduling undone and is only logged at debug level.
            logger.debug(ex.getLocalizedMessage());
        }
    }

    /**
     * Uses the cached license when it is still valid, reloading it otherwise.
     */
    public static boolean isLicensed() {
        return isLicensed(false);
    }

    /**
     * Throws PortalException when the keycodes file is missing or unreadable; otherwise returns
     * the validity of the freshly cached license.
     */
    public static boolean isLicensed(boolean forceRefresh) {
        try {
            if (forceRefresh) {
                cachedLicenseInfo = reloadLicenseInfo();
            } else {
                cachedLicenseInfo = getValidLicenseInfo();
            }
        } catch (PortalException ex) {
            throw ex;
        }

        return cachedLicenseInfo.isValid();
    }

    /**
     * Always goes through reloadLicenseInfo, which either parses a changed file or recounts users.
     */
    public static LicenseInfo getLicenseInfo() {
        return reloadLicenseInfo();
    }

    public static LicenseInfo getLicenseInfo(boolean forceRefresh) {
        try {
            if (forceRefresh) {
                return reloadLicenseInfo();
            }
        } catch (PortalException ex) {
            throw ex;
        }

        return getValidLicenseInfo();
    }

    /**
     * The file check runs before the user recount, so the counts are taken on the merged feature
     * list.
     */
    public static LicenseInfo getLicenseInfo(boolean forceCheckKeycodesFile, boolean forceCheckCurrentLicensedUsersInfo) {
        LicenseInfo licenseInfo = getValidLicenseInfo();
        if (forceCheckKeycodesFile) {
            licenseInfo = refreshIfModified();
        }

        if (forceCheckCurrentLicensedUsersInfo) {
            licenseInfo = refreshLicensedUsers();
        }

        return licenseInfo;
    }

    /**
     * Not synchronized itself; only the reload it may trigger is. An invalid cached license causes
     * a reload on every call.
     */
    private static LicenseInfo getValidLicenseInfo() {
        LicenseInfo licInfo = null;
        try {
            if (cachedLicenseInfo == null || !cachedLicenseInfo.isValid()) {
                licInfo = reloadLicenseInfo();
            } else {
                licInfo = cachedLicenseInfo;
            }
        } catch (PortalException ex) {
            throw ex;
        }

        return licInfo;
    }

    /**
     * Parses the file when there is no cache, no recorded time, or a strictly newer modification
     * time; otherwise it only refreshes user counts. Both failure paths clear the cache first, so
     * later callers reload rather than reuse stale data.
     */
    private static synchronized LicenseInfo reloadLicenseInfo() {
        if (keycodesFilePath == null || !Files.exists(keycodesFilePath)) {
            cachedLicenseInfo = null;
            logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
            throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
        } else {
            try {
                FileTime actualLastModifiedTime = Files.getLastModifiedTime(keycodesFilePath);
                if (cachedLicenseInfo == null || lastModifiedTime == null || actualLastModifiedTime.compareTo(lastModifiedTime) > 0) {
                    cachedLicenseInfo = loadLicenseInfo();
                    lastModifiedTime = actualLastModifiedTime;
                } else {
                    // Reached only with a non-null cache, so refreshLicensedUsers does not call
                    // back into this method.
                    refreshLicensedUsers();
                }
            } catch (IOException ex) {
                cachedLicenseInfo = null;
                throw new PortalException(ex.getLocalizedMessage(), ex);
            }

            return cachedLicenseInfo;
        }
    }

    /**
     * When the cache is empty this loads a license first, which may throw PortalException if the
     * file is absent.
     */
    private static synchronized LicenseInfo refreshLicensedUsers() {
        LicenseInfo licenseInfo = null;
        if (cachedLicenseInfo == null) {
            licenseInfo = getValidLicenseInfo();
        } else {
            licenseInfo = cachedLicenseInfo;
        }

        licenseInfo = populateCurrentUsers(licenseInfo);
        cachedLicenseInfo = licenseInfo;
        return licenseInfo;
    }

    private static synchronized LicenseInfo refreshIfModified() {
        // Called first so that a missing or unreadable file throws before keycodesFilePath is used
        // below.
        LicenseInfo licenseInfo = getValidLicenseInfo();
        if (!Files.exists(keycodesFilePath)) {
            logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
            throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
        } else {
            try {
                FileTime actualLastModifiedTime = Files.getLastModifiedTime(keycodesFilePath);
                // An unknown last time counts as modified, so the first call always merges.
                if (lastModifiedTime != null && actualLastModifiedTime.compareTo(lastModifiedTime) <= 0) {
                    //pass
                } else {
                    licenseInfo = mergeLicenseFeatures(licenseInfo);
                    lastModifiedTime = actualLastModifiedTime;
                }
            } catch (IOException ex) {
                throw new PortalException(ex.getLocalizedMessage(), ex);
            }

            cachedLicenseInfo = licenseInfo;
            return licenseInfo;
        }
    }

    /**
     * Rebuilds license data from the file and hands each levelled feature of the existing info,
     * together with the rebuilt feature of the same level, to addFeature. Features without a level
     * are left as they are. The rebuilt features carry the -1 user-count placeholder from
     * buildLicenseInfoFromLicense until users are counted again.
     */
    private static LicenseInfo mergeLicenseFeatures(LicenseInfo licenseInfo) {
        LicenseInfo newLicense = buildLicenseInfoFromLicense();

        for (LicenseInfo.Feature feature : licenseInfo.getFeatures()) {
            LicenseInfo.LicenseLevel level = feature.getLevel();
            if (level != null) {
                LicenseInfo.Feature newFeature = newLicense.getFeatureByLevel(level);
                licenseInfo.addFeature(newFeature.getLicenseInfoFeature(), newFeature.getLicensedUserInfoFeature());
            }
        }

        licenseInfo.setMaxRegisteredUsers(newLicense.getMaxRegisteredUsers());
        licenseInfo.setValid(newLicense.isValid());

        return licenseInfo;
    }

    /**
     * Sums only positive counts across features; for example LEVEL1 with 3 users and LEVEL2 with 5
     * gives 8. When the sum is 0, for instance because every lookup failed, the previous total is
     * kept. A feature whose lookup returns null keeps its old user info.
     */
    private static LicenseInfo populateCurrentUsers(LicenseInfo licenseInfo) {
        if (licenseInfo != null) {
            int accrueUsersNumber = 0;
            for (LicenseInfo.Feature feature : licenseInfo.getFeatures()) {
                LicenseInfo.LicenseLevel level = feature.getLevel();
                LicenseInfoFeature licenseInfoFeature = feature.getLicenseInfoFeature();
                if (level != null && licenseInfoFeature != null) {
                    LicensedUserInfoFeature licensedUserInfoFeature = getLicensedUserInfo(level);
                    if (licensedUserInfoFeature != null) {
                        licenseInfo.addFeature(licenseInfoFeature, licensedUserInfoFeature);
                        int currentRegisteredUsers = licensedUserInfoFeature.getCurrentRegisteredUsers();
                        if (currentRegisteredUsers > 0) {
                            accrueUsersNumber += currentRegisteredUsers;
                        }
                    }
                }
            }

            if (accrueUsersNumber > 0) {
                licenseInfo.setCurrentRegisteredUsers(accrueUsersNumber);
            }
        }

        return licenseInfo;
    }

    /**
     * Returns null unless a sharing client was created and returned a count of zero or more; the
     * -1 start value covers a missing client.
     */
    private static LicensedUserInfoFeature getLicensedUserInfo(LicenseInfo.LicenseLevel level) {
        LicensedUserInfoFeature licensedUserInfoFeature = null;
        User.UserLevel userLevel = toUserLevel(level);
        int usersNumber = -1;
        if (userLevel != null) {
            SharingAPIClient sharingClient = createSharingClient();
            if (sharingClient != null) {
                if (userLevel != null) {
                    usersNumber = sharingClient.getUsersCountInLevel(userLevel.getValue());
                }
            }

            if (usersNumber >= 0) {
                licensedUserInfoFeature = new LicensedUserInfoFeature();
                licensedUserInfoFeature.setCurrentRegisteredUsers(usersNumber);
                licensedUserInfoFeature.setLevel(level);
            }
        }

        return licensedUserInfoFeature;
    }

    /**
     * Used only when the file is new or changed: it parses the file, then attaches live user
     * counts.
     */
    private static LicenseInfo loadLicenseInfo() {
        return populateCurrentUsers(buildLicenseInfoFromLicense());
    }

    /**
     * Returns an empty LicenseInfo when createLicense yields null. Any exception from the License
     * library is wrapped in PortalException.
     */
    private static LicenseInfo buildLicenseInfoFromLicense() {
        LicenseInfo licenseInfo = new LicenseInfo();

        try {
            License license = createLicense();
            if (license != null) {
                ArrayList featureCodes = license.getAllAvailableFeatures();
                // -1 marks "no valid feature yet". Valid features with 10 and 5 users give 15, and
                // with no valid feature the maximum stays -1.
                int totalRegisteredUsersFeature = -1;
                for (License.EsriFeatureCode feature : (ArrayList<License.EsriFeatureCode>) featureCodes) {
                    LicenseInfoFeature licInfoF = createFeature(license, feature);
                    if (licInfoF != null) {
                        if (feature == License.EsriFeatureCode.esriPortalLvl2) {
                            // Only the LEVEL2 feature sets the overall expiration, stored as epoch
                            // milliseconds in text form.
                            licenseInfo.setExpiration(String.valueOf(licInfoF.getExpiration().getTime()));
                        }

                        if (licInfoF.isValid()) {
                            if (totalRegisteredUsersFeature != -1) {
                                totalRegisteredUsersFeature += licInfoF.getMaxRegisteredUsers();
                            } else {
                                totalRegisteredUsersFeature = licInfoF.getMaxRegisteredUsers();
                            }
                        }

                        LicensedUserInfoFeature licUserFeature = new LicensedUserInfoFeature();
                        // -1 marks the count as not yet fetched; populateCurrentUsers replaces it
                        // with the real count.
                        licUserFeature.setCurrentRegisteredUsers(-1);
                        licUserFeature.setLevel(licInfoF.getLevel());
                        licenseInfo.addFeature(licInfoF, licUserFeature);
                    }
                }

                // Overall validity depends only on the LEVEL2 feature; see isPortalLicenseValid.
                licenseInfo.setValid(isPortalLicenseValid(license));
                licenseInfo.setMaxRegisteredUsers(totalRegisteredUsersFeature);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }

        return licenseInfo;
    }

    /**
     * Only the two portal feature codes get a level; every other feature gets a null level, which
     * later stops user counting and merging for it.
     */
    private static LicenseInfoFeature createFeature(License license, License.EsriFeatureCode feature) {
        LicenseInfo.LicenseLevel level = null;
        LicenseInfoFeature licInfoF = null;

        try {
            if (license != null) {
                String version = Integer.toString(license.getVersion());
                // Splits the version digits before the last one and rejoins them around a literal;
                // with a version of 105 the parts are "10" and "5".
                version = version.substring(0, version.length() - 1) + "" + version.substring(version.length() - 1, version.length());
                String featureExpiration = license.getExpirationDate(feature);
                Date expirationDate = null;
                if (featureExpiration.equals(propertyNames[0])) {
                    // The sentinel expiration string maps to the fixed static date, qualified here
                    // because the local variable shadows the field.
                    expirationDate = LicenseUtil.expirationDate;
                } else {
                    expirationDate = new Date(Long.parseLong(featureExpiration));
                }

                boolean validStatus = isFeatureValid(license, feature);
                if (feature == License.EsriFeatureCode.esriPortalLvl1) {
                    level = LicenseInfo.LicenseLevel.LEVEL1;
                } else if (feature == License.EsriFeatureCode.esriPortalLvl2) {
                    level = LicenseInfo.LicenseLevel.LEVEL2;
                }

                licInfoF = new LicenseInfoFeature(level, feature.name(), license.getFeatureDisplayName(feature), expirationDate, license.getFeatureUserCount(feature), version, validStatus);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }

        return licInfoF;
    }

    /**
     * True only when LEVEL2 allows at least one user and passes isFeatureValid; any exception
     * counts as unlicensed.
     */
    private static boolean isPortalLicenseValid(License lic) {
        try {
            if (lic == null) {
                return false;
            } else if (lic.getFeatureUserCount(License.EsriFeatureCode.esriPortalLvl2) >= 1 && isFeatureValid(lic, License.EsriFeatureCode.esriPortalLvl2)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    private static License createLicense() {
        License lic = null;
        // The lowercased system property decides between the two ways of building the License
        // below.
        String O_SName = StringUtil.normalize(System.getProperty(propertyNames[1]), StringUtil.NormalizationType.LOWER);

        try {
            if (O_SName.contains(propertyNames[3])) {
                // In this branch the license is built from a literal path argument instead of the
                // path computed in the else branch.
                lic = new License("", License.EsriApplication.esriArcGISPortal, 105);
            } else {
                String arcgisSSLComponentsDir = System.getenv(propertyNames[4]);
                if (arcgisSSLComponentsDir == null || arcgisSSLComponentsDir.equals("")) {
                    // Used when the first environment variable is unset or empty.
                    arcgisSSLComponentsDir = System.getenv(propertyNames[5]) + propertyNames[6];
                }

                String keycodefile = arcgisSSLComponentsDir + propertyNames[2];
                lic = new License(keycodefile, License.EsriApplication.esriArcGISPortal, 105);
            }
        } catch (Exception ex) {
            // Failures only print a stack trace and return null, which makes
            // buildLicenseInfoFromLicense return an empty LicenseInfo.
            ex.printStackTrace();
        }

        return lic;
    }

    /**
     * A feature is valid only if canIRun reports success and the current time is strictly before
     * its expiry.
     */
    private static boolean isFeatureValid(License license, License.EsriFeatureCode feature) throws IOException, ParseException {
        boolean isValidVal = false;
        if (license != null) {
            License.esriLicenseStatus lStatus = license.canIRun(feature);
            if (lStatus == License.esriLicenseStatus.licenseStatusSuccess) {
                String featureExpiration = license.getExpirationDate(feature);
                Date expirationDate = null;
                if (featureExpiration.equals(propertyNames[7])) {
                    expirationDate = LicenseUtil.expirationDate;
                } else {
                    expirationDate = new Date(Long.parseLong(featureExpiration));
                }

                Date now = new Date();
                isValidVal = now.before(expirationDate);
            }
        }

        return isValidVal;
    }

    /**
     * Callers pass only non-null levels; any level other than the two mapped ones gives null,
     * which skips user counting.
     */
    private static User.UserLevel toUserLevel(LicenseInfo.LicenseLevel level) {
        switch (level) {
            case LEVEL1:
                return User.UserLevel.LEVEL1;
            case LEVEL2:
                return User.UserLevel.LEVEL2;
            default:
                return null;
        }
    }

    /**
     * Returns null on any failure, and getLicensedUserInfo then reports no count for that level.
     */
    private static SharingAPIClient createSharingClient() {
        SharingAPIClient sharingClient = null;

        try {
            sharingClient = new SharingAPIClient(ConfigStoreFactory.getConfigStoreConnection());
        } catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
        }

        return sharingClient;
    }

    // First decoding step: a single-character string gets its only character masked.
    private static char[] toXorChars(String string) {
        // Strings longer than one character come back unchanged here and are handled entirely by
        // xorCharsToString.
        char[] toXorChars = string.toCharArray();
        if (toXorChars.length == 1) {
            toXorChars[0] ^= 0x33;
        }

        return toXorChars;
    }

    // Second decoding step: each character is xored with a five-value rotating key.
    private static String xorCharsToString(char[] cipherText) {
        // Changes the given array in place, using the key chosen by position modulo 5; for example
        // index 7 uses the third key. The result is interned.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 51;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }

        return new String(cipherText).intern();
    }

    // Decodes the text used by the scheduled refresh task, which uses its own rotating key.
    private static String decodeTaskText(char[] cipherText) {
        // Same position-modulo-5 scheme as xorCharsToString but with a different key. It decodes
        // the prefix of the scheduled task's debug message.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 123;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }

        return new String(cipherText).intern();
    }
}
