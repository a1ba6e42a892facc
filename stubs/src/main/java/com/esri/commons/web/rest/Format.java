// Stand-in for the maker's web commons library: the response formats of the REST API.
package com.esri.commons.web.rest;

import java.util.Locale;

/** Response formats, chosen by the {@code f} parameter: html (the default), json, pjson (pretty) and tjson (text). */
public enum Format {

    HTML, JSON, PJSON, TJSON;

    /** The format of the {@code f} parameter: blank gives HTML, an unknown name JSON. */
    public static Format fromString(String f) {
        if (f == null || f.trim().isEmpty()) {
            return HTML;
        }
        try {
            return valueOf(f.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return JSON;
        }
    }
}
