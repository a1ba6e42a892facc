package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one Hazelcast member per cluster configuration (its group and its
 * members) and hands it out again for the same configuration; the maps that a
 * later configuration adds are configured on the running member.
 */
public class HazelCastUtil {

	/**
	 * One registry per class loader, so every caller shares the members it starts and shutdownAll
	 * reaches all of them.
	 */
	private static final HazelCastUtil INSTANCE = new HazelCastUtil();

	private final Map<String, HazelcastInstance> instances = new HashMap<String, HazelcastInstance>();

	public static HazelCastUtil getInstance() {
		return INSTANCE;
	}

	public synchronized HazelcastInstance getHazelcastInstance(final Config config) {
		// Sorting the members makes the key ignore their listed order: group "g" with members b
		// and a gives "g|[a, b]".
		final String key = clusterKey(config);
		HazelcastInstance hazelcast = instances.get(key);
		// A member that has been shut down is replaced by a new one under the same key.
		if (hazelcast != null && hazelcast.getLifecycleService().isRunning()) {
			for (MapConfig mapConfig : config.getMapConfigs().values()) {
				try {
					// Each map is added on its own, so one that is already configured does not
					// keep the others from being added.
					hazelcast.getConfig().addMapConfig(mapConfig);
				} catch (RuntimeException e) {
					// a map of that name is configured already
				}
			}
			return hazelcast;
		}
		hazelcast = Hazelcast.newHazelcastInstance(config);
		instances.put(key, hazelcast);
		return hazelcast;
	}

	/** Shuts down every member this class started. */
	public synchronized void shutdownAll() {
		for (HazelcastInstance hazelcast : instances.values()) {
			hazelcast.shutdown();
		}
		instances.clear();
	}

	private static String clusterKey(final Config config) {
		final List<String> members = new ArrayList<String>(
				config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers());
		Collections.sort(members);
		return config.getGroupConfig().getName() + "|" + members;
	}
}
