/*
 * Extracts a zip archive file into a target directory and reports success as true or false. unzip
 * chooses the reader by Android SDK level: Commons Compress's ZipArchiveInputStream on API 26 and
 * above, and java.util.zip's ZipInputStream below that. Both readers walk the entries in archive
 * order with the same steps. Each entry is resolved under the target and rejected if its canonical
 * path leaves the target; directories are created, and file bodies are streamed in 4096-byte
 * chunks. Files written before a failure stay on disk.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.utils;

import android.os.Build;

import com.elvishew.xlog.XLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ZipUtils {

    /**
     * 解压zip到指定的路径
     *
     * @param zipFilePath zip的名称
     * @param targetPath  要解压缩到那个路径下
     * @param overwrite   是否覆盖
     * @return true：解压成功，false：解压失败
     */
    public static boolean unzip(String zipFilePath, String targetPath, boolean overwrite) {
        // Build.VERSION_CODES.O is API level 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return unzipUsingZipArchiveInputStream(zipFilePath, targetPath, overwrite);
        } else {
            return unzipUsingZipInputStream(zipFilePath, targetPath, overwrite);
        }
    }

    /**
     * 解压zip到指定的路径
     *
     * @param zipFilePath zip的名称
     * @param targetPath  要解压缩到那个路径下
     * @param overwrite   是否覆盖
     * @return true：解压成功，false：解压失败
     */
    public static boolean unzipUsingZipArchiveInputStream(String zipFilePath, String targetPath, boolean overwrite) {
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            // The target directory is created before the archive is opened, so it exists even when
            // opening the zip then fails and false is returned.
            targetDir.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(zipFilePath);
             ZipArchiveInputStream zis = new ZipArchiveInputStream(fis)) {

            ArchiveEntry entry;
            // getNextEntry returns null at the end of the archive and otherwise positions the
            // stream at the start of that entry's data.
            while ((entry = zis.getNextEntry()) != null) {
                // An entry that is not a ZipArchiveEntry is skipped and nothing is written for it.
                if (!(entry instanceof ZipArchiveEntry)) {
                    continue;
                }
                ZipArchiveEntry zipEntry = (ZipArchiveEntry) entry;
                File entryFile = new File(targetDir, zipEntry.getName());
                // 安全检查，防止路径遍历攻击
                String canonicalTargetPath = targetDir.getCanonicalPath();
                String canonicalEntryPath = entryFile.getCanonicalPath();
                // The separator is appended so that a sibling such as "/data/xy" does not pass as
                // being inside "/data/x". Example: with target "/data/x", the entry "../y/a.txt"
                // resolves to "/data/y/a.txt", which fails both tests.
                if (!canonicalEntryPath.equals(canonicalTargetPath)
                        && !canonicalEntryPath.startsWith(canonicalTargetPath + File.separator)) {
                    // Rejecting one entry aborts the whole extraction, and entries already written
                    // are kept.
                    return false;
                }
                if (zipEntry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // When overwrite is false, the existing file is kept and this entry's data is
                    // left unread; the next getNextEntry skips past it.
                    if (entryFile.exists() && !overwrite) {
                        continue;
                    }
                    // 确保父目录存在
                    File entryParent = entryFile.getParentFile();
                    if (entryParent != null && !entryParent.exists()) {
                        entryParent.mkdirs();
                    }
                    try (OutputStream fos = new FileOutputStream(entryFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one file.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an unreadable archive or a canonical-path failure, is
            // logged and turned into false.
            XLog.e(e);
            return false;
        }

        return true;
    }

    /**
     * 解压zip到指定的路径
     *
     * @param zipFilePath zip的名称
     * @param targetPath  要解压缩到那个路径下
     * @param overwrite   是否覆盖
     * @return true：解压成功，false：解压失败
     */
    private static boolean unzipUsingZipInputStream(String zipFilePath, String targetPath, boolean overwrite) {
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // Unlike the other variant, the file stream is wrapped in a BufferedInputStream here.
        try (FileInputStream fis = new FileInputStream(zipFilePath);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = new File(targetDir, entry.getName());
                // 安全检查，防止路径遍历攻击
                String canonicalTargetPath = targetDir.getCanonicalPath();
                String canonicalEntryPath = entryFile.getCanonicalPath();
                if (!canonicalEntryPath.equals(canonicalTargetPath)
                        && !canonicalEntryPath.startsWith(canonicalTargetPath + File.separator)) {
                    return false;
                }
                // In java.util.zip, a directory entry is one whose name ends with '/'.
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    if (entryFile.exists() && !overwrite) {
                        continue;
                    }
                    // 确保父目录存在
                    File entryParent = entryFile.getParentFile();
                    if (entryParent != null && !entryParent.exists()) {
                        entryParent.mkdirs();
                    }
                    try (OutputStream fos = new FileOutputStream(entryFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                // Moves past any unread data of this entry, including an entry skipped because
                // overwrite is false.
                zis.closeEntry();
            }
        } catch (Exception e) {
            XLog.e(e);
            return false;
        }

        return true;
    }

}
