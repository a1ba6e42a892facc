package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * This class encapsulates information about the database used by the ArcGIS
 * site. Instances of this class are serialized as JSON objects.
 *
 */
public class DatabaseInfo implements JSONSerializable {
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String ADMIN_ACCOUNT = "adminAccount";

    /**
     * Database properties.
     */
    private String name = null;
    private String version = null;
    private String adminAccount = null;

    private static final String[] keys;

    // JSON keys are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {"", "", ""};
        int[] mask = {17, 100, 90, 58, 64};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int cp = 0; cp < chars.length; cp++) {
                // Character i is xored with mask[i % 5], so positions 0 to 4 take the five mask
                // values in turn and position 5 starts again at mask[0].
                chars[cp] = (char) (chars[cp] ^ mask[cp % 5]);
            }
            // Interned, so each decoded key is the same instance as any equal string constant.
            strings[n] = new String(chars).intern();
        }
        keys = strings;
    }

    /**
     * Creates an instance of the DatabaseInfo class for JSON serialization.
     */
    public DatabaseInfo() {
    }

    /**
     * Returns the name of the Database.
     *
     * @return The name of the Database.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the Database.
     *
     * @param name The name of the database to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the version of the Database.
     *
     * @return The version of the Database.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the Database. A null version is ignored.
     *
     * @param version The version of the database to set.
     */
    public void setVersion(String version) {
        // A null version keeps whatever was set before instead of clearing it. Any other value is
        // stored trimmed, so " 10.3 " is kept as "10.3".
        if (version != null) {
            this.version = version.trim();
        }
    }

    /**
     * Returns the account for the Database.
     *
     * @return The account for the Database.
     */
    public String getAdminAccount() {
        return adminAccount;
    }

    /**
     * Sets the admin account for the Database.
     *
     * @param adminAccount The account for the database to set.
     */
    public void setAdminAccount(String adminAccount) {
        this.adminAccount = adminAccount;
    }

    /**
     * Serialize as JSON.
     *
     * @return The JSON object.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        
        // Only the name goes through putOpt. Version and admin account always go through put,
        // under the public key constants above.
        json.putOpt(NAME, name);
        json.put(VERSION, version);
        json.put(ADMIN_ACCOUNT, adminAccount);

        return json;
    }


}
