/*
 * Immutable record of one organization's signed entitlements for an item. GWDatabase files it
 * under its item id and purchaser account id, so a later record for the same pair replaces the
 * earlier one.
 */
package com.esri.gw.data;

/**
 * The signed entitlements of an organization (the purchaser account) for an item.
 */
public class GWItemOrgEntitlementSignature {

	private final String itemId;
	private final String purchaserAccountId;
	private final String entitlementString;
	private final String signature;

	/**
	 * No argument is checked: a null id becomes the text "null" in GWDatabase's key.
	 */
	public GWItemOrgEntitlementSignature(final String itemId, final String purchaserAccountId,
			final String entitlementString, final String signature) {
		this.itemId = itemId;
		this.purchaserAccountId = purchaserAccountId;
		this.entitlementString = entitlementString;
		this.signature = signature;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPurchaserAccountId() {
		return purchaserAccountId;
	}

	public String getEntitlementString() {
		return entitlementString;
	}

	public String getSignature() {
		return signature;
	}
}
