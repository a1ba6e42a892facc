package com.esri.arcgis.portal.admin.core.client;

/**
 * The referer that the portal names when it asks a federated server for a token,
 * and then sends (as the Referer header) with that token.
 */
public class DefaultReferer {
    /**
     * generateToken asks for every token with this referer. getServerRestInfo sends it as the
     * Referer header without a token. Changing it changes the referer of every token requested
     * afterwards.
     */
    public static final String value = "portaladmin";
}
