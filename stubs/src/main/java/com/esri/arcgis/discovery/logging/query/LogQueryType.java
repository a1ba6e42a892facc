// Stand-in for the maker's discovery logging library: what kind of logs a query reads.
package com.esri.arcgis.discovery.logging.query;

/** The kind of logs a query reads; the portal's own logs are the only kind here. */
public enum LogQueryType {
    PORTAL
}
