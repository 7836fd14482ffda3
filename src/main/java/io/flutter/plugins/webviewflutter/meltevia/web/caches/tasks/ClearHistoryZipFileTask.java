/*
 * Deletes every .zip in the cache's zip directory except <version>.zip, so only the current
 * version's archive stays on disk. FullDownloadTask renames its download to that name before it
 * starts the history cleanup.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks;

import android.content.Context;

import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.FileUtils;

import java.io.File;

/**
 * 删除其他版本的 zip 文件
 */
public class ClearHistoryZipFileTask implements Runnable {
    private final Context mContext;
    private final String version;

    public ClearHistoryZipFileTask(Context context, String version) {
        this.mContext = context;
        this.version = version;
    }

    @Override
    public void run() {
        File[] files = new File(FileUtils.getZipPath(mContext)).listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then there is
        // nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // With version "1.2", "1.1.zip" is deleted, while "1.2.zip" and the "download.tmp"
            // temp file are kept.
            if (file.getName().endsWith(".zip") && !file.getName().equals(version + ".zip")) {
                file.delete();
            }
        }
    }
}
