/*
 * Tests the Hazelcast-backed cache map as shared by two portal machines: this JVM, and a child JVM
 * started with the same class path and portal home that runs main. The first test covers set, get,
 * incr, delete, entries and counters seen across processes, per-entry expiry, concurrent
 * increments of a new key, and clear. The second test removes the site config and checks that the
 * cache then stores nothing.
 */
package com.esri.gw.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The gateway's distributed cache over Hazelcast, shared by the site's portal machines (a second JVM on the same
 * portal home joins as the other machine).
 */
class PortalDistributedHashImplTest {

	static {
		// Set in a static block so it is in place before any Hazelcast instance starts in this
		// class.
		System.setProperty("hazelcast.phone.home.enabled", "false");
	}

	@AfterAll
	static void shutdown() {
		HazelCastUtil.getInstance().shutdownAll();
	}

	@Test
	void cacheIsSharedByTheSitesMachines() throws Exception {
		PortalDistributedHashImpl cache = new PortalDistributedHashImpl("gw-g4");
		cache.set("token", 60, "t1");
		cache.set("user", "u1");
		assertEquals("t1", cache.get("token"));
		// For an absent key, incr answers its third argument, 5, without adding the delta. The
		// next call adds 3, giving 8.
		assertEquals(5, cache.incr("hits", 5, 5, 0));
		assertEquals(8, cache.incr("hits", 3, 0, 0));
		cache.delete("token");
		assertNull(cache.get("token"));

		// Runs this class's main in a second JVM so it joins the cluster as another member; its
		// standard error shows in the test output.
		Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dportal.home=" + System.getProperty("portal.home"),
				"-Dhazelcast.phone.home.enabled=false", PortalDistributedHashImplTest.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8))) {
			// Only lines starting with seen: are kept, so other output from the child cannot
			// disturb the comparison.
			for (String line; (line = reader.readLine()) != null;)
				if (line.startsWith("seen:"))
					out.append(line);
		}
		assertTrue(other.waitFor(120, TimeUnit.SECONDS));
		assertEquals("seen:u1", out.toString());
		assertEquals("from-other", cache.get("other"));
		// 8 from here plus the child's 1 makes 9, and this call makes 10, so the counter is
		// shared.
		assertEquals(10, cache.incr("hits", 1, 0, 0));

		// an entry's own expiry holds; increments of an absent key from several threads all count
		cache.set("short", 1, "s");
		// Sleeps 2.5 s, past the one-second expiry given to the entry above.
		Thread.sleep(2500);
		assertNull(cache.get("short"));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (int round = 0; round < 20; round++) {
				String key = "race" + round;
				// The latch releases all four threads at once, so they race to increment a key
				// none has created.
				CountDownLatch start = new CountDownLatch(1);
				List<Future<Long>> increments = new ArrayList<Future<Long>>();
				for (int t = 0; t < 4; t++)
					increments.add(pool.submit(() -> {
						start.await();
						return cache.incr(key, 1, 1, 0);
					}));
				start.countDown();
				for (Future<Long> increment : increments)
					increment.get();
				// One thread creates the key with the initial value 1 and three add 1 each, giving
				// 4, read back as text.
				assertEquals("4", cache.get(key));
			}
		} finally {
			pool.shutdownNow();
		}

		cache.clear();
		assertNull(cache.get("user"));
		assertNull(cache.get("other"));
	}

	/** The other portal machine: reads this machine's entry, adds its own, then leaves the cluster. */
	public static void main(String[] args) {
		PortalDistributedHashImpl cache = new PortalDistributedHashImpl("gw-g4");
		System.out.println("seen:" + cache.get("user"));
		cache.set("other", "from-other");
		cache.incr("hits", 1, 0, 0);
		// Leaves the cluster before exiting with status 0.
		HazelCastUtil.getInstance().shutdownAll();
		System.exit(0);
	}

	@Test
	void withoutSiteConfigNothingIsCached() {
		FileConfigStore store = SiteManager.getInstance().getFileConfigStore();
		String siteConfig = store.read("site-config");
		// The site config is removed only for this test and written back in finally.
		store.delete("site-config");
		try {
			PortalDistributedHashImpl cache = new PortalDistributedHashImpl("gw-g4-none");
			cache.set("k", "v");
			assertNull(cache.get("k"));
			// Without site config incr keeps no state: the second call answers 4 again, not 8.
			assertEquals(4, cache.incr("n", 4, 0, 0));
			assertEquals(4, cache.incr("n", 4, 0, 0));
		} finally {
			store.write("site-config", siteConfig);
		}
	}
}
