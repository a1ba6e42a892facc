/*
 * An unchecked exception for failed portal administration tasks, built from a text, a log code's
 * message or a cause whose localized message becomes its own.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

/**
 * An error of a portal administration task (unchecked).
 */
public class PortalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PortalException(String message) {
        super(message);
    }

    /**
     * Takes the unfilled message, so any {0}-style parameters stay in the text as written.
     */
    public PortalException(AdminLogCode code) {
        super(code.message());
    }

    public PortalException(Exception cause) {
        super(cause.getLocalizedMessage(), cause);
    }

    public PortalException(String message, Throwable cause) {
        super(message, cause);
    }
}
