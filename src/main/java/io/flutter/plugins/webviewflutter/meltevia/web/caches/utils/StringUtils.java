/*
 * String and URL helpers for the offline cache. They check for blank text, take a relative file
 * path and its extension from a URL, map extensions to MIME types, match a URL's host against a
 * list, and decide by extension whether a file is checked by CRC32. getFileType is the shared step
 * behind getMimeTypeFromUrl, isHtml and isCheckCRC32.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.List;

public class StringUtils {

    /**
     * 按 CRC32 校验的文件后缀，其余文件按大小校验
     */
    private static final List<String> CRC32_TYPES = Arrays.asList("html", "htm", "js", "css", "json");

    public static boolean isBlank(CharSequence str) {
        // A string of only whitespace, such as "  ", counts as blank, as does null.
        return str == null || str.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; a null and a non-null value are not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * 根据 url 后缀获取 MIME 类型
     */
    public static String getMimeTypeFromUrl(String url) {
        String type = getFileType(getFilePathFromUrl(url));
        if (isBlank(type)) {
            return null;
        }
        // The extension is lowercased before lookup, so APP.JS maps the same way app.js does. An
        // unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase());
    }

    /**
     * 获取 url 的文件路径（去掉开头的 /，不含参数），如 https://a.com/js/app.js?v=1 -> js/app.js
     */
    public static String getFilePathFromUrl(String url) {
        if (isBlank(url)) {
            return null;
        }
        // getPath drops the scheme, host, query and fragment.
        String path = Uri.parse(url).getPath();
        if (isBlank(path)) {
            return null;
        }
        // Every leading slash is removed, not just one, so "//js/app.js" also becomes "js/app.js".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    public static boolean isHtml(String path) {
        String type = getFileType(path);
        return "html".equalsIgnoreCase(type) || "htm".equalsIgnoreCase(type);
    }

    /**
     * url 的域名是否在列表中
     */
    public static boolean isHostInList(String url, List<String> hosts) {
        if (isBlank(url) || hosts == null) {
            return false;
        }
        // getHost excludes the port, and matching is exact apart from case: "sub.a.com" does not
        // match "a.com".
        String host = Uri.parse(url).getHost();
        if (isBlank(host)) {
            return false;
        }
        for (String item : hosts) {
            // A null entry in the list simply fails to match.
            if (host.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否按 CRC32 校验（否则按文件大小校验）
     */
    public static boolean isCheckCRC32(String path) {
        String type = getFileType(path);
        // For "js/App.JS", the type JS is lowercased to js and checked by CRC32; "png" is not in
        // the list.
        return type != null && CRC32_TYPES.contains(type.toLowerCase());
    }

    /**
     * 获取文件后缀，如 js/app.js -> js
     */
    public static String getFileType(String path) {
        if (isBlank(path)) {
            return null;
        }
        // With no slash, lastIndexOf gives -1, and adding 1 takes the whole path as the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int index = name.lastIndexOf('.');
        // No dot, or a dot at the end, gives null: "app" and "app." give null, while ".gitignore"
        // gives "gitignore".
        if (index < 0 || index == name.length() - 1) {
            return null;
        }
        return name.substring(index + 1);
    }
}
