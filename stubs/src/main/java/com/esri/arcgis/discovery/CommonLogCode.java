// Stand-in for the maker's discovery logging library: its shared log codes.
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes shared by all components; {@link #NO_CODE} marks a record whose text says it all. */
public enum CommonLogCode implements LogCode {

    NO_CODE(-1, "");

    private final int code;
    private final String message;

    CommonLogCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String message() {
        return message;
    }
}
