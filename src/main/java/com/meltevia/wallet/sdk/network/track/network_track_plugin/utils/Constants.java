/*
 * Holds shared settings: retention and batch limits, thread-pool sizing from the device's
 * processor count, report endpoint details, media types, a directory name and method-name strings.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import okhttp3.MediaType;

public class Constants {

    public static final int DATA_EXPIRE = 3; // 日志过期时间
    public static final int REPORT_MAX_SIZE_ONE_TIME = 50; // 每次请求的日志最大条数

    public static final int CPU_PROCESSOR = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes follow the processor count, read once at class load; with 8 processors the core size
     * is 9 and the maximum is 14.
     */
    public static final int CORE_POOL_SIZE = 1 + CPU_PROCESSOR; //The size of the thread pool
    public static final int MAXIMUM_POOL_SIZE = 6 + CPU_PROCESSOR; //The maximum number of threads in the thread pool
    public static final int QUEUE_CAPACITY = 200; //Task Queue length
    public static final int KEEP_ALIVE_SECONDS = 15;

    public static class  Http {
        public static final String reportUrl = "https://api-data.track-report.example/log/pivot/report_app_metrics";
        public static final String CODE_SUCCESS = "00000";
        /**
         * Both media types are parsed once, when the nested class loads, and are reused by every
         * caller.
         */
        public static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");
        public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    }

    public static class  CacheSP {
    }

    public static class Directory {
        public static final String ROOT = "web_caches";
    }

    /**
     * These are exact method-name strings; a rename must match on every side that uses them.
     */
    public static class MethodName {
        public static final String FLUTTER_GET_NETWORK_TRACK_ENCRYPT_KEY = "getNetworkTrackEncryptKey";
        public static final String FLUTTER_HTTP_HEADERS = "httpHeaders";
        public static final String WRITE_LOGS = "writeLogs";
        public static final String QUERY_PROXY_STATUS = "queryProxyStatus";
        public static final String INIT = "init";
        public static final String START_CLEAN_TASK = "startCleanTask";
        public static final String START_REPORT_TASK = "startReportTask";
    }
}
