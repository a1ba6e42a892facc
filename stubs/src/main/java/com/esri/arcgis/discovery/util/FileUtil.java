// Stand-in for the maker's discovery utility library: file reading.
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** File helpers. */
public class FileUtil {

    /** The whole file as UTF-8 text. */
    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
