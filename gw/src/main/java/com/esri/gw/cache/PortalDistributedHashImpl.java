package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * {@link MemoryCache} implementation for portal mode Connect to 
 * {@link DistributedMap} which is basically a Distributed Hash Map of Java 
 * Hazelcast Library
 */
public class PortalDistributedHashImpl implements MemoryCache {

	/**
	 * Stays null unless the site, its config store and its site config all exist at construction.
	 * Every method then falls back without touching any cache.
	 */
	private DistributedMap<String,Object> distributedMap = null;

	private static final String[] strings;
	static
	{
		String[] s = new String[2];
		String s2 = "";
		int i = -1;
		s[0] = "";
		decoding:
		for (;;)
		{
			char[] arrayOfChar = s2.toCharArray();
			for (int j = 0; j < arrayOfChar.length; j++) {
				int k;
				switch (j % 5) {
				case 0:
					k = 7;
					break;
				case 1:
					k = 46;
					break;
				case 2:
					k = 69;
					break;
				case 3:
					k = 68;
					break;
				default:
					k = 57;
					break;
				}
				arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
			}
			s2 = new String(arrayOfChar).intern();
			switch (i)
			{
			case 0: 
				s[1] = s2;
				break decoding;
			}
			s[0] = s2;
			i = 0;
			s2 = "";
		}
		strings = s;
	}

	
	/**
	 * Initializes dependencies to members Executes only when site is 
	 * initialized
	 */
	public PortalDistributedHashImpl(final String mapName) {

		// This check runs once per instance, so a site initialized later does not make this
		// instance join the cluster.
		if (SiteManager.getInstance().isSiteInitialized()) {
			ConfigStore store = ConfigStoreFactory.getConfigStore();
			if (store != null) {
				final SiteConfig sitekeyConfig = store.getSiteConfig();
				if(sitekeyConfig != null) {
					Properties props = new  Properties();
					// The site's key and password become the Hazelcast group's name and password,
					// so the group is per site.
					props.setProperty("group.name", sitekeyConfig.getSiteKey());
					props.setProperty("group.password", sitekeyConfig.getSitePassword());
					ArrayList<PortalMachine> lst = store.getAllPortalMachines(); 
					ArrayList<String> hosts = new ArrayList<String>();
					// Every portal machine in the store becomes a member address of the map.
					for(PortalMachine machine : lst) {
						hosts.add(machine.getMachineName());
					}
					distributedMap = new  DistributedMap<String, Object>(mapName, hosts, props);
				}
			}
		}
	}



	/**
	 * Sets value into the Cache Map distributedMap
	 * @param key
	 * @param expiry
	 * @param value
	 */
	@Override
	public void set(final String key, final int expiry, final Object value) {
		if(null != distributedMap) {
			distributedMap.put(key, value, expiry);
		}
	}

	
	
	/**
	 * Sets value into the Cache Map distributedMap with out or without Expiry
	 * parameter. Invoked for setting values into cache other than Token without
	 * Expiry Parameter.
	 * @param key
	 * @param value
	 */
	@Override
	public void set(final String key, final Object value) {
		if(null != distributedMap) {
			distributedMap.put(key, value);
		}
	}

	
	
	/**
	 * Gets the value from the cache for the "key" provided
	 * @param key
	 * @return
	 */
	@Override
	public Object get(final String key) {
		Object obj = null;
		if(null != distributedMap) {
			// An absent key answers null, as does a missing map.
			if(distributedMap.containsKey(key)) {
				obj = distributedMap.get(key);
			}
		}
		return obj;
	}

	
	
	/**
	 * Deletes the value from the cache for the "key" provided
	 * @param key
	 */
	@Override
	public void delete(final String key) {
		if(null != distributedMap) {
			distributedMap.remove(key);
		}
	}

	
	
	/**
	 * Increment  the cache entries
	 * @param ikey
	 * @param value
	 * @param defaultValue
	 * @param expiry
	 * @return
	 */
	@Override
	public long incr(final String ikey, final int value, final long defaultValue, final int expiry) {
		if(null != distributedMap) {
			return distributedMap.incr(ikey, value, defaultValue, expiry);
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.gw.cache.MemoryCache#getBulk(java.util.Collection)
	 */
	@Override
	public Map<String, Object> getBulk(final Collection<String> keyCollection) {

		return null;
	}
	
	
	/**
	 * Clears  the cache entries
	 */
	@Override
	public void clear() {
		if(null != distributedMap) {
			distributedMap.clear();
		}
	}
	
	
	
}
