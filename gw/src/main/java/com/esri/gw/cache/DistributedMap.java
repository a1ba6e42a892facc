/*
 * Wraps a Hazelcast map, shared by the hosts given to the constructor, behind java.util.Map, and
 * adds a put with per-entry expiry plus a locked counter increment. The constructor configures the
 * cluster only when the map name, properties and host list are all non-empty. Otherwise delegate
 * stays null and most methods return null, false or zero, or do nothing. Members join over TCP/IP
 * using only the listed hosts, with the group name and password taken from group.name and
 * group.password. Counters are stored as decimal strings and updated under a per-key lock.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributedMap<K, V> implements Map<K, V> {

	/**
	 * Null until initMap succeeds. The methods below test it to tell whether a cluster map exists.
	 */
	private Map<K, V> delegate = null;
	private HazelcastInstance hazelcast = null;
	private String mapName = null;
	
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
					k = 63;
					break;
				case 1:
					k = 66;
					break;
				case 2:
					k = 68;
					break;
				case 3:
					k = 10;
					break;
				default:
					k = 19;
					break;
				}
				arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
			}
			s2 = new String(arrayOfChar).intern();
			// This switch has only case 0. While i is -1, control falls through to store s2 in
			// s[0] and move to state 0, and the second pass stores s[1] and exits.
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
	 * DistributedMap Constructor
	 * @param mapName
	 * @param lstHosts
	 * @param props
	 */
	public DistributedMap(final String mapName, final ArrayList<String> lstHosts, final Properties props) {
		initMap(mapName, lstHosts, props);		
	}

	
	
	/**
	 * Sets Final Parameters for Hazelcast Configurations  
	 */
	private void initMap(final String mapName, final ArrayList<String> lstHosts, final Properties props) {

				if(	null != mapName && ! mapName.isEmpty() &&
						null != props &&
							! props.isEmpty() &&
								null !=	lstHosts &&
								 	0 !=lstHosts.size()) {

					final String group = props.getProperty("group.name");
					final String password= props.getProperty("group.password");

					Config config = new Config();

					GroupConfig groupCfg = config.getGroupConfig();
					groupCfg.setName(group);
					groupCfg.setPassword(password);

					NetworkConfig netCfg = config.getNetworkConfig();
					JoinConfig join = netCfg.getJoin();
					// With multicast discovery off, the node looks for peers only among the hosts
					// added to the TCP/IP config.
					join.getMulticastConfig().setEnabled(false);
					TcpIpConfig tcpIp = join.getTcpIpConfig();
					for(String host : lstHosts){
						tcpIp.addMember(host);
					}

					tcpIp.setEnabled(true);
					// 1800 seconds is a 30-minute TCP connection timeout.
					tcpIp.setConnectionTimeoutSeconds(1800);

					Map<String,MapConfig> maps = config.getMapConfigs();
					MapConfig cfg = new MapConfig();
					cfg.setName(mapName);
					// Entries written without their own expiry live 600 seconds (10 minutes). The
					// three-argument put sets a per-entry time instead.
					cfg.setTimeToLiveSeconds(600);
					maps.put(mapName, cfg);

					hazelcast = HazelCastUtil.getInstance().getHazelcastInstance(config);
					// mapName is kept so that incr can fetch the same map again, typed with String
					// values.
					this.mapName = mapName;
					delegate = hazelcast.getMap(mapName);
				}
			
	}

	

	/* (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		if(null == delegate) {
			return;
		}
		delegate.clear();
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(final Object key) {
		if(key == null || null == delegate || delegate.isEmpty())
			return false;
		// A null key, a missing map or an empty map answers false without querying the cluster.
		return delegate.containsKey(key);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(final Object value) {
		if(null == value || null == delegate || delegate.isEmpty())
			return false;
		return delegate.containsValue(value);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		if(null == delegate) {
			return null;
		}
		return delegate.entrySet();
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public V get(final Object key) {
		if(null == key || null == delegate)
			return null;
		return delegate.get(key);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		if(null == delegate) {
			return false;
		}
		return delegate.isEmpty();
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<K> keySet() {
		if(null == delegate) {
			return null;
		}
		return delegate.keySet();
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(final K key, final V value) {
		// A null key or value is dropped and null is returned, so a null result alone does not
		// mean there was no previous value.
		if(null == key || null == value || null == delegate) {
			return null;
		}
		return delegate.put(key, value);
	}

	
	
	/**
	 * Puts the value, which expires after the given number of seconds
	 */
	public V put(final K key, final V value, final int expiry) {
		if(null == key || null == value || null == delegate) {
			return null;
		}
		// The cast holds because delegate is only ever assigned from hazelcast.getMap. The expiry
		// is in seconds and applies to this entry alone.
		return ((IMap<K, V>) delegate).put(key, value, expiry, TimeUnit.SECONDS);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends K, ? extends V> map) {
		delegate.putAll(map);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public V remove(final Object key) {
		if(null == delegate) {
			return null;
		}
		return delegate.remove(key);
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		if(null == delegate) {
			return 0;
		}
		return delegate.size();
	}

	
	 
	/* (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<V> values() {
		return delegate.values();
	}
	
	
	
	/**
	 * Increment  the cache entries
	 * @param k
	 * @param val
	 * @param defaultVal
	 * @param expiry
	 * @return
	 */
	public long incr(final K k, final long val, final long defaultVal, final int expiry) {
		if(null == delegate) {
			// Without a cluster map, the increment is echoed back unchanged.
			return val; 
		}
		IMap<K, String> iMap = hazelcast.getMap(mapName);
		long result = val;	
		// The per-key lock makes the read and the write one step across the cluster, so concurrent
		// increments on the same key are not lost. The finally block always releases it.
		iMap.lock(k);
		try {
			String retValue = iMap.get(k);
			// The first call stores defaultVal and returns it without adding val. For example,
			// defaultVal 1 and val 1 store "1" and return 1; the next call reads "1" and stores
			// and returns 2.
			if (null == retValue) { // initialize
				iMap.put(k, String.valueOf(defaultVal), expiry, TimeUnit.SECONDS);
				return defaultVal;
			}
			result = Long.valueOf(retValue) + val;
			// Each write resets the entry's expiry to the given number of seconds.
			iMap.put(k, String.valueOf(result), expiry, TimeUnit.SECONDS);

		} catch (Exception ex) {
			// keep the last computed value
		} finally {
			iMap.unlock(k);
		}
		return result;
	}

}
