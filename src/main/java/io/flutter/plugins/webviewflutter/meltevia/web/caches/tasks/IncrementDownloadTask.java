/*
 * Refreshes the offline package by running a full download on the calling thread, using the config
 * WebCacheManager holds.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks;

import android.content.Context;

import io.flutter.plugins.webviewflutter.meltevia.web.caches.WebCacheManager;

/**
 * 离线包刷新：按当前配置重新下载
 */
public class IncrementDownloadTask implements Runnable {
    private final Context mContext;

    public IncrementDownloadTask(Context context, String isMainFrameUA) {
        this.mContext = context;
    }

    @Override
    public void run() {
        // The config is read when run starts, not when the task is built.
        new FullDownloadTask(mContext, WebCacheManager.getInstance().getOfflineConfigModel()).run();
    }
}
