/*
 * Serves locally stored, verified copies of web resources to an Android WebView instead of loading
 * them from the network. A process-wide singleton holds the offline config, the current manifest
 * and lookup maps built from that manifest: CRC32 and size per resource path, and html items for
 * one language code. initContext must run before init. init, initBasicInfo and restart clear
 * readiness and, when the static switch is on, queue a FullDownloadTask. Interception stays off
 * until setReady(true) is called. onIntercepted filters each request, and intercept maps its URL
 * to a file under the product directory, checks it against the manifest, deletes mismatches,
 * reports events and returns what to serve.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.elvishew.xlog.XLog;

import io.flutter.plugins.webviewflutter.meltevia.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.InterceptResultModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.ManifestLanguageItemModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.ManifestLanguageModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.ManifestModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.ManifestResourceItemModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.OfflineBasicInfoModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.models.OfflineConfigModel;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks.ClearHistoryZipFileTask;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks.FullDownloadTask;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.tasks.IncrementDownloadTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.EncryptUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.FileUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.LogUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 离线包管理
 */
public class WebCacheManager {
    private static final String TAG = "WebCacheManager";

    /**
     * Gate checked first on every interception path. It is volatile so a WebView thread sees a
     * false written by setReady on another thread without taking the lock. It starts false, so
     * nothing is intercepted until setReady(true) is called.
     */
    private volatile boolean isReady = false;

    /**
     * 单例
     */
    private volatile static WebCacheManager webCacheManager;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 离线包配置
     */
    private OfflineConfigModel offlineConfigModel;

    /**
     * 离线包基础信息
     */
    private OfflineBasicInfoModel offlineBasicInfoModel;

    /**
     * 当前版本清单
     */
    private ManifestModel manifestModel;

    /**
     * 存储文件名-hash（crc32校验）
     */
    private Map<String, Long> fileCRC32Map;

    /**
     * 存储文件名-size（校验文件大小）
     */
    private Map<String, Long> fileSizeMap;

    /**
     * 资源列表详细信息文件（非语言资源文件）
     */
    private Map<String, ManifestResourceItemModel> resourceFileMap;

    /**
     * 存储文件名-hash （语言资源文件）
     */
    private Map<String, Long> languageFileCRC32Map;

    /**
     * 语言资源列表详细信息
     */
    private Map<String, ManifestLanguageItemModel> languageFileMap;

    /**
     * WebView 拦截是否开启
     */
    private static boolean interceptWebView = false;

    /**
     * 命中灰度
     */
    private boolean hitPatchGray = false;

    /**
     * 语言资源列表
     */
    private Set<String> languageCodeList;

    private Integer grayValue;

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private WebCacheManager() {
    }

    /**
     * Double-checked locking. The unsynchronized first check skips the class lock once the
     * instance exists, and the volatile field makes the fully constructed object visible to other
     * threads.
     */
    public static WebCacheManager getInstance() {
        if (webCacheManager == null) {
            synchronized (WebCacheManager.class) {
                if (webCacheManager == null) {
                    webCacheManager = new WebCacheManager();
                }
            }
        }
        return webCacheManager;
    }

    /**
     * 初始化离线包配置，并启动检测任务
     *
     * @param configJson
     */
    public void init(String configJson) {
        // Needs initContext to have run first. With no context or a blank config, readiness is
        // cleared and nothing is parsed, so the earlier config objects stay in their fields.
        try {
            // 判断 初始化是否成功
            if (mContext == null) {
                setReady(false);
                return;
            }
            if (StringUtils.isBlank(configJson)) {
                setReady(false);
                return;
            }
            // 重新初始化之前，立马将状态置为不可用，中断后续的请求拦截
            setReady(false);

            // Readiness was already cleared above, so a parse failure leaves interception off. The
            // exception is only logged by the catch below. A null result makes the next line throw
            // into the same catch.
            offlineConfigModel = GsonUtils.fromJson(configJson, OfflineConfigModel.class);
            // 初始化基础信息
            offlineBasicInfoModel = offlineConfigModel.getBasicInfo();

            startCheckTask();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 初始化上下文
     *
     * @param context
     */
    public void initContext(Context context) {
        try {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to a shorter-lived context. A null argument throws here, and the exception
            // is only logged, leaving mContext unchanged.
            this.mContext = context.getApplicationContext();
            // 初始化日志
            XLog.init(Integer.MAX_VALUE);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * 初始化基础信息，并启动检测任务
     *
     * @param basicInfo
     */
    public void initBasicInfo(String basicInfo) {
        // Replaces only the basic info. init must already have set offlineConfigModel; otherwise
        // setBasicInfo throws after readiness was cleared, the exception is logged, and no check
        // task is queued.
        try {
            if (StringUtils.isBlank(basicInfo)) {
                return;
            }
            // 重新初始化之前，立马将状态置为不可用，中断后续的请求拦截
            setReady(false);

            offlineBasicInfoModel = GsonUtils.fromJson(basicInfo, OfflineBasicInfoModel.class);
            // 修改基础信息
            offlineConfigModel.setBasicInfo(offlineBasicInfoModel);

            startCheckTask();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 重启离线包
     */
    public void restart() {
        // Re-runs the check with the config already held; nothing is re-parsed.
        try {
            startCheckTask();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 停止离线包
     */
    public void stopOffline() {
        // 将状态置为不可用，中断后续的请求拦截
        setReady(false);
    }

    /**
     * 开启检测任务
     * 1、检查离线包开关，关闭则提前返回
     * 2、全量检测
     */
    public void startCheckTask() {
        // 检查离线包开关
        if (!isOfflineOpen()) {
            // With no config or the switch off, readiness is cleared, so every request goes to the
            // network until a later check runs with the switch on.
            setReady(false);// 中断后续的请求拦截
            LogUtils.d("开关为关闭状态");
            return;
        }
        // Readiness is cleared before queueing as well, so requests fall back to the network while
        // the full download runs. The task receives the config object held at this moment.
        setReady(false);

        ThreadPoolManager.executeSerialTask(new FullDownloadTask(mContext, offlineConfigModel));
    }

    /**
     * 请求拦截
     *
     * @param request
     * @return null为拦截失败，如果不为null则为代理结果
     */
    public WebResourceResponse onIntercepted(WebResourceRequest request) {
        // Null requests and non-GET methods (compared case-insensitively) are turned away, so only
        // plain fetches can be answered from disk. Everything else goes on to the string overload.
        if (request == null) {
            return null;
        }
        // 判断 请求拦截是否可用
        if (mContext == null) {
            // A missing context is treated as an unusable state. Readiness is switched off so that
            // later calls leave at the isReady check.
            setReady(false);// 将状态置为不可用，中断后续的请求拦截
            return null;
        }
        if (!isReady) {
            return null;
        }

        if (!StringUtils.equalsIgnoreCase(request.getMethod(), "GET")) {
            return null;
        }

        return onIntercepted(request.getUrl().toString());
    }


    /**
     * 离线包拦截
     * 1、检测离线包是否可用
     * 2、从url中获取到path，判断本地是否拥有校验通过的文件
     * 3、若文件可用则按文件类型返回代理结果，否则拦截失败
     *
     * @param url
     * @return null为拦截失败，如果不为null则为代理结果
     */
    public WebResourceResponse onIntercepted(String url) {
        // Returns null whenever the file cannot be served; for a WebView, a null response means it
        // loads the URL itself.
        try {
            // 判断 请求拦截是否可用
            if (mContext == null) {
                setReady(false);// 将状态置为不可用，中断后续的请求拦截
                return null;
            }
            if (!isReady) {
                return null;
            }

            // Returns non-null only after the file on disk has passed its checksum or size check.
            InterceptResultModel resultItem = intercept(url);

            if (resultItem == null) {
                return null;
            }

            if (StringUtils.isBlank(resultItem.getAbsolutePath())) {
                return null;
            }

            String absolutePath = resultItem.getAbsolutePath();

            // Reaching this point means the file passed its check in intercept. The stream is
            // handed to the WebResourceResponse, or closed when no MIME type is found.
            if (StringUtils.isNotBlank(absolutePath) && new File(absolutePath).exists()) {
                FileInputStream inputStream = new FileInputStream(absolutePath);

                String type = resultItem.getType();

                // MIME type order: the manifest item's type, then the URL's extension, then
                // "text/html" for html only. With no type at all, the file is closed, null is
                // returned and the WebView loads normally.
                if (StringUtils.isBlank(type)) {
                    type = StringUtils.getMimeTypeFromUrl(url);
                }

                if (StringUtils.isBlank(type) && resultItem.isHtml()) {
                    type = "text/html";
                }

                if (StringUtils.isNotBlank(type)) {
                    // UTF-8 is passed as the encoding for every MIME type, including non-text
                    // files.
                    return new WebResourceResponse(type, "UTF-8", inputStream);
                }
                inputStream.close();
            }
        } catch (Exception e) {
            // Any failure, such as the file being removed between the existence check and the
            // open, is logged and falls through to null.
            Log.e(TAG, e.toString(), e);
        }

        return null;
    }

    /**
     * 拦截请求，返回拦截结果
     *
     * @param url
     * @return
     */
    private InterceptResultModel intercept(String url) {
        // 判断 请求拦截是否可用
        if (mContext == null) {
            setReady(false);// 将状态置为不可用，中断后续的请求拦截
            return null;
        }
        if (!isReady) {
            return null;
        }

        if (StringUtils.isBlank(url)) {
            return null;
        }

        // host is passed to checkNeedInterceptUrl, but that method matches the whitelist from the
        // full url.
        String host = Uri.parse(url).getHost();// 域名

        // The path is the key used in every map below. A blank result leaves nothing to look up.
        String path = StringUtils.getFilePathFromUrl(url);// 文件路径

        if (StringUtils.isBlank(path)) {
            return null;
        }

        // Picks the lookup route. Html paths go through the language maps for the current language
        // code; all other paths go through the resource maps and a checksum or size check.
        boolean isHtml = StringUtils.isHtml(path);

        // 判断该请求是否需要拦截
        if (!checkNeedInterceptUrl(url, host, path, isHtml)) {
            return null;
        }
        try {
            // A query event is sent before resolution for every html request, and among static
            // files for one file name only. Failures while reporting are caught and logged here so
            // they cannot stop the file from being served.
            if (isHtml) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("title", path);
                attributes.put("content_type", "html");
                // area_type is "1" while hitPatchGray is set and "0" otherwise. label falls back
                // to "-1" when there is no manifest. The same attributes recur in the events
                // below.
                attributes.put("area_type", hitPatchGray ? "1" : "0");
                attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                BitKeeApiImpl.reportEvent("b15684", "bk_app_offline_h5_query_local_resources_sys", attributes);
            } else {
                if (StringUtils.equalsIgnoreCase(path, "geetest.js")) {
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("title", path);
                    attributes.put("content_type", "static");
                    attributes.put("area_type", hitPatchGray ? "1" : "0");
                    attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                    attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                    BitKeeApiImpl.reportEvent("b15684", "bk_app_offline_h5_query_local_resources_sys", attributes);
                }
            }
        } catch (Exception e) {
            XLog.e(e);
        }
        String absolutePath = null;
        if (isHtml) {// html文件
            // Html requests are resolved through the language map: the request path is only a key,
            // and the file on disk lives under the product directory at the item's own path,
            // htmlPath.
            ManifestLanguageItemModel manifestLanguageItemModel = languageFileMap.get(path);
            if (manifestLanguageItemModel == null) {
                // 资源包中找不到此html文件，直接返回空
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("title", path);
                attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                attributes.put("area_type",  hitPatchGray ? "1" : "0");
                attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                BitKeeApiImpl.reportEvent("b15685", "bk_app_offline_h5_path_donot_exist_sys", attributes);
                return null;
            }

            String htmlPath = manifestLanguageItemModel.getPath();
            if (StringUtils.isBlank(htmlPath)) {
                return null;
            }

            File htmlFile = new File(FileUtils.getProductPath(mContext), htmlPath);
            // A missing file is only reported. absolutePath is not used, and the method ends with
            // null, so the request goes to the network.
            if (!htmlFile.exists()) {
                // 语言包文件不存在，进行上报
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("sourcetype", htmlPath);
                attributes.put("label", manifestModel.getVersion());
                BitKeeApiImpl.reportEvent("b12424", "bk_app_no_resource_package_sys", attributes);
            } else {
                absolutePath = htmlFile.getAbsolutePath();
                // The checksum is recomputed from the file on disk for each html request and
                // compared with the value stored for the request path, not for htmlPath.
                long crc32 = EncryptUtils.calculateCRC32(htmlFile, url);
                if (!languageFileCRC32Map.containsKey(path)) {
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("title", path);
                    attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                    attributes.put("area_type", hitPatchGray ? "1" : "0");
                    attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                    BitKeeApiImpl.reportEvent("b15685", "bk_app_offline_h5_path_donot_exist_sys", attributes);
                } else {
                    Long prevCrc32 = languageFileCRC32Map.get(path);
                    // prevCrc32 is unboxed for this comparison, so it is a numeric match, not an
                    // object identity check. The null check covers a key mapped to null. Example:
                    // stored 305419896 and computed 305419896 serve the file; any other computed
                    // value deletes it.
                    if (prevCrc32 != null && prevCrc32 == crc32) {
                        try {
                            Map<String, Object> attributes = new HashMap<>();
                            attributes.put("title", path);
                            attributes.put("field_type", crc32);
                            attributes.put("content_type", "html");
                            attributes.put("area_type",  hitPatchGray ? "1" : "0");
                            attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                            if (manifestModel != null) {
                                attributes.put("label", manifestModel.getVersion());
                            } else {
                                attributes.put("label", "-1");
                            }
                            BitKeeApiImpl.reportEvent("b14829", "bk_app_offline_h5_cache_hit_rate_sys", attributes);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }

                        // The type comes from the language item. If it is blank, onIntercepted
                        // tries the URL's extension and then "text/html".
                        return new InterceptResultModel.Builder()
                                .absolutePath(absolutePath)
                                .key(path)
                                .type(manifestLanguageItemModel.getType())
                                .isHtml(isHtml)
                                .build();
                    } else {
                        // 文件crc32不匹配，进行上报，并删除当前文件
                        File deleteFile = new File(FileUtils.getProductPath(mContext), htmlPath);
                        // After deletion, later requests for this key take the missing-file branch
                        // and go to the network until the file is written again.
                        deleteFile.delete();
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("title", path);
                        attributes.put("field_type", crc32);
                        attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                        if (manifestModel != null) {
                            attributes.put("label", manifestModel.getVersion());
                        } else {
                            attributes.put("label", "-1");
                        }
                        BitKeeApiImpl.reportEvent("b12422", "bk_app_crc32_language_package_failed_sys", attributes);
                    }
                }
            }
        } else {// 非html文件
            // Static files sit directly under the product directory at the request path. Html
            // files are instead located through the language item's own path.
            File file = new File(FileUtils.getProductPath(mContext), path);
            if (!file.exists()) {
                // 资源包中找不到指定资源文件，进行上报
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("sourcetype", path);
                attributes.put("label", manifestModel.getVersion());
                attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                BitKeeApiImpl.reportEvent("b12424", "bk_app_no_resource_package_sys", attributes);
            } else {
                absolutePath = file.getAbsolutePath();
                // isCheckCRC32 depends only on the path, and initFileMap used the same test to
                // choose a map. So a path from one manifest item sits in exactly one of
                // fileCRC32Map or fileSizeMap.
                if (StringUtils.isCheckCRC32(path)) {
                    if (!fileCRC32Map.containsKey(path)) {
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("title", path);
                        attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                        attributes.put("area_type",  hitPatchGray ? "1" : "0");
                        attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                        BitKeeApiImpl.reportEvent("b15685", "bk_app_offline_h5_path_donot_exist_sys", attributes);
                    } else {
                        long crc32 = EncryptUtils.calculateCRC32(file, url);
                        Long prevCrc32 = fileCRC32Map.get(path);
                        if (prevCrc32 != null && prevCrc32 == crc32) {
                            // With an empty resource map, nothing is served even though the
                            // checksum matched, because there would be no item to supply a type.
                            if (resourceFileMap == null || resourceFileMap.isEmpty()) {
                                return null;
                            }
                            if (StringUtils.equalsIgnoreCase(path, "geetest.js")) {
                                try {
                                    Map<String, Object> attributes = new HashMap<>();
                                    attributes.put("title", path);
                                    attributes.put("field_type", crc32);
                                    attributes.put("content_type", "static");
                                    attributes.put("area_type",  hitPatchGray ? "1" : "0");
                                    attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                                    if (manifestModel != null) {
                                        attributes.put("label", manifestModel.getVersion());
                                    } else {
                                        attributes.put("label", "-1");
                                    }
                                    BitKeeApiImpl.reportEvent("b14829", "bk_app_offline_h5_cache_hit_rate_sys", attributes);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString(), e);
                                }
                            }

                            // resourceFileMap is filled in the same loop as the checksum and size
                            // maps, so a path found in fileCRC32Map also has an item here.
                            ManifestResourceItemModel resourceItemModel = resourceFileMap.get(path);
                            return new InterceptResultModel.Builder()
                                    .absolutePath(absolutePath)
                                    .key(path)
                                    .type(resourceItemModel.getType())
                                    .isHtml(isHtml)
                                    .build();
                        } else {
                            // 进行crc32校验上报，并删除该文件
                            File deleteFile = new File(FileUtils.getProductPath(mContext), path);
                            deleteFile.delete();

                            // 文件crc32不匹配，进行上报
                            Map<String, Object> attributes = new HashMap<>();
                            attributes.put("sourcetype", path);
                            attributes.put("field_type", crc32);
                            if (manifestModel != null) {
                                attributes.put("label", manifestModel.getVersion());
                            } else {
                                attributes.put("label", "-1");
                            }
                            attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                            BitKeeApiImpl.reportEvent("b12420", "bk_app_crc32_check_resource_package_failed_sys", attributes);
                        }
                    }
                } else {
                    if (!fileSizeMap.containsKey(path)) {
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("title", path);
                        attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                        attributes.put("area_type",  hitPatchGray ? "1" : "0");
                        attributes.put("label", manifestModel != null ? manifestModel.getVersion() : "-1");
                        BitKeeApiImpl.reportEvent("b15685", "bk_app_offline_h5_path_donot_exist_sys", attributes);
                    } else {
                        // Compares the file length in bytes with the manifest size. Example:
                        // manifest 2048 and file 2048 serve the file; a 2047-byte file is deleted
                        // and reported with field_type "2047".
                        long size = file.length();
                        Long prevSize = fileSizeMap.get(path);
                        if (prevSize != null && prevSize == size) {
                            if (resourceFileMap == null || resourceFileMap.isEmpty()) {
                                return null;
                            }

                            ManifestResourceItemModel resourceItemModel = resourceFileMap.get(path);
                            return new InterceptResultModel.Builder()
                                    .absolutePath(absolutePath)
                                    .key(path)
                                    .type(resourceItemModel.getType())
                                    .isHtml(isHtml)
                                    .build();
                        } else {// 文件大小不匹配，进行上报，并删除该文件
                            File deleteFile = new File(FileUtils.getProductPath(mContext), path);
                            deleteFile.delete();

                            Map<String, Object> attributes = new HashMap<>();
                            attributes.put("sourcetype", path);
                            attributes.put("field_type", String.valueOf(size));
                            attributes.put("url", StringUtils.isBlank(url) ? "" : url);
                            if (manifestModel != null) {
                                attributes.put("label", manifestModel.getVersion());
                            } else {
                                attributes.put("label", "-1");
                            }
                            BitKeeApiImpl.reportEvent("b12421", "bk_app_size_check_resource_package_failed_sys", attributes);
                        }
                    }
                }
            }
        }
        // Every branch that does not return a verified result ends here with null.
        return null;
    }

    /**
     * Queues an incremental download only while already ready, configured and switched on. It uses
     * executeTask, not the serial executor used by startCheckTask.
     */
    @Deprecated
    public void startDownloadResourceTask(String isMainFrameUA) {
        // 判断 当前的请求拦截是否可用
        if (!isReady) {
            return;
        }
        if (offlineConfigModel == null) {
            return;
        }
        // 检查离线包开关
        if (!isOfflineOpen()) {
            return;
        }
        // 启动离线包异步刷新流程
        ThreadPoolManager.executeTask(new IncrementDownloadTask(mContext, isMainFrameUA));
    }

    /**
     * 设置增量包是否可用
     *
     * @param isReady
     */
    public synchronized void setReady(boolean isReady) {
        // Each true write first notifies the reporting API and then raises the flag. synchronized
        // orders concurrent writers, while readers read the volatile field without the lock.
        LogUtils.d("-----webview: setReady=" + isReady);
        if (isReady) {
            BitKeeApiImpl.onOfflineStatusOpen();
        }
        this.isReady = isReady;
    }

    /**
     * 获取增量包是否可用
     *
     * @return
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * 获取当前清单版本
     *
     * @return
     */
    public ManifestModel getManifestModel() {
        return manifestModel;
    }

    /**
     * 设置清单信息
     */
    public void setManifestModel(ManifestModel manifestModel) {
        // Does not rebuild the lookup maps. initFileMap and initLanguageFileMap must be called
        // afterwards, or lookups keep the previous manifest's entries.
        this.manifestModel = manifestModel;
    }

    /**
     * 获取离线包配置信息
     *
     * @return
     */
    public OfflineConfigModel getOfflineConfigModel() {
        return offlineConfigModel;
    }

    /**
     * 检测该请求是否需要拦截
     *
     * @param url
     * @param host
     * @param filePath
     * @param isHtml
     * @return
     */
    public boolean checkNeedInterceptUrl(String url, String host, String filePath, boolean isHtml) {
        // 判断 是否可用
        if (!isReady) {
            // Returns true only when the manager is ready, the url is non-blank, config and
            // manifest exist, and the non-empty whitelist matches the url. The path must also be
            // known: an html path must be a languageFileMap key, and any other path must carry a
            // manifest suffix and appear in the checksum or size map.
            return false;
        }
        // 若请求地址为空，则不拦截
        if (StringUtils.isBlank(url)) {
            return false;
        }

        if (offlineConfigModel == null) {
            return false;
        }

        // 若离线包拦截白名单为空，则不拦截
        if (offlineConfigModel.getDomainWhiteList() == null) {
            return false;
        }

        // 若清单为空，则不拦截
        if (manifestModel == null) {
            return false;
        }

        // 域名不在白名单中，则不拦截
        if (offlineConfigModel.getDomainWhiteList().isEmpty() || !StringUtils.isHostInList(url, offlineConfigModel.getDomainWhiteList())) {
            return false;
        }

        if (isHtml) { // html文件
            // 若不在语言包中，则不拦截
            if (!languageFileMap.containsKey(filePath)) {
                return false;
            }
        } else { // 非html文件
            // 若后缀不在清单后缀中，则不拦截
            if (!checkTypeNeedIntercept(filePath)) {
                return false;
            }
            // 若不满足crc32校验或size校验，则不拦截
            if (!fileCRC32Map.containsKey(filePath) && !fileSizeMap.containsKey(filePath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化Map
     */
    public void initFileMap() {
        // Existing maps are cleared first, so a manifest without resources leaves empty maps
        // rather than stale entries. The map objects are created once and reused, so callers
        // holding them through the getters see each clear.
        if (fileCRC32Map != null) {
            fileCRC32Map.clear();
        }
        if (fileSizeMap != null) {
            fileSizeMap.clear();
        }
        if (resourceFileMap != null) {
            resourceFileMap.clear();
        }
        if (manifestModel == null) {
            return;
        }
        if (manifestModel.getResource() == null) {
            return;
        }
        if (manifestModel.getResource().getFileMap() == null) {
            return;
        }
        if (this.fileCRC32Map == null) {
            this.fileCRC32Map = new HashMap<>();
        } else {
            this.fileCRC32Map.clear();
        }

        if (this.fileSizeMap == null) {
            this.fileSizeMap = new HashMap<>();
        } else {
            this.fileSizeMap.clear();
        }

        if (this.resourceFileMap == null) {
            this.resourceFileMap = new HashMap<>();
        } else {
            this.resourceFileMap.clear();
        }
        // 遍历传统资源文件，存入Map中，用于后续进行crc32校验
        for (ManifestResourceItemModel resourceItem : manifestModel.getResource().getFileMap()) {
            if (StringUtils.isCheckCRC32(resourceItem.getPath())) {
                this.fileCRC32Map.put(resourceItem.getPath(), Long.valueOf(resourceItem.getHash()));
            } else {
                this.fileSizeMap.put(resourceItem.getPath(), (long) resourceItem.getSize().intValue());
            }
            // Every item goes into resourceFileMap, whichever check it uses. When two items share
            // a path, the later item replaces the earlier one in all maps.
            this.resourceFileMap.put(resourceItem.getPath(), resourceItem);
        }
    }

    /**
     * 初始化语言包Map
     */
    public void initLanguageFileMap() {
        if (languageFileCRC32Map != null) {
            languageFileCRC32Map.clear();
        }
        if (languageFileMap != null) {
            languageFileMap.clear();
        }
        // Cleared up front for the same reason as in initFileMap: a manifest with no languages
        // leaves empty collections, not stale ones.
        if (languageCodeList != null) {
            languageCodeList.clear();
        }
        if (manifestModel == null) {
            return;
        }
        if (manifestModel.getLanguage() == null || manifestModel.getLanguage().isEmpty()) {
            return;
        }
        if (this.languageFileCRC32Map == null) {
            this.languageFileCRC32Map = new HashMap<>();
        } else {
            this.languageFileCRC32Map.clear();
        }

        if (this.languageFileMap == null) {
            this.languageFileMap = new HashMap<>();
        } else {
            this.languageFileMap.clear();
        }

        if (this.languageCodeList == null) {
            this.languageCodeList = new HashSet<>();
        } else {
            this.languageCodeList.clear();
        }

        // Collects the name of every language in the manifest, not only the current one, before
        // the code below narrows the file list to one language.
        for (ManifestLanguageModel languageModel : manifestModel.getLanguage()) {
            if (StringUtils.isNotBlank(languageModel.getName())) {
                languageCodeList.add(languageModel.getName());
            }
        }

        // 截取配置文件中该地区的语言文件列表，若该地区号为空，则不进行语言包文件处理
        String languageCode = getOfflineConfigModel().getBasicInfo().getLanguageCode();
        if (StringUtils.isBlank(languageCode)) {
            return;
        }
        // 根据地区号获取资源包的语言包文件列表
        ManifestLanguageModel manifestLanguageModel = manifestModel.findLanguageModelByCode(languageCode);
        if (manifestLanguageModel == null) {
            return;
        }
        // 遍历该地区下的语言包文件
        for (ManifestLanguageItemModel languageFileItem : manifestLanguageModel.getFileMap()) {
            // 将语言包文件添加到Map中，用于后续进行crc32校验
            languageFileCRC32Map.put(languageFileItem.getKey(), Long.valueOf(languageFileItem.getHash()));
            languageFileMap.put(languageFileItem.getKey(), languageFileItem);
        }
    }

    /**
     * 判断是否是需要拦截的文件，即是否属于清单后缀范围
     *
     * @param path
     * @return
     */
    private boolean checkTypeNeedIntercept(String path) {
        // 获取当前文件后缀
        String suffix = StringUtils.getFileType(path);
        // 为空，不拦截
        if (StringUtils.isBlank(suffix)) {
            return false;
        }
        // 若当前后缀不在清单后缀中，则不拦截
        if (!manifestModel.getFileTypeList().contains(suffix.toLowerCase())) {
            return false;
        }
        return true;
    }

    /**
     * 检测离线包开关
     *
     * @return
     */
    private boolean isOfflineOpen() {
        // Requires both a config and the switch. The switch is static, so it is shared across the
        // process and can be set before the instance exists.
        if (offlineConfigModel == null) {
            return false;
        }
        // 检查离线包开关
        if (!interceptWebView) {
            return false;
        }
        return true;
    }

    /**
     * 获取资源文件crc32保存数据
     *
     * @return
     */
    public Map<String, Long> getFileCRC32Map() {
        // Returns the live map, not a copy. initFileMap clears and refills this same object.
        return fileCRC32Map;
    }

    /**
     * 获取资源文件文件大小校验保存数据
     *
     * @return
     */
    public Map<String, Long> getFileSizeMap() {
        return fileSizeMap;
    }

    /**
     * 获取总资源文件数量
     *
     * @return
     */
    public int getAllFileCount() {
        // Counts manifest list entries directly, so a path listed twice counts twice even though
        // the maps hold it once.
        if (manifestModel != null && manifestModel.getResource() != null && manifestModel.getResource().getFileMap() != null) {
            return manifestModel.getResource().getFileMap().size();
        }
        return 0;
    }

    /**
     * 获取所有语言资源地区号列表
     *
     * @return
     */
    public Set<String> getLanguageCodeList() {
        // Live set, cleared and refilled by initLanguageFileMap. It stays null until that method
        // gets past its manifest checks.
        return languageCodeList;
    }

    /**
     * 获取所有语言资源文件哈希值保存数据
     *
     * @return
     */
    public Map<String, Long> getLanguageFileCRC32Map() {
        return languageFileCRC32Map;
    }

    /**
     * 获取所有语言资文件保存数据
     *
     * @return
     */
    public Map<String, ManifestLanguageItemModel> getLanguageFileMap() {
        return languageFileMap;
    }

    /**
     * 获取基础信息
     *
     * @return
     */
    public OfflineBasicInfoModel getOfflineBasicInfoModel() {
        return offlineBasicInfoModel;
    }

    /**
     * 获取离线包webview开关
     *
     * @return
     */
    public static boolean isInterceptWebView() {
        // Static, shared by all callers. isOfflineOpen reads it each time a check task is started.
        return interceptWebView;
    }

    /**
     * 设置离线包webview开关
     */
    public static void setInterceptWebView(boolean isInterceptWebView) {
        WebCacheManager.interceptWebView = isInterceptWebView;
    }

    /**
     * 开始清理过期历史的zip文件任务
     */
    public void startClearHistoryFileTask() {
        if (manifestModel == null) {
            return;
        }
        // Skipped when there is no manifest. Otherwise the cleanup task is queued with the current
        // manifest version on the general executor.
        ThreadPoolManager.executeTask(new ClearHistoryZipFileTask(mContext, manifestModel.getVersion()));
    }

    public boolean isHitPatchGray() {
        return hitPatchGray;
    }

    public void setHitPatchGray(boolean hitPatchGray) {
        // In this class, the flag only changes the area_type attribute attached to reported
        // events.
        this.hitPatchGray = hitPatchGray;
    }
}
