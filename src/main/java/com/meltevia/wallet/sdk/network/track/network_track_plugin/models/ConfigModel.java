package com.meltevia.wallet.sdk.network.track.network_track_plugin.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * 配置模型类
 * <p>
 * 用于封装配置信息。
 * 包含日志管理的各种配置参数，如单次上报条数、加密密钥、上报URL等。
 * <p>
 * 该类使用 Gson 的 @SerializedName 注解来映射 JSON 字段名。
 */
public class ConfigModel {

    /**
     * 开启状态
     */
    @SerializedName("open_status")
    private Integer openStatus;

    /**
     * 上报状态
     */
    @SerializedName("report_status")
    private Integer reportStatus;

    /**
     * 本地数据有效期（天数）
     * 超过此天数的数据会被删除，未配置时为 3 天。
     */
    @SerializedName("data_expire")
    private Integer dataExpire;

    /**
     * 单次上报最大条数
     * 每批上报中最多处理的日志条数，未配置时为 50。
     */
    @SerializedName("report_count_one_time")
    private Integer reportCountOneTime;

    /**
     * 加密密钥
     * 用于对日志数据进行加密的密钥。
     */
    @SerializedName("encrypt_key")
    private String encryptKey;

    /**
     * 上报 URL
     * 日志数据上报的目标服务器地址。
     */
    @SerializedName("report_url")
    private String reportUrl;

    /**
     * 是否只在 Wi-Fi 环境下上报
     */
    @SerializedName("report_only_wifi")
    private Integer reportOnlyWifi;

    /**
     * 是否压缩
     * 控制日志数据是否进行 GZIP 压缩
     * 为空或为 1 时压缩
     */
    @SerializedName("compress_status")
    private Integer compressStatus;

    /**
     * 是否加密
     * 控制日志数据是否进行 AES 加密
     * 为空或为 1 时加密
     */
    @SerializedName("encrypt_status")
    private Integer encryptStatus;

    private Map<String, String> headers;
    /**
     * 构造函数
     */
    public ConfigModel() {
    }

    /**
     * 构造函数（便捷构造函数）
     *
     * @param dataExpire 数据有效期（天数）
     * @param reportCountOneTime 单次上报最大条数
     * @param encryptKey 加密密钥
     * @param reportUrl 上报URL
     * @param reportOnlyWifi 是否只WIFI环境下上报
     * @param compressStatus 是否压缩
     * @param encryptStatus 是否加密
     * @param headers 请求头
     */
    public ConfigModel(Integer dataExpire, Integer reportCountOneTime, String encryptKey, String reportUrl, Integer reportOnlyWifi, Integer compressStatus, Integer encryptStatus, Map<String, String> headers) {
        // openStatus and reportStatus are not set here and stay null.
        this.dataExpire = dataExpire;
        this.reportCountOneTime = reportCountOneTime;
        this.encryptKey = encryptKey;
        this.reportUrl = reportUrl;
        this.reportOnlyWifi = reportOnlyWifi;
        this.compressStatus = compressStatus;
        this.encryptStatus = encryptStatus;
        this.headers = headers;
    }

    /**
     * 获取单次上报最大条数
     *
     * @return 单次上报最大条数
     */
    public Integer getReportCountOneTime() {
        return reportCountOneTime;
    }

    /**
     * 设置单次上报最大条数
     *
     * @param reportCountOneTime 单次上报最大条数
     */
    public void setReportCountOneTime(Integer reportCountOneTime) {
        this.reportCountOneTime = reportCountOneTime;
    }

    /**
     * 获取数据有效期（天数）
     *
     * @return 数据有效期（天数）
     */
    public Integer getDataExpire() {
        return dataExpire;
    }

    /**
     * 设置数据有效期（天数）
     *
     * @param dataExpire 数据有效期（天数）
     */
    public void setDataExpire(Integer dataExpire) {
        this.dataExpire = dataExpire;
    }

    /**
     * 获取加密密钥
     *
     * @return 加密密钥
     */
    public String getEncryptKey() {
        return encryptKey;
    }

    /**
     * 设置加密密钥
     *
     * @param encryptKey 加密密钥
     */
    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * 获取上报 URL
     *
     * @return 上报 URL
     */
    public String getReportUrl() {
        return reportUrl;
    }

    /**
     * 设置上报 URL
     *
     * @param reportUrl 上报 URL
     */
    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    /**
     * This returns the raw value. ReportTask decides through compressStatusOpen, where null also
     * means on.
     */
    public Integer getCompressStatus() {
        return compressStatus;
    }

    public void setCompressStatus(Integer compressStatus) {
        this.compressStatus = compressStatus;
    }

    public Integer getEncryptStatus() {
        return encryptStatus;
    }

    public void setEncryptStatus(Integer encryptStatus) {
        this.encryptStatus = encryptStatus;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Null means on; only a value other than 1 turns compression off. Example: null or 1 gives
     * true, 0 or 2 gives false.
     */
    public boolean compressStatusOpen() {
        return compressStatus == null || compressStatus.equals(1);
    }

    /**
     * Same rule for encryption. When it is on, ReportTask needs a non-blank encryptKey or it stops
     * before sending.
     */
    public boolean encryptStatusOpen() {
        return encryptStatus == null || encryptStatus.equals(1);
    }
}
