/*
 * A Callable task that rewrites template files. For each key it opens a TemplateEditor on the path
 * mapped to that key, applies every replacement pattern, and writes the file back.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.util.TemplateEditor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class URLUpdaterCallable implements Callable<Void> {
	protected List<String> keys = null;
	protected Map<String, String> files = null;
	protected Map<String, String> patterns = null;
	protected Logger logger = null;

	public URLUpdaterCallable(List<String> keys, Map<String, String> files, Map<String, String> patterns, Logger logger) {
		this.keys = keys;
		this.files = files;
		this.patterns = patterns;
		this.logger = logger;
	}

	@Override
	public Void call() throws Exception {
  		for(String key : keys) {
  			try {
				TemplateEditor editor = new TemplateEditor(key, files.get(key));
				editor.replace(patterns);
				editor.write();
  			} catch (Exception e) {
				logger.debug(e);
			}
  		}
		return null;
	}
}
