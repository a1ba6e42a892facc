// Stand-in for the maker's discovery logging library: the log settings.
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The log settings: the folder of the log files, the lowest level written and how many days
 * log files are kept. Stored as JSON (the config store keeps it by toString()).
 */
public class LogConfig extends JSONObject {

    public static final String LOG_DIR = "logDir";
    public static final String LOG_LEVEL = "logLevel";
    public static final String MAX_LOG_FILE_AGE = "maxLogFileAge";
    public static final Level DEFAULT_LEVEL = Level.WARNING;
    public static final int DEFAULT_MAX_LOG_FILE_AGE = 90;

    public LogConfig() {
        super();
    }

    public LogConfig(String json) {
        super(json);
    }

    public String getLogDir() {
        return optString(LOG_DIR, null);
    }

    public void setLogDir(String logDir) {
        put(LOG_DIR, logDir);
    }

    /** The lowest level written; WARNING if none is set. */
    public Level getLogLevel() {
        String level = optString(LOG_LEVEL, null);
        return level == null ? DEFAULT_LEVEL : Level.parse(level);
    }

    public void setLogLevel(Level level) {
        put(LOG_LEVEL, level == null ? null : level.name());
    }

    /** Days a log file is kept; 90 if none is set. */
    public int getMaxLogFileAge() {
        return optInt(MAX_LOG_FILE_AGE, DEFAULT_MAX_LOG_FILE_AGE);
    }

    public void setMaxLogFileAge(int days) {
        put(MAX_LOG_FILE_AGE, days);
    }
}
