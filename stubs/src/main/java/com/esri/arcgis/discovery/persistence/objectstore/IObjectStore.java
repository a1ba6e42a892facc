// Stand-in for the maker's discovery persistence library: the object store type (no members are used).
package com.esri.arcgis.discovery.persistence.objectstore;

/** An object store for portal content; the file system content store has none. */
public interface IObjectStore {
}
