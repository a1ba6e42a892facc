// Stand-in for the maker's discovery utility library: stream reading.
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Stream helpers; each reads the stream to its end and closes it. */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The stream's content as UTF-8 text. */
    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
