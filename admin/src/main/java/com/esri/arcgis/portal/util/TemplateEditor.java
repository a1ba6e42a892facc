package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Rewrites a text file from its template: the text is read from the template file (the tokenized copy)
 * or, if that does not exist, from the file itself; {@link #replace(Map)} replaces each pattern (key)
 * with its value; {@link #write()} writes the result to the file.
 */
public class TemplateEditor {

	private final String file;
	private String content;

	public TemplateEditor(String file, String templateFile) throws IOException {
		this.file = file;
		// A null or missing template falls back to the file, so without a template each run edits
		// the text an earlier run already replaced.
		String source = templateFile != null && new File(templateFile).isFile() ? templateFile : file;
		this.content = FileUtil.readFileAsString(source);
	}

	public void replace(Map<String, String> patterns) {
		// Keys are applied in the map's iteration order, so a value holding a later key is
		// replaced again.
		for (Map.Entry<String, String> pattern : patterns.entrySet()) {
			// An empty key is skipped because String.replace with an empty target inserts the
			// value between every character.
			if (pattern.getKey() != null && !pattern.getKey().isEmpty() && pattern.getValue() != null) {
				content = content.replace(pattern.getKey(), pattern.getValue());
			}
		}
	}

	public void write() throws IOException {
		FileUtil.writeStringToFile(file, content, true);
	}
}
