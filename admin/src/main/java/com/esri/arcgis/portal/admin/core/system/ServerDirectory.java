/*
 * Holds one server directory as a JSON object with a name, a physical path, a description and a
 * directory type, and converts the type between its stored text and ServerDirectoryType.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A named directory of the site (content, database, index, temp) and its physical path.
 */
public class ServerDirectory extends JSONObject implements JSONSerializable {
	public static final String NAME = "name";
	public static final String PHYSICAL_PATH = "physicalPath";
	public static final String DIRECTORY_TYPE = "directoryType";
	public static final String DESCRIPTION = "description";

	public ServerDirectory(String json) {
		super(json);
	}

	/**
	 * The type goes through setDirectoryType so that it is stored as the enum name, the form
	 * getDirectoryType reads back.
	 */
	public ServerDirectory(String name, String physicalPath, ServerDirectoryType type) {
		super();
		putOpt(NAME, name);
		putOpt(PHYSICAL_PATH, physicalPath);
		setDirectoryType(type);
	}

	public static ServerDirectory fromJSONString(String json) {
		return new ServerDirectory(json);
	}

	public String getName() {
		return optString(NAME, null);
	}

	public String getDirectoryPath() {
		return optString(PHYSICAL_PATH, null);
	}

	public void setDirectoryPath(String physicalPath) {
		put(PHYSICAL_PATH, physicalPath);
	}

	public ServerDirectoryType getDirectoryType() {
		String type = optString(DIRECTORY_TYPE, null);
		// A missing or empty type gives null; other text is upper-cased first, so 'index' reads as
		// INDEX, while an unknown name makes valueOf throw IllegalArgumentException.
		return type == null || type.isEmpty() ? null : ServerDirectoryType.valueOf(type.toUpperCase());
	}

	public void setDirectoryType(ServerDirectoryType type) {
		putOpt(DIRECTORY_TYPE, type == null ? null : type.name());
	}

	public String getDescription() {
		return optString(DESCRIPTION, null);
	}

	public void setDescription(String description) {
		// A null description is stored as an empty string.
		put(DESCRIPTION, description == null ? "" : description);
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
