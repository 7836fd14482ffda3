/*
 * Describes one non-language file of the package: path, hash, size and type. Size is a boxed
 * Integer, so it stays null when never filled.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

/**
 * 清单资源文件
 */
public class ManifestResourceItemModel {
    private String path;
    private String hash;
    private Integer size;
    private String type;

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public Integer getSize() {
        return size;
    }

    public String getType() {
        return type;
    }
}
