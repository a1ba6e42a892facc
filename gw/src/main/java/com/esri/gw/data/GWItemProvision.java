package com.esri.gw.data;

/**
 * The provision of an item to an account (the account that purchased it), with
 * the organization's entitlements once they are provisioned.
 */
public class GWItemProvision {

	/**
	 * Not part of the database key; only the provisioned item id and the purchaser account id are.
	 */
	private String accountId;
	private String purchaserAccountId;
	/**
	 * Together with purchaserAccountId this keys the provision in GWDatabase, so both must be set
	 * before it is stored.
	 */
	private String provisionedItemId;
	private GWItemOrgEntitlements orgEntitlements;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public String getPurchaserAccountId() {
		return purchaserAccountId;
	}

	public void setPurchaserAccountId(final String purchaserAccountId) {
		this.purchaserAccountId = purchaserAccountId;
	}

	public String getProvisionedItemId() {
		return provisionedItemId;
	}

	public void setProvisionedItemId(final String provisionedItemId) {
		this.provisionedItemId = provisionedItemId;
	}

	public GWItemOrgEntitlements getOrgEntitlements() {
		return orgEntitlements;
	}

	public void setOrgEntitlements(final GWItemOrgEntitlements orgEntitlements) {
		this.orgEntitlements = orgEntitlements;
	}
}
