/*
 * Provides one lazily created instance that posts work to the Android main thread through a
 * Handler bound to the main looper.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.os.Handler;
import android.os.Looper;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;

public class MainHandler {

    private static Handler mHandler = null;
    private static volatile MainHandler mainHandler;

    private MainHandler() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking on the volatile field creates the instance once, even when first
     * calls happen concurrently.
     */
    public static MainHandler getInstance() {
        if(mainHandler == null)
        {
            synchronized (MainHandler.class)
            {
                if(mainHandler == null)
                {
                    mainHandler = new MainHandler();
                }
            }
        }

        return mainHandler;
    }

    /**
     * Posts the message so NetworkTrackManager prints it on the main thread instead of the
     * caller's thread.
     */
    public void printLog(final String msg) {
        if (mainHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkTrackManager.getInstance().printLog(msg);
            }
        });
    }

    public void post(Runnable r) {
        if (mainHandler == null) {
            return;
        }

        if (r == null) {
            return;
        }

        mHandler.post(r);
    }
}
