package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The portal's logs: the log settings (kept in the configuration store and made current for all loggers), the
 * query of the records the loggers wrote (JSON lines in the log folder) and their removal.
 */
public class LogManager {
	private final ConfigStore configStore;
	private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	public LogManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** Makes the stored log settings current, if any are stored. */
	public void applyStoredConfiguration() {
		// When nothing is stored, the loggers keep their current settings.
		LogConfig config = configStore.getLogConfig();
		if (config != null)
			LoggerFactory.setLogConfig(config);
	}

	/** Stores the settings and makes them current; a blank log folder means the default one. */
	public void updateLogConfigurationLocal(LogConfig config) {
		// A blank folder is replaced before storing, so the stored settings always name a folder.
		if (config.getLogDir() == null || config.getLogDir().trim().isEmpty())
			config.setLogDir(PathLocator.getDefaultLogHomeDir());
		File dir = new File(config.getLogDir());
		// mkdirs answers false when the folder already exists, so success is judged by isDirectory
		// instead.
		dir.mkdirs();
		if (!dir.isDirectory())
			throw new PortalException("The log directory " + dir + " cannot be created.");
		// The settings are stored first and then made current. A folder that cannot be created
		// throws before either step.
		configStore.putLogConfig(config);
		LoggerFactory.setLogConfig(config);
	}

	/** Deletes the log files. */
	public void cleanAllLogsLocal() {
		for (File file : logger.getLogFiles()) {
			// A file that is already gone counts as deleted. The first file that stays stops the
			// loop, and the files deleted before it stay deleted.
			if (!file.delete() && file.exists())
				throw new PortalException("Unable to delete the log file " + file + ".");
		}
	}

	/** The records that the query accepts, newest first unless ascending: {"hasMore":..,"logMessages":[..]}. */
	public JSONObject queryLocal(LogQueryRequest query) {
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (File file : logger.getLogFiles()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().isEmpty())
						continue;
					JSONObject record;
					try {
						// Each non-blank line holds one JSON record.
						record = new JSONObject(line);
					} catch (JSONException e) {
						continue; // a record that is still being written, or a damaged one
					}
					if (query.accepts(record))
						records.add(record);
				}
			} catch (IOException e) {
				throw new PortalException("Unable to read the log file " + file + ".", e);
			}
		}
		Comparator<JSONObject> byTime = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// Only the time field orders records. Collections.sort is stable, so records with
				// equal times keep their file order in either direction.
				return Long.compare(a.optLong("time"), b.optLong("time"));
			}
		};
		Collections.sort(records, query.isAscending() ? byTime : Collections.reverseOrder(byTime));
		// A missing or non-positive page size returns every match. For example, 250 matches with
		// pageSize 100 return the first 100 with hasMore true.
		int size = query.getPageSize() == null || query.getPageSize() <= 0 ? records.size() : Math.min(query.getPageSize(), records.size());
		JSONArray messages = new JSONArray();
		for (JSONObject record : records.subList(0, size)) {
			messages.put(record);
		}
		JSONObject result = new JSONObject();
		result.put("hasMore", size < records.size());
		// startTime and endTime come from the first and last returned records, so they follow the
		// sort order. Both are absent when nothing matched.
		if (size > 0) {
			result.put("startTime", records.get(0).optLong("time"));
			result.put("endTime", records.get(size - 1).optLong("time"));
		}
		result.put("logMessages", messages);
		return result;
	}
}
