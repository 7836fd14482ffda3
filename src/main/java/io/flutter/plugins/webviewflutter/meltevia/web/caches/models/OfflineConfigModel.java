/*
 * Offline package configuration: basic info, a domain list and the zip download URL.
 * FullDownloadTask reads only the URL and reports a failure when it is blank.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

import java.util.List;

/**
 * 离线包配置
 */
public class OfflineConfigModel {
    private OfflineBasicInfoModel basicInfo;
    private List<String> domainWhiteList;
    /**
     * 离线包 zip 下载地址
     */
    private String downloadUrl;

    public OfflineBasicInfoModel getBasicInfo() {
        return basicInfo;
    }

    /**
     * basicInfo is the only field with a setter; the others keep whatever value they were filled
     * with.
     */
    public void setBasicInfo(OfflineBasicInfoModel basicInfo) {
        this.basicInfo = basicInfo;
    }

    public List<String> getDomainWhiteList() {
        return domainWhiteList;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
