package com.esri.gw.content.objectstore;

/**
 * A store of objects (blobs) in folders.
 */
public interface IObjectStore
{
  /** Deletes every object under the folder (a path prefix; empty: the whole store). */
  void deleteFolder(String folder) throws ObjectStoreException;
}
