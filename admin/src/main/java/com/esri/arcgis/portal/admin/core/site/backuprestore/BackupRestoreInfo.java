package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The state of the site's last backup or restore, as a JSON object.
 */
public class BackupRestoreInfo extends JSONObject {

	public BackupRestoreInfo(String json) {
		super(json);
	}
}
