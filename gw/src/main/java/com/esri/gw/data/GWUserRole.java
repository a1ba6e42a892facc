package com.esri.gw.data;

/**
 * The role of a portal user in its organization.
 */
public enum GWUserRole {
	/**
	 * GWDatabase compares roles by identity; a null role filter there matches any role.
	 */
	account_admin, account_publisher, account_user
}
