// Stand-in for the maker's web commons library: failure to turn a response object into JSON.
package com.esri.commons.web.rest;

/** A response object could not be turned into JSON. */
public class JsonConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
