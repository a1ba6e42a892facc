package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;

/**
 * A manager of one kind of portal resource, kept in the config store it is initialized with.
 */
public interface ResourceManager {
    /**
     * The manager keeps its resources in the given store.
     */
    void initialize(ConfigStore configStore);
}
