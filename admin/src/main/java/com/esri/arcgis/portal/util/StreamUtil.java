package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/** Reads the stream to its end, closes it and returns its bytes. */
	public static byte[] readBytesFromStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Only -1 marks the end; every other count, zero included, is appended as read.
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read fails, so callers must not use it afterwards.
			is.close();
		}
	}
}
