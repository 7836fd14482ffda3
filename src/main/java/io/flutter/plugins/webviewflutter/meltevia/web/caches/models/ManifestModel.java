/*
 * Root of the parsed manifest.json: the package version, file type list, non-language resources
 * and per-language resource groups. FullDownloadTask rejects a manifest whose version is blank.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

import java.util.List;

/**
 * 离线包清单 manifest.json
 */
public class ManifestModel {
    private String version;
    private List<String> fileTypeList;
    private ManifestResourceModel resource;
    private List<ManifestLanguageModel> language;

    public String getVersion() {
        return version;
    }

    public List<String> getFileTypeList() {
        return fileTypeList;
    }

    public ManifestResourceModel getResource() {
        return resource;
    }

    public List<ManifestLanguageModel> getLanguage() {
        return language;
    }

    /**
     * 按地区号查找语言资源
     */
    public ManifestLanguageModel findLanguageModelByCode(String code) {
        // A null list or null code gives null instead of throwing. Otherwise the first entry whose
        // name equals code ignoring case wins, so "EN" finds a group named "en"; no match also
        // gives null.
        if (language == null || code == null) {
            return null;
        }
        for (ManifestLanguageModel languageModel : language) {
            if (code.equalsIgnoreCase(languageModel.getName())) {
                return languageModel;
            }
        }
        return null;
    }
}
