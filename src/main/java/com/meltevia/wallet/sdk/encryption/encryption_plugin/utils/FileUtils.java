/*
 * Copies one bundled asset into the app's files directory and stores the copy's absolute path in a
 * static field on EncryptionPlugin, which other code reads.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.utils;

import android.content.Context;

import com.meltevia.wallet.sdk.encryption.encryption_plugin.Constants;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.EncryptionPlugin;
import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 将 asset 图片复制到应用文件目录（只复制一次），并记录其路径
     */
    public static void initEncryptionImageKeyFile(Context context) {
        try {
            File file = new File(context.getFilesDir(), Constants.Crypto.IMAGE_NAME_FINGERPRINT);
            // Existence alone decides. A file already present is kept whatever its contents or
            // length.
            if (!file.exists()) {
                try (InputStream in = context.getAssets().open(Constants.Crypto.IMAGE_NAME);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at the end of the stream, and only the len bytes just read
                    // are written, so a short last chunk adds no padding.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            // Runs whether or not a copy was made, so the path is set on every call that gets this
            // far. After any exception it keeps its earlier value.
            EncryptionPlugin.encryptionImagePath = file.getAbsolutePath();
        } catch (Exception e) {
            XLog.e(e);
        }
    }
}
