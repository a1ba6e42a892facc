// Stand-in for the maker's discovery logging library: a log query.
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;

/**
 * A log query: a time span (two times in milliseconds, in either order; as in ArcGIS, startTime alone
 * means records up to it and endTime alone records from it on), the lowest level, a filter, the page size
 * and whether the oldest records come first ({@code ascending}; false: newest first).
 */
public class LogQueryRequest {

    private final Long startTime;
    private final Long endTime;
    private final Level level;
    private final LogQueryFilter filter;
    private final Integer pageSize;
    private final boolean ascending;

    public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize, boolean ascending) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.filter = filter;
        this.pageSize = pageSize;
        this.ascending = ascending;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Level getLevel() {
        return level;
    }

    public LogQueryFilter getFilter() {
        return filter;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** Whether a log record (a JSON line written by the Logger) falls in the span, level and filter. */
    public boolean accepts(JSONObject record) {
        long time = record.optLong("time");
        if (startTime != null && endTime != null) {
            if (time < Math.min(startTime, endTime) || time > Math.max(startTime, endTime)) {
                return false;
            }
        } else if (startTime != null || endTime != null) {
            long bound = startTime != null ? startTime : endTime;
            if (startTime != null ? time > bound : time < bound) {
                return false;
            }
        }
        try {
            if (level != null && !Level.parse(record.optString("type")).isAtLeast(level)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return filter == null || filter.accepts(record);
    }
}
