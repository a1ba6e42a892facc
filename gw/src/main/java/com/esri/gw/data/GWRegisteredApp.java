package com.esri.gw.data;

/**
 * An app registered with the portal (its app id) and the item it is registered for.
 */
public class GWRegisteredApp {

	private final String appId;
	private final String itemId;

	/**
	 * GWContent.getRegisteredApp builds one only for an app whose OAuth app names the item.
	 */
	public GWRegisteredApp(final String appId, final String itemId) {
		this.appId = appId;
		this.itemId = itemId;
	}

	public String getAppId() {
		return appId;
	}

	public String getItemId() {
		return itemId;
	}
}
