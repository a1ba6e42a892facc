package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Connects the portal's configuration store once: reads the connection file (ConfigStoreConnection.FILENAME) from
 * the portal's config folder, copying the default that ships with the web app there when it is missing, and
 * instantiates the store class that the connection names.
 */
public class ConfigStoreFactory {
	private static ConfigStore configStore = null;
	private static ConfigStoreConnection connection = null;

	public static synchronized ConfigStore getConfigStore() {
		// Connects once; later calls answer the same store until reset.
		if (configStore == null)
			configStore = connect(getConfigStoreConnection());
		return configStore;
	}

	/** A new store of the class that the connection names, connected with it. */
	public static ConfigStore connect(ConfigStoreConnection info) {
		try {
			// The named class needs a public no-argument constructor; reflective failures surface
			// as PortalException.
			ConfigStore store = (ConfigStore) Class.forName(info.getString(ConfigStoreConnection.CLASS)).newInstance();
			store.connect(info);
			return store;
		} catch (ReflectiveOperationException e) {
			throw new PortalException(e);
		}
	}

	/** A copy of the connection the configuration store uses. */
	public static synchronized ConfigStoreConnection getConfigStoreConnection() {
		if (connection == null) {
			File file = new File(PathFinder.getConfigDir(), ConfigStoreConnection.FILENAME);
			try {
				// The shipped default is copied only when the file is missing; an existing file is
				// never overwritten.
				if (!file.isFile()) {
					file.getParentFile().mkdirs();
					InputStream in = ConfigStoreFactory.class.getResourceAsStream("/" + ConfigStoreConnection.FILENAME);
					try {
						Files.copy(in, file.toPath());
					} finally {
						in.close();
					}
				}
				connection = new ConfigStoreConnection(FileUtil.readFileAsString(file.getPath()));
			} catch (IOException e) {
				throw new PortalException(e);
			}
		}
		// A copy, so callers cannot change the cached connection.
		return connection.copy();
	}

	/** Disconnects the store and forgets the connection: the next call reads the connection file again. */
	public static synchronized void reset() {
		if (configStore != null)
			configStore.disconnect();
		configStore = null;
		connection = null;
	}
}
