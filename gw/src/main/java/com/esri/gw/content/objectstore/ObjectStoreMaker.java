package com.esri.gw.content.objectstore;

/**
 * Makes an object store from its settings.
 */
public interface ObjectStoreMaker
{
  /**
   * Fails with ObjectStoreException when the settings lead to no usable store.
   */
  IObjectStore make() throws ObjectStoreException;
}
