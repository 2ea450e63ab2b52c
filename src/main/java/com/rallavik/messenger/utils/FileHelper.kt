package com.rallavik.messenger.utils

import android.content.Context
import com.amazonaws.services.s3.AmazonS3Client
import com.rallavik.messenger.application.ApplicationSingleton
import java.io.File

/**
 * The file helpers VideoSender, BackupUtils and GroupChatDetailActivity call under this name; the
 * work is done by the ChatUtils helpers of the same meaning.
 */
object FileHelper {
    fun isNetworkAvailable(): Boolean = ChatUtils.isNetworkConnected()

    fun createImageFile(): File = ChatUtils.createJpegFile()

    fun prepareImage(context: Context, file: File): File? = ChatUtils.compressPhotoForSent(context, file)

    fun getS3Client(): AmazonS3Client? = ChatUtils.getOrCreateS3Client()

    /** Overwrites the file before deleting it. */
    fun deleteFile(file: File): Boolean = ChatUtils.secureDelete(file)

    /** The Base64 JPEG thumbnail of the image at path, the form attachments carry ("" on failure). */
    fun toUrl(path: String): String = ChatUtils.encodeThumbnailBase64(path)

    /** Duration in milliseconds, 0 when unreadable. */
    fun getVideoDuration(file: File): Long = ChatUtils.getMediaDuration(file)

    /** A new empty file in the app's cache directory. */
    fun createTempFile(): File = File.createTempFile("tmp", ".jpg", ApplicationSingleton.instance.cacheDir)
}
