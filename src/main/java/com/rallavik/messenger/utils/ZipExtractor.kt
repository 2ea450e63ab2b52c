package com.rallavik.messenger.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Packs the database file into a backup zip (ChatUtils.exportDatabase) and extracts a downloaded
 * backup zip (BackupUtils.restoreBackup).
 */
object ZipExtractor {
    /** Writes a zip at destPath holding the file at srcPath under its own name. */
    fun packFile(destPath: String, srcPath: String) {
        val src = File(srcPath)
        ZipOutputStream(FileOutputStream(destPath)).use { zip ->
            zip.putNextEntry(ZipEntry(src.name))
            FileInputStream(src).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /**
     * Extracts dirPath + zipName into dirPath. False on any error or on an entry that would land
     * outside dirPath.
     */
    fun unzip(dirPath: String, zipName: String): Boolean {
        val dir = File(dirPath).canonicalFile
        return try {
            ZipInputStream(FileInputStream(File(dir, zipName))).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = File(dir, entry.name).canonicalFile
                    if (!out.path.startsWith(dir.path + File.separator)) return false
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
