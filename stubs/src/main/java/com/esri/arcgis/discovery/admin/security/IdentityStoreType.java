// Stand-in for the maker's discovery admin library: the kinds of identity store.
package com.esri.arcgis.discovery.admin.security;

/** The kinds of identity store: the portal's built-in one, LDAP or Windows domain. */
public enum IdentityStoreType {
    BUILTIN, LDAP, WINDOWS
}
