/*
 * Runs tasks one at a time on a single worker thread, with a one-slot queue for the next task. A
 * task submitted while the worker is busy and the slot is taken is dropped without error by the
 * discard policy.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SerialThreadPool {

    /**
     * Numbers threads upward from 1. The counter only moves past 1 if the single core thread dies,
     * for example after a task throws, and is replaced.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicLong mCount = new AtomicLong(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BuryTask #" + mCount.getAndIncrement());
        }
    };

    public static final ExecutorService THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1), sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    public static ExecutorService getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }
}
