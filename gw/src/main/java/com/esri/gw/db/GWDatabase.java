package com.esri.gw.db;

import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gateway's database of users, item provisions and signed organization
 * entitlements. This repository has no portal database, so they are kept in
 * memory: empty at start, filled by the put methods, gone at restart.
 */
public class GWDatabase {

	/**
	 * Copy-on-write, so a listing iterates a snapshot while users are added. Each add copies the
	 * list.
	 */
	private final List<GWUser> users = new CopyOnWriteArrayList<GWUser>();
	/**
	 * Both maps are keyed by "itemId/accountId", so a put for the same pair replaces the earlier
	 * entry.
	 */
	private final Map<String, GWItemProvision> provisions = new ConcurrentHashMap<String, GWItemProvision>();
	private final Map<String, GWItemOrgEntitlementSignature> signatures = new ConcurrentHashMap<String, GWItemOrgEntitlementSignature>();

	public void putUser(final GWUser user) {
		users.add(user);
	}

	/**
	 * A page (<code>start</code>, at most <code>num</code>) of the users that
	 * match every filter given (null or empty: no filter; <code>query</code>
	 * matches part of the user name, full name or e-mail; <code>createdFrom</code>
	 * and <code>createdTo</code> bound the creation time), sorted by
	 * <code>sortField</code> (username, fullName, email or created; default username).
	 */
	public List<GWUser> getAccountUsers(final String accountId, final int start, final int num, final String sortField,
			final boolean sortAscending, final String username, final String fullName, final String email,
			final String query, final GWUserRole role, final GWUserLevel level, final Long createdFrom,
			final Long createdTo) {
		final List<GWUser> matches = new ArrayList<GWUser>();
		for (GWUser user : users) {
			// Account, user name, full name and e-mail must match whole, ignoring case. Only the
			// query matches part of a value.
			if (matches(accountId, user.getAccountId()) && matches(username, user.getUsername())
					&& matches(fullName, user.getFullName()) && matches(email, user.getEmail())
					&& (isEmpty(query) || contains(user, query.toLowerCase()))
					&& (role == null || role == user.getRole()) && (level == null || level == user.getLevel())
					&& (createdFrom == null || user.getCreated() >= createdFrom)
					&& (createdTo == null || user.getCreated() <= createdTo)) {
				matches.add(user);
			}
		}
		Comparator<GWUser> order = comparator(sortField);
		Collections.sort(matches, sortAscending ? order : Collections.reverseOrder(order));
		// Clamps start into range: a negative start becomes 0, and a start past the end gives an
		// empty page.
		final int from = Math.min(Math.max(start, 0), matches.size());
		// Adds in long so a large num cannot overflow: from 3, num Integer.MAX_VALUE and 10
		// matches give to = 10. A negative num gives an empty page.
		final int to = (int) Math.min((long) from + Math.max(num, 0), matches.size());
		// Copies the page, so the result is a list of its own rather than a view of matches.
		return new ArrayList<GWUser>(matches.subList(from, to));
	}

	public void putItemProvision(final GWItemProvision provision) {
		provisions.put(key(provision.getProvisionedItemId(), provision.getPurchaserAccountId()), provision);
	}

	/** The item's provision to the purchaser account, or null. */
	public GWItemProvision getItemProvision(final String itemId, final String purchaserAccountId) {
		return provisions.get(key(itemId, purchaserAccountId));
	}

	public void putItemOrgEntitlementsSignature(final GWItemOrgEntitlementSignature signature) {
		signatures.put(key(signature.getItemId(), signature.getPurchaserAccountId()), signature);
	}

	/** The signed entitlements of the purchaser account for the item, or null. */
	public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(final String itemId,
			final String purchaserAccountId) {
		return signatures.get(key(itemId, purchaserAccountId));
	}

	private static String key(final String itemId, final String accountId) {
		// For example, item "abc" and account "org1" give "abc/org1", and a null id gives the text
		// "null".
		return itemId + "/" + accountId;
	}

	private static boolean isEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	private static boolean matches(final String filter, final String value) {
		return isEmpty(filter) || filter.equalsIgnoreCase(value);
	}

	private static boolean contains(final GWUser user, final String query) {
		for (String value : new String[] { user.getUsername(), user.getFullName(), user.getEmail() }) {
			if (value != null && value.toLowerCase().contains(query)) {
				return true;
			}
		}
		return false;
	}

	private static Comparator<GWUser> comparator(final String sortField) {
		return new Comparator<GWUser>() {
			@Override
			public int compare(final GWUser a, final GWUser b) {
				// "created" compares creation times. Any other or unknown field compares names as
				// text, ignoring case, with user name as the default.
				if ("created".equalsIgnoreCase(sortField)) {
					return Long.compare(a.getCreated(), b.getCreated());
				}
				// String.valueOf makes a null name sort as the text "null" instead of throwing.
				return String.valueOf(field(a)).compareToIgnoreCase(String.valueOf(field(b)));
			}

			private String field(final GWUser user) {
				if ("fullName".equalsIgnoreCase(sortField)) {
					return user.getFullName();
				}
				if ("email".equalsIgnoreCase(sortField)) {
					return user.getEmail();
				}
				return user.getUsername();
			}
		};
	}
}
