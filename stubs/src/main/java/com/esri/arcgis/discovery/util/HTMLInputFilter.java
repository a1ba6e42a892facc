// Stand-in for the maker's discovery utility library: the HTML input filter.
package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 * Strips HTML from user input: script and style elements with their content, comments and all tags.
 * Everything else, quotes and a lone '<' included, is left as it is (JSON passes through unchanged).
 */
public class HTMLInputFilter {

    private static final Pattern SCRIPT = Pattern.compile("(?is)<\\s*(script|style)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>");
    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9:-]*(\\s[^<>]*)?/?>|<[!?][^<>]*>");

    private final boolean debug;

    /** @param debug whether each change is printed to standard error */
    public HTMLInputFilter(boolean debug) {
        this.debug = debug;
    }

    public String filter(String input) {
        if (input == null) {
            return null;
        }
        String result = SCRIPT.matcher(input).replaceAll("");
        result = COMMENT.matcher(result).replaceAll("");
        result = TAG.matcher(result).replaceAll("");
        if (debug && !result.equals(input)) {
            System.err.println("HTMLInputFilter: [" + input + "] -> [" + result + "]");
        }
        return result;
    }
}
