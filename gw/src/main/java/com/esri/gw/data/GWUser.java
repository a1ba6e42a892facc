/*
 * Immutable snapshot of a portal user, which GWDatabase filters, sorts and pages. Its creation
 * time is taken from the clock when the object is built.
 */
package com.esri.gw.data;

/**
 * A portal user as the gateway sees it.
 */
public class GWUser {

	private final String username;
	private final String fullName;
	private final String email;
	private final String accountId;
	private final GWUserRole role;
	private final GWUserLevel level;
	/**
	 * Milliseconds since the epoch at construction. GWDatabase's createdFrom and createdTo filters
	 * and its "created" sort compare this value.
	 */
	private final long created;

	public GWUser(final String username, final String fullName, final String email, final String accountId,
			final GWUserRole role, final GWUserLevel level) {
		this.username = username;
		this.fullName = fullName;
		this.email = email;
		this.accountId = accountId;
		this.role = role;
		this.level = level;
		this.created = System.currentTimeMillis();
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public String getAccountId() {
		return accountId;
	}

	public GWUserRole getRole() {
		return role;
	}

	public GWUserLevel getLevel() {
		return level;
	}

	public long getCreated() {
		return created;
	}
}
