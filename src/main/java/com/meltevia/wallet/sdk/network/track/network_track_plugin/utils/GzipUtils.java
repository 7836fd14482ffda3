/*
 * Converts strings to and from gzip-compressed, Base64-encoded UTF-8 text, and compress and
 * decompress are inverses. Both map null or empty input to an empty string and return null on
 * failure; only compress reports its failure as a tracking event.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.util.Base64;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compress(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        OutputStreamWriter writer = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(new GZIPOutputStream(bos), "UTF-8");

            // Writes in 4096-character slices: a 10000-character string goes out as 4096, 4096 and
            // 1808 characters, with Math.min clipping the last slice.
            int chunkSize = 4096;
            int strLength = str.length();
            int offset = 0;

            while (offset < strLength) {
                int end = Math.min(strLength, offset + chunkSize);
                writer.write(str, offset, end - offset);
                offset += chunkSize;
            }

            // Closing before reading the buffer is required, because it flushes the encoder and
            // writes the gzip trailer; without it the bytes would be incomplete.
            writer.close();
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("content", e.toString());
            NetworkTrackManager.getInstance().reportEvent("b13566", "bk_app_packet_compress_error_sys", map);
        } finally {
            // Runs on both paths; after the earlier close this one has no further effect, and
            // closing errors are ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    public static String decompress(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        InputStreamReader reader = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            // Invalid Base64, a missing gzip header or corrupt data all throw here and become
            // null.
            byte[] compressed = Base64.decode(str, Base64.NO_WRAP);
            byteArrayInputStream = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            reader = new InputStreamReader(gzipInputStream, "UTF-8");

            StringBuilder outStr = new StringBuilder();
            char[] data = new char[4096];
            int len;
            // Reads decoded characters 4096 at a time until the end of the stream, appending each
            // batch.
            while ((len = reader.read(data)) != -1) {
                outStr.append(data, 0, len);
            }
            reader.close();
            return outStr.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }

            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
