// Stand-in for the maker's web commons library: the REST API's error with an HTTP code.
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An unchecked error with an HTTP error code (400, bad request, if none is given) and details. */
public class HttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final List<String> details;

    public HttpException(String message) {
        this(400, message, null, null);
    }

    public HttpException(int errorCode, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = details == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(details));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        return details;
    }
}
