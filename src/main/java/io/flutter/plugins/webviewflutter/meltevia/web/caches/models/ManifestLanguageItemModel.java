/*
 * Holds one language resource entry from the offline package manifest (key, path, hash and type),
 * read back through getters only.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

/**
 * 清单语言资源文件
 */
public class ManifestLanguageItemModel {
    private String key;
    private String path;
    private String hash;
    private String type;

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public String getType() {
        return type;
    }
}
