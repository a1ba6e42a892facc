// Stand-in for the maker's discovery logging library: the log levels.
package com.esri.arcgis.discovery.logging;

import java.util.Locale;

/** Log levels, from the most detailed (DEBUG) to the most severe (SEVERE). */
public enum Level {

    DEBUG, VERBOSE, INFO, WARNING, SEVERE;

    /** Whether a record of this level passes a threshold of the given level. */
    public boolean isAtLeast(Level threshold) {
        return threshold == null || compareTo(threshold) >= 0;
    }

    /**
     * The level of the given name, ignoring case and surrounding blanks.
     * @throws IllegalArgumentException if the name is null or names no level
     */
    public static Level parse(String name) {
        if (name != null) {
            for (Level level : values()) {
                if (level.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return level;
                }
            }
        }
        throw new IllegalArgumentException("Invalid log level: " + name);
    }
}
