/*
 * Turns queued video files into chat messages. sendVideo or enqueueVideo adds a Multimedia entry
 * to pendingVideos, and compressPendingVideos runs a VideoCompressor for each entry. When the
 * compressor reports its temporary file, createVideoMessage stores a placeholder video message and
 * returns its id. When compression finishes, compressAndSend encrypts the result, builds the
 * attachment, rewrites that message once the repository delivers it, and starts the upload. The
 * companion's instance is set by whichever VideoSender was constructed last.
 */
package com.rallavik.messenger.utils

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Base64
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Multimedia
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.compression.VideoCompressor
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class VideoSender {
    /**
     * A CopyOnWriteArrayList lets compressPendingVideos remove entries while looping, because its
     * iterator walks a snapshot taken when the loop starts.
     */
    private val pendingVideos: MutableList<Multimedia> = CopyOnWriteArrayList()
    /**
     * Holds the file of the entry most recently taken from the queue; deleteTempFile removes
     * whatever file it refers to at the moment it is called.
     */
    private var tempFile: File? = null

    init {
        instance = this
    }

    companion object {
        /**
         * Reading this before any VideoSender has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: VideoSender

        /**
         * The property already produces a JVM getter named getInstance, so this function is
         * exposed to Java as sharedInstance to avoid the clash.
         */
        @JvmName("sharedInstance")
        fun getInstance(): VideoSender = instance
    }

    private fun deleteTempFile() {
        if (tempFile != null && tempFile?.exists() != null) {
            tempFile?.delete()
        }
    }

    fun compressPendingVideos(callback: VideoCompressorService.CompressionListener) {
        // Starts at 1 so the callback cannot fire while the loop is still adding entries. Each
        // entry adds one, and its finish or failure removes one; the decrement after the loop
        // removes the starting 1. With two videos the count goes 1, 2, 3 during the loop, and the
        // callback fires on whichever decrement reaches 0.
        val remaining = AtomicInteger(1)
        for (element in pendingVideos) {
            // Set by onTempFileReady and read by onCompressionFinished, so compressAndSend gets
            // the right message id only if that callback fires first.
            var messageId = ""
            tempFile = element.file
            val compressor = VideoCompressor()
            compressor.setCompressionListener(object : VideoCompressor.CompressionListener {
                override fun onTempFileReady(tempFile: File) {
                    messageId = createVideoMessage(
                        tempFile,
                        element.temporaryRallavikChat,
                        element.replyMessageId
                    )
                }

                override fun onCompressionFinished(file: File?) {
                    file?.let {
                        compressAndSend(it, messageId, element.temporaryRallavikChat, element.useWatermark)
                        if (remaining.decrementAndGet() == 0) callback.onCompressionFinished()
                    }

                }

                override fun onCompressionFailed(message: String) {
                    if (remaining.decrementAndGet() == 0) callback.onCompressionFinished()
                }
            })
            // Incremented before compressFile starts, so a completion that happens during that
            // call cannot bring the count to 0 early.
            remaining.incrementAndGet()
            compressor.compressFile(element.file)
            pendingVideos.remove(element)
        }
        if (remaining.decrementAndGet() == 0) callback.onCompressionFinished()
    }

    private fun createVideoMessage(
        file: File,
        chat: RallavikChat,
        replyToMessageId: String?
    ): String {
        // The thumbnail is used only to get a URL through FileHelper.toUrl and is deleted right
        // afterwards; without a thumbnail, downloadPath is null and no attachment is stored.
        val thumbnail = saveVideoThumbnail(file.absolutePath)
        val downloadPath = thumbnail?.absolutePath?.let { FileHelper.toUrl(it) }
        if (thumbnail != null) {
            FileHelper.deleteFile(thumbnail)
        }
        // The watermark flag is set only when the session's cachedState is at least 11 and the
        // chat itself asks for a watermark.
        val chatWatermarkUsed = SessionManager.instance.cachedState >= 11 && chat.useWatermark()
        // The status 16384 is 0x4000, the bit that compressAndSend later clears once the encrypted
        // attachment is in place.
        val message = ChatMessage.createVideoMessage(
            UniqueIdGenerator.nextId,
            chat,
            chat.remoteJid,
            chat.localJid,
            SyncedClock.getInstance().getCurrentTime().toString(),
            true,
            SessionManager.instance.nickname,
            16384
        )
        var attachment: Attachment? = null
        if (downloadPath != null) {
            // This first attachment has an empty hash and key and points at the file passed to
            // onTempFileReady; compressAndSend later saves one for the encrypted file.
            attachment = Attachment.createVideoAttachment(
                chat.id,
                message.id,
                file.name,
                "",
                file.absolutePath,
                downloadPath,
                "",
                file.length(),
                FileHelper.getVideoDuration(file),
                chatWatermarkUsed
            )
        }
        if (!replyToMessageId.isNullOrEmpty()) {
            message.replyToMessageId = replyToMessageId
        }
        if (attachment != null) {
            ChatRepository.getInstance().addAttachment(attachment)
        }
        message.platform = "android"
        ChatRepository.getInstance().dispatchMessage(message)
        // The returned id links the later compressAndSend call to this message.
        return message.id
    }

    private fun saveVideoThumbnail(path: String): File? {
        // MINI_KIND requests a small frame, which is saved as a quality-50 JPEG in a temp file
        // from FileHelper.
        val bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            val tempFile = FileHelper.createTempFile()
            val output = FileOutputStream(tempFile)
            output.write(byteArray)
            output.flush()
            output.close()
            return tempFile
        } catch (exception: Exception) {
            return null
        }
    }


    /**
     * dialogId is the message id returned by createVideoMessage.
     */
    fun compressAndSend(videoFile: File, dialogId: String, temporaryRallavikChat: RallavikChat, useWatermark: Boolean) {
        // Size and duration are taken from the unencrypted file before it is encrypted.
        val videoSize = videoFile.length()
        val duration: Long = FileHelper.getVideoDuration(videoFile)
        val thumbnail = saveVideoThumbnail(videoFile.absolutePath)
        val videoUrl = thumbnail?.absolutePath?.let { FileHelper.toUrl(it) }
        if (thumbnail != null) {
            FileHelper.deleteFile(thumbnail)
        }
        CryptoHelper.encryptFile(videoFile) { encrFile, key ->
            val bytes = encrFile.readBytes()
            // The hash covers the encrypted bytes: the 32-byte SHA-256 digest becomes 64 hex
            // characters, and those 64 bytes are then Base64-encoded.
            val data = BackupUtils.sha256(bytes, 0, bytes.size)
            val fileHash = String(Base64.encode((data?.let { it.toHex() }?.toByteArray()), Base64.DEFAULT))
            // Without a thumbnail URL nothing is saved, uploaded or deleted.
            if (videoUrl != null) {
                val attachment = Attachment.createVideoAttachment(
                    temporaryRallavikChat.id, dialogId, encrFile.name, fileHash,
                    encrFile.absolutePath, videoUrl, key, videoSize, duration, useWatermark
                )

                ChatRepository.getInstance().saveAttachment(attachment)
                val gson = GsonBuilder().create()
                val json = gson.toJson(attachment)

                // The message update, the upload and the file deletions all wait until the
                // repository delivers this message, and they run only if it is not null.
                ChatRepository.getInstance().subscribeToMessage(dialogId) { message ->
                    if (message != null) {
                        message.body = json
                        // Clears the 0x4000 bit and marks the sender's file present (0x20), as
                        // MessageSender.saveAttachmentMessage does for photos and documents.
                        message.status = (message.status and 0x4000.inv()) or 0x20

                        ChatRepository.getInstance().saveMessage(message)
                        UploadManager.getInstance().upload(dialogId, encrFile, MessageSender.getInstance())

                        // The source video and the temp file are removed only after the upload has
                        // been started.
                        FileHelper.deleteFile(videoFile)
                        deleteTempFile()
                    }
                }
            }
        }
    }

    /**
     * Queues the video and starts the compressor service, which compresses it and then encrypts,
     * stores and uploads it through compressPendingVideos.
     */
    fun sendVideo(chat: RallavikChat, file: File, useWatermark: Boolean, replyMessageId: String) {
        enqueueVideo(chat, file, useWatermark, replyMessageId)
        JobSchedulerHelper.startVideoCompressorService(ApplicationSingleton.getInstance())
    }

    /**
     * Only adds the entry to the queue; nothing is processed until compressPendingVideos runs.
     */
    fun enqueueVideo(temporaryRallavikChat: RallavikChat, file: File, useWatermark: Boolean, replyMessageId: String) {
        pendingVideos.add(Multimedia(temporaryRallavikChat, file, useWatermark, replyMessageId))
    }
}
