// Stand-in for the maker's discovery JSON library: its unchecked JSON error (on top of org.json's own).
package com.esri.arcgis.discovery.json;

/**
 * Unchecked error for JSON text that cannot be parsed or a value that is missing or of the wrong kind.
 * It extends org.json's exception, so code that catches either one catches it.
 */
public class JSONException extends org.json.JSONException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
