/*
 * Provides one shared executor for independent tasks, sized from the processor count in Constants.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.thread;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务线程池
 */
public class ThreadPool {

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ChannelTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Growth follows ThreadPoolExecutor order: core threads first (9 on an 8-core device), then up
     * to 200 queued tasks, then extra threads up to 14, each extra thread ending after 15 idle
     * seconds. Once all of these are full, the discard policy drops new tasks without error.
     */
    public static final Executor THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAXIMUM_POOL_SIZE, Constants.KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(Constants.QUEUE_CAPACITY), sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    public static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }
}
