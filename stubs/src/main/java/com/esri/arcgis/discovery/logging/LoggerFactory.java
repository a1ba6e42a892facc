// Stand-in for the maker's discovery logging library: hands out the loggers and holds the current log settings.
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.PathLocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared {@link Logger} per log home folder and holds the current {@link LogConfig}
 * that all loggers follow (default: the portal's log folder, level WARNING, 90 days).
 */
public class LoggerFactory {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();
    private static volatile LogConfig logConfig;

    /** The portal admin's logger; the etc and stats folders are accepted for the caller's sake and not used. */
    public static Logger getPortalAdminLogger(String logHomeDir, String etcDir, String statsDir) {
        String home = logHomeDir == null ? PathLocator.getDefaultLogHomeDir() : logHomeDir;
        return LOGGERS.computeIfAbsent(home, dir -> new Logger(dir, Logger.PORTAL_ADMIN_SOURCE));
    }

    /** The current log settings (never null). */
    public static LogConfig getLogConfig() {
        LogConfig config = logConfig;
        if (config == null) {
            config = new LogConfig();
            config.setLogDir(PathLocator.getDefaultLogHomeDir());
            config.setLogLevel(LogConfig.DEFAULT_LEVEL);
            config.setMaxLogFileAge(LogConfig.DEFAULT_MAX_LOG_FILE_AGE);
            logConfig = config;
        }
        return config;
    }

    /** Makes the given settings current for all loggers; null restores the defaults. */
    public static void setLogConfig(LogConfig config) {
        logConfig = config;
    }
}
