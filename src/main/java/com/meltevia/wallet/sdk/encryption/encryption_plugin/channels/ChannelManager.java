/*
 * Sends messages from native code to Flutter over the METHOD_NAME_NATIVE channel. init must run
 * first to create the channel and the main-looper Handler; until then every send is silently
 * dropped. Each send queues a task on an executor. The task skips blank messages, posts
 * invokeMethod to the main looper because method channel calls belong on the platform thread, and
 * then sleeps for TRACK_INTERVAL. On an executor that runs tasks one at a time, queued messages
 * therefore go out at least two seconds apart.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.channels;

import android.os.Handler;
import android.os.Looper;

import com.meltevia.wallet.sdk.encryption.encryption_plugin.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.SerialThreadPool;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

public class ChannelManager {

    private static MethodChannel channel;
    private static Handler mHandler;

    public static void init(BinaryMessenger binaryMessenger) {
        try {
            // Any exception is swallowed, leaving both fields at their previous values.
            channel = new MethodChannel(binaryMessenger, Constants.METHOD_NAME_NATIVE);
            mHandler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            //ignore
        }
    }

    public static void sendSecurityTrackReport(String message) {
        sendMessage(Constants.ChannelMethodName.trackReport, message, null);
    }

    public static void sendMessage(final String methodName, final String message, final MethodChannel.Result result) {
        ExecutorService pool = SerialThreadPool.getThreadPoolExecutor();
        sendMessage(pool, methodName, message, result);
    }

    /**
     * Returns without queuing if init has not run or the executor is null or shut down. result may
     * be null, as in sendSecurityTrackReport, when no reply is wanted.
     */
    public static void sendMessage(ExecutorService executorService, final String methodName, final String message, final MethodChannel.Result result) {
        if (channel == null)
            return;
        if (executorService == null || executorService.isShutdown())
            return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rechecked on the worker because the state may change between queuing and
                    // running.
                    if (StringUtils.isBlank(message))
                        return;
                    if (channel == null)
                        return;

                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                channel.invokeMethod(methodName, message, result);
                            }
                        });

                    }
                    // The sleep holds the worker after the post and does not wait for Flutter to
                    // reply.
                    Thread.sleep(Constants.TRACK_INTERVAL);
                } catch (Exception e) {
                    XLog.e(e);
                }
            }
        });
    }

}
