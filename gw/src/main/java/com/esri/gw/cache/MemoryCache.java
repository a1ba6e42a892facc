/*
 * Declares a keyed object cache: plain and expiring puts, single and bulk lookups, deletion,
 * counter increments and clearing.
 */
package com.esri.gw.cache;

import java.util.Collection;
import java.util.Map;

/**
 * The gateway's memory cache of keyed values.
 */
public interface MemoryCache {

	void set(String key, int expiry, Object value);

	void set(String key, Object value);

	Object get(String key);

	void delete(String key);

	long incr(String key, int value, long defaultValue, int expiry);

	Map<String, Object> getBulk(Collection<String> keys);

	void clear();
}
