/*
 * Groups the language resource entries for one language code, kept in name, which
 * ManifestModel.findLanguageModelByCode matches without regard to case.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

import java.util.List;

/**
 * 清单语言资源（一个地区号）
 */
public class ManifestLanguageModel {
    private String name;
    private List<ManifestLanguageItemModel> fileMap;

    public String getName() {
        return name;
    }

    public List<ManifestLanguageItemModel> getFileMap() {
        return fileMap;
    }
}
