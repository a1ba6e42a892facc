// Stand-in for the maker's discovery logging library: the filter part of a log query.
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The filter of a log query, given as JSON: {@code {"codes":[..], "users":[..], "source":".."|[..]}};
 * each key present limits the records to those whose code, user or source is listed. Blank means no filter.
 * Invalid JSON throws JSONException from the constructor.
 */
public class LogQueryFilter {

    private final JSONObject filter;
    private final LogQueryType type;

    public LogQueryFilter(String filter, LogQueryType type) {
        this.filter = filter == null || filter.trim().isEmpty() ? new JSONObject() : new JSONObject(filter);
        this.type = type;
    }

    public JSONObject getFilter() {
        return filter;
    }

    public LogQueryType getType() {
        return type;
    }

    /** Whether a log record (a JSON line written by the Logger) passes this filter. */
    public boolean accepts(JSONObject record) {
        return listed("codes", record.opt("code")) && listed("users", record.opt("user"))
                && listed("source", record.opt("source")) && listed("sources", record.opt("source"));
    }

    private boolean listed(String key, Object value) {
        Object allowed = filter.opt(key);
        if (allowed == null) {
            return true;
        }
        JSONArray values = allowed instanceof JSONArray ? (JSONArray) allowed : new JSONArray().put(allowed);
        if (values.length() == 0) {
            return true;
        }
        for (int i = 0; i < values.length(); i++) {
            if (String.valueOf(values.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
