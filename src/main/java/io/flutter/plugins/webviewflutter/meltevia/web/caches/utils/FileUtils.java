/*
 * Builds the paths of the two offline cache directories under the app's internal files directory:
 * web_caches/product for unpacked content and web_caches/zip for archives. Neither method creates
 * the directory.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    private static final String ROOT = "web_caches";

    /**
     * 离线包解压目录
     */
    public static String getProductPath(Context context) {
        return new File(new File(context.getFilesDir(), ROOT), "product").getAbsolutePath();
    }

    /**
     * 离线包 zip 存放目录
     */
    public static String getZipPath(Context context) {
        return new File(new File(context.getFilesDir(), ROOT), "zip").getAbsolutePath();
    }
}
