/*
 * Wraps a scheduled thread pool whose threads are all daemons, so pending periodic tasks never
 * keep the JVM alive. Callers hand it a task to repeat at a fixed rate and get back the future
 * that can cancel it.
 */
package com.esri.gw.security;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the gateway's background tasks on a pool of daemon threads.
 */
public class AsyncExecutor {

	/**
	 * Static, so it is shared by every instance and thread names stay distinct across pools, e.g.
	 * gw-async-1, gw-async-2.
	 */
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

	private final ScheduledExecutorService executor;

	public AsyncExecutor(final int threads) {
		executor = Executors.newScheduledThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable task) {
				final Thread thread = new Thread(task, "gw-async-" + THREAD_COUNT.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, final long initialDelay, final long period,
			final TimeUnit unit) {
		return executor.scheduleAtFixedRate(task, initialDelay, period, unit);
	}
}
