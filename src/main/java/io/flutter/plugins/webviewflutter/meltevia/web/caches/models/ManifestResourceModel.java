/*
 * Wraps the manifest's list of non-language resource files, which stays null when never filled.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

import java.util.List;

/**
 * 清单资源（非语言资源文件）
 */
public class ManifestResourceModel {
    private List<ManifestResourceItemModel> fileMap;

    public List<ManifestResourceItemModel> getFileMap() {
        return fileMap;
    }
}
