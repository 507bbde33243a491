/*
 * Queues tasks and hands them one by one to the wrapped executor. Each queued wrapper schedules
 * the next task when its own ends, even by an exception, and execute starts the chain only when no
 * task is active.
 */
package com.privivio.brickspidersolitaire.utils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order given, on another executor.
 */
public class SerialExecutor implements Executor {
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private final Executor executor;
	private Runnable active;

	public SerialExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public synchronized void execute(final Runnable r) {
		tasks.offer(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					scheduleNext();
				}
			}
		});
		if (active == null) {
			scheduleNext();
		}
	}

	private synchronized void scheduleNext() {
		// Sets active to null once the queue is empty, which lets the next execute restart the
		// chain.
		if ((active = tasks.poll()) != null) {
			executor.execute(active);
		}
	}
}
