package com.plugin.jdblePlugin.bluetooth;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool shared by the connect, receive and send tasks and the uploads. Receive tasks block
 * for as long as a device is connected, so the pool grows with the tasks.
 */
public class ThreadManager {

	private static ThreadProxyPool mPool;

	public static synchronized ThreadProxyPool getThreadProxyPool() {
		if (mPool == null) {
			mPool = new ThreadProxyPool();
		}
		return mPool;
	}

	public static class ThreadProxyPool {

		private ThreadPoolExecutor mExecutor;

		public synchronized void execute(Runnable task) {
			if (mExecutor == null) {
				mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
						new SynchronousQueue<Runnable>());
			}
			mExecutor.execute(task);
		}

		/** Drops a task that has not started yet. */
		public synchronized void cancel(Runnable task) {
			if (mExecutor != null) {
				mExecutor.remove(task);
			}
		}

		/** Interrupts every running task; the next execute starts a new pool. */
		public synchronized void clearAllTask() {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
	}
}
