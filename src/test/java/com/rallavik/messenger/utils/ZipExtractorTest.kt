package com.rallavik.messenger.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipExtractorTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The export packs the database under its own name; the restore finds it again after unzip. */
    @Test fun backupZipRoundTrip() {
        val db = File(tmp.newFolder("databases"), "RallavikChatEncrypt.db").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val imports = tmp.newFolder("temp-db-imports")
        ZipExtractor.packFile(File(imports, "user-_-host.zip").path, db.path)
        assertTrue(ZipExtractor.unzip(imports.path + "/", "user-_-host.zip"))
        assertArrayEquals(db.readBytes(), File(imports, "RallavikChatEncrypt.db").readBytes())
    }

    /** A downloaded zip whose entry climbs out of the import folder is refused and writes nothing. */
    @Test fun entryOutsideTheFolderIsRefused() {
        val imports = tmp.newFolder("imports")
        ZipOutputStream(FileOutputStream(File(imports, "bad.zip"))).use {
            it.putNextEntry(ZipEntry("../evil.db")); it.write(1); it.closeEntry()
        }
        assertFalse(ZipExtractor.unzip(imports.path + "/", "bad.zip"))
        assertFalse(File(tmp.root, "evil.db").exists())
        assertFalse(ZipExtractor.unzip(imports.path + "/", "missing.zip"))
    }
}
