/*
 * Downloads the offline package zip from the configured URL, unpacks it into the product
 * directory, parses its manifest.json and hands the result to WebCacheManager. The cache is marked
 * ready only after both file maps are built, and a history cleanup then runs. A failed download,
 * unzip or manifest read reports an offline_download_failed event with the URL and a reason, and
 * returns before the manager is touched. The archive is kept as <version>.zip under the zip
 * directory.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;

import io.flutter.plugins.webviewflutter.meltevia.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.WebCacheManager;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.ManifestModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.OfflineConfigModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.FileUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.LogUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.StringUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.ZipUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 全量下载：下载离线包 zip，解压，读取清单，成功后置为可用
 */
public class FullDownloadTask implements Runnable {
    /**
     * A single client is shared by every task, so OkHttp's connection pool and threads are reused
     * across downloads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context mContext;
    private final OfflineConfigModel offlineConfigModel;

    public FullDownloadTask(Context context, OfflineConfigModel offlineConfigModel) {
        this.mContext = context;
        this.offlineConfigModel = offlineConfigModel;
    }

    @Override
    public void run() {
        // A null config is treated like a missing URL rather than throwing.
        String url = offlineConfigModel == null ? null : offlineConfigModel.getDownloadUrl();
        try {
            // url can be null here; reportFailed turns a blank URL into an empty string.
            if (mContext == null || StringUtils.isBlank(url)) {
                reportFailed(url, "no download url");
                return;
            }
            // 下载 zip
            File zipDir = new File(FileUtils.getZipPath(mContext));
            // If the directory cannot be created, opening the temp file throws, and the catch
            // below reports the exception.
            zipDir.mkdirs();
            // Each run writes to the same temp name and overwrites the file left by the previous
            // run. The file gets its version name only after a valid manifest has been read.
            File zipFile = new File(zipDir, "download.tmp");
            // execute blocks until the response arrives, so run has to be called on a background
            // thread. try-with-resources closes the response on every path, including the early
            // returns.
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                // A non-2xx status such as 404 is reported with the reason "http 404".
                if (!response.isSuccessful() || response.body() == null) {
                    reportFailed(url, "http " + response.code());
                    return;
                }
                try (BufferedSink sink = Okio.buffer(Okio.sink(zipFile))) {
                    // writeAll streams the body straight into the file without holding the whole
                    // zip in memory.
                    sink.writeAll(response.body().source());
                }
            }
            // 解压
            String productPath = FileUtils.getProductPath(mContext);
            // If unzip answers false, the failure is reported as "unzip failed" and the temp file
            // stays where it is.
            if (!ZipUtils.unzip(zipFile.getAbsolutePath(), productPath, true)) {
                reportFailed(url, "unzip failed");
                return;
            }
            // 读取清单
            File manifestFile = new File(productPath, "manifest.json");
            ManifestModel manifestModel = null;
            // A package without manifest.json leaves manifestModel null, which leads to the "no
            // manifest" report below.
            if (manifestFile.exists()) {
                try (BufferedSource source = Okio.buffer(Okio.source(manifestFile))) {
                    manifestModel = GsonUtils.fromJson(source.readUtf8(), ManifestModel.class);
                }
            }
            // A manifest without a version is rejected as well, because the version is what names
            // the kept zip.
            if (manifestModel == null || StringUtils.isBlank(manifestModel.getVersion())) {
                reportFailed(url, "no manifest");
                return;
            }
            // With version "1.2", download.tmp becomes 1.2.zip, the one name
            // ClearHistoryZipFileTask keeps.
            zipFile.renameTo(new File(zipDir, manifestModel.getVersion() + ".zip"));

            // The order is: set the manifest, build the resource map and then the language map,
            // set ready, then start the cleanup. Ready is set only after both maps have been
            // built.
            WebCacheManager manager = WebCacheManager.getInstance();
            manager.setManifestModel(manifestModel);
            manager.initFileMap();
            manager.initLanguageFileMap();
            manager.setReady(true);
            manager.startClearHistoryFileTask();
        } catch (Exception e) {
            LogUtils.e(e);
            reportFailed(url, e.toString());
        }
    }

    /**
     * Sends a url attribute (empty when blank) and a reason attribute through
     * BitKeeApiImpl.reportEvent, under a fixed event name and key.
     */
    private void reportFailed(String url, String reason) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("url", StringUtils.isBlank(url) ? "" : url);
        attributes.put("reason", reason);
        BitKeeApiImpl.reportEvent("offline_download_failed", "bk_app_offline_download_failed_sys", attributes);
    }
}
