package com.esri.arcgis.portal.admin.core;

/**
 * A token for a server and the referer it was issued for; setters return this for chaining.
 */
public class AccessInfo {
    private String token;
    private String referer;

    public String getToken() {
        return token;
    }

    /**
     * Returns this so the referer and token can be set in one expression, as generateToken does.
     */
    public AccessInfo setToken(String token) {
        this.token = token;
        return this;
    }

    public String getReferer() {
        return referer;
    }

    public AccessInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }
}
