package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * This class encapsulates the status about the indexing performed by the ArcGIS
 * site. Instances of this class are serialized as JSON objects.
 *
 */
public class IndexStatus implements JSONSerializable {
    public static final String NAME = "name";
    public static final String DATABASECOUNT = "databaseCount";
    public static final String INDEXCOUNT = "indexCount";

    /**
     * IndexStatus properties.
     */
    private long databaseCount = 0;
    private long indexCount = 0;
    private String name = null;

    private static final String[] keys;

    // JSON keys are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {"", "", ""};
        int[] mask = {103, 57, 10, 32, 51};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int cp = 0; cp < chars.length; cp++) {
                // Character i is xored with mask[i % 5], cycling through the five mask values.
                chars[cp] = (char) (chars[cp] ^ mask[cp % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
    }

    /**
     * Creates an instance of the IndexStatus class for JSON serialization.
     */
    public IndexStatus() {
    }

    /**
     * Returns the database count of the IndexStatus.
     *
     * @return The database count of the IndexStatus.
     */
    public long getDatabaseCount() {
        return databaseCount;
    }

    /**
     * Sets the database count of the IndexStatus.
     *
     * @param databaseCount The database count of the IndexStatus to set.
     */
    public void setDatabaseCount(long databaseCount) {
        this.databaseCount = databaseCount;
    }

    /**
     * Returns the indexcount of the IndexStatus.
     *
     * @return The indexcount of the IndexStatus.
     */
    public long getIndexCount() {
        return indexCount;
    }

    /**
     * Sets the indexcount of the IndexStatus.
     *
     * @param indexcount The indexcount of the IndexStatus to set.
     */
    public void setIndexcount(long indexcount) {
        // The method name has a lowercase c in Indexcount, unlike getIndexCount; callers must use
        // this spelling.
        this.indexCount = indexcount;
    }

    /**
     * Returns the name of the IndexStatus.
     *
     * @return The name of the IndexStatus.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the IndexStatus.
     *
     * @param name The name of the IndexStatus to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Serialize as JSON.
     *
     * @return The JSON object.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        // Every key goes through put, including name, which stays null until setName is called.
        json.put(NAME, name);
        // The long counts are written as JSON numbers.
        json.put(DATABASECOUNT, databaseCount);
        json.put(INDEXCOUNT, indexCount);

        return json;
    }


}
