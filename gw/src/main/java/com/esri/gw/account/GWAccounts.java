package com.esri.gw.account;

/**
 * The gateway's accounts, which answer with the portal's host name.
 */
public class GWAccounts {

	/**
	 * volatile, so a host name set on reinitialize is seen by request threads without locking.
	 */
	private volatile String portalHostname;

	public String getPortalHostname() {
		return portalHostname;
	}

	public void setPortalHostname(final String portalHostname) {
		this.portalHostname = portalHostname;
	}
}
