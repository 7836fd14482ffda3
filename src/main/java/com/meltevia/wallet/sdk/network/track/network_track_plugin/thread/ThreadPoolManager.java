/*
 * Routes tasks either to the shared parallel pool or to the single-thread serial pool; either pool
 * can silently drop a task when it is full.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.thread;

public class ThreadPoolManager {
    public static void executeTask(Runnable runnable) {
        ThreadPool.getThreadPoolExecutor().execute(runnable);
    }

    public static void executeSerialTask(Runnable runnable) {
        SerialThreadPool.getThreadPoolExecutor().execute(runnable);
    }
}
