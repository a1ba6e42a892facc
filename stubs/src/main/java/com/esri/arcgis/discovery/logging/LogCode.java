// Stand-in for the maker's discovery logging library: what a log code offers to the Logger.
package com.esri.arcgis.discovery.logging;

/**
 * A log code: a number and its message (with any parameters already filled in).
 * Implemented by CommonLogCode and the admin's AdminLogCode (and its params(...) results).
 */
public interface LogCode {

    int getCode();

    String message();
}
