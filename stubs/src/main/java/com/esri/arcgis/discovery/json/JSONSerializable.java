// Stand-in for the maker's discovery JSON library: the interface of objects that render themselves as JSON.
package com.esri.arcgis.discovery.json;

/** An object that can describe itself as a JSON object. */
public interface JSONSerializable {

    JSONObject toJSON();
}
