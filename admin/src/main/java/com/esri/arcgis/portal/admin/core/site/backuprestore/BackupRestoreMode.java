package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * Whether a backup or restore covers the whole site or only what changed.
 */
public enum BackupRestoreMode {
	FULL, INCREMENTAL
}
