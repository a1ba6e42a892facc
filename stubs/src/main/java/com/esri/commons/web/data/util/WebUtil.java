// Stand-in for the maker's web commons library: string helpers.
package com.esri.commons.web.data.util;

/** Web helpers. */
public class WebUtil {

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
