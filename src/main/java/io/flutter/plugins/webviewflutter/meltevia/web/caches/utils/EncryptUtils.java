/*
 * Computes a file's CRC32 checksum by streaming it in 8 KiB chunks. It returns -1 when the file
 * cannot be read.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

public class EncryptUtils {

    /**
     * 计算文件的 CRC32，读取失败返回 -1
     *
     * @param file 文件
     * @param url  请求地址，仅用于日志
     */
    public static long calculateCRC32(File file, String url) {
        CRC32 crc32 = new CRC32();
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream. Only the len bytes actually read are added, so a
            // short last chunk adds no stale buffer bytes.
            while ((len = is.read(buffer)) != -1) {
                crc32.update(buffer, 0, len);
            }
        } catch (Exception e) {
            LogUtils.d("calculateCRC32 failed, url=" + url);
            LogUtils.e(e);
            return -1;
        }
        return crc32.getValue();
    }
}
