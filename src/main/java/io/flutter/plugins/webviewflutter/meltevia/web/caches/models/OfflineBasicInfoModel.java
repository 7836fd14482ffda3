/*
 * Carries the offline package's basic info, which here is only a language code.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

/**
 * 离线包基础信息
 */
public class OfflineBasicInfoModel {
    private String languageCode;

    public String getLanguageCode() {
        return languageCode;
    }
}
