// Stand-in for the maker's discovery logging library: the logger that writes the portal's log records.
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log records as JSON lines (keys: time, type, code, message, source, user) to a daily file
 * {@code portal-yyyy-MM-dd.log} in the log folder of the current {@link LogConfig}
 * ({@link LoggerFactory#getLogConfig()}). Records below the configured level are not written.
 * When a new daily file is started, log files older than the configured number of days are deleted.
 * The second argument of {@code log} is a {@link LogCode}; any other object is logged by its text with code -1.
 */
public class Logger {

    public static final String TIME = "time";
    public static final String TYPE = "type";
    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String SOURCE = "source";
    public static final String USER = "user";
    public static final String FILE_PREFIX = "portal-";
    public static final String FILE_SUFFIX = ".log";
    public static final String PORTAL_ADMIN_SOURCE = "Portal Admin";
    private static final Object LOCK = new Object();

    private final String logHomeDir;
    private final String source;

    Logger(String logHomeDir, String source) {
        this.logHomeDir = logHomeDir;
        this.source = source;
    }

    public LogConfig getLogConfig() {
        return LoggerFactory.getLogConfig();
    }

    /** The folder the records go to: the configured one, else this logger's log home. */
    public File getLogDir() {
        String dir = getLogConfig().getLogDir();
        return new File(dir == null || dir.trim().isEmpty() ? logHomeDir : dir);
    }

    /** The log files in the log folder (possibly none). */
    public File[] getLogFiles() {
        File[] files = getLogDir().listFiles((d, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        return files == null ? new File[0] : files;
    }

    public boolean isLoggable(Level level) {
        return level != null && level.isAtLeast(getLogConfig().getLogLevel());
    }

    public void log(Level level, Object code) {
        write(level, code, null);
    }

    public void log(Level level, Object code, String detail) {
        write(level, code, detail);
    }

    public void log(Level level, Object code, String[] details) {
        write(level, code, details == null || details.length == 0 ? null : String.join(" ", details));
    }

    public void log(Level level, Object code, Throwable error) {
        write(level, code, error == null ? null : String.valueOf(error.getMessage() != null ? error.getMessage() : error));
    }

    public void debug(String message) {
        write(Level.DEBUG, CommonLogCode.NO_CODE, message);
    }

    public void debug(Throwable error) {
        write(Level.DEBUG, CommonLogCode.NO_CODE, error == null ? null : error.toString());
    }

    private void write(Level level, Object code, String detail) {
        if (!isLoggable(level)) {
            return;
        }
        int number = code instanceof LogCode ? ((LogCode) code).getCode() : -1;
        String message = code instanceof LogCode ? ((LogCode) code).message() : (code == null ? null : code.toString());
        if (message == null || message.isEmpty()) {
            message = detail == null ? "" : detail;
        } else if (detail != null && !detail.isEmpty()) {
            message = message + " " + detail;
        }
        long now = System.currentTimeMillis();
        JSONObject record = new JSONObject();
        record.put(TIME, now).put(TYPE, level.name()).put(CODE, number).put(MESSAGE, message).put(SOURCE, source);
        record.put(USER, UserContext.getUserName() == null ? "" : UserContext.getUserName());
        synchronized (LOCK) {
            try {
                File dir = getLogDir();
                dir.mkdirs();
                File file = new File(dir, FILE_PREFIX + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)) + FILE_SUFFIX);
                if (!file.exists()) {
                    deleteOldFiles(now);
                }
                Files.write(file.toPath(), (record.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                // logging never breaks its caller
            }
        }
    }

    private void deleteOldFiles(long now) {
        long oldest = now - getLogConfig().getMaxLogFileAge() * 24L * 3600L * 1000L;
        for (File file : getLogFiles()) {
            if (file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
