/*
 * Runs with a ready video file and its password. It deletes the cache file and hashes the video
 * file. It then builds a video ChatMessage whose JSON body is the serialized Attachment, saves it
 * through MessageManager, and starts the upload keyed by the new message id. The caller's
 * SendCallback is reached only through the save step's onSuccess. The upload call follows the save
 * call directly.
 */
package com.rallavik.messenger.xmpp

import android.util.Base64
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.utils.FileHelper.deleteFile
import com.rallavik.messenger.utils.BackupUtils.sha256
import com.rallavik.messenger.utils.SyncedClock
import com.google.gson.GsonBuilder
import java.io.File

class SendVideoLambda(
    private val cacheFile: File,
    private val chat: RallavikChat,
    private val mimeType: String,
    private val duration: Long,
    private val size: Long,
    private val callback: MessageSender.SendCallback
) : Function2<File, String, Unit> {

    override operator fun invoke(file: File, password: String) {
        // cacheFile is removed before any other step, so it is already gone even if reading or
        // hashing below throws.
        deleteFile(cacheFile)

        // The whole file is read into memory. Its SHA-256 digest is hex-encoded and the bytes of
        // that hex text are taken. A null from sha256 leaves attachmentBytes null.
        val attachmentBytes = run {
            val fileBytes = file.readBytes()
            sha256(fileBytes, 0, fileBytes.size)?.toHex()?.toByteArray()
        }
        // The stored hash is Base64 of the hex string, not of the raw digest. The DEFAULT flag
        // adds line breaks to the output.
        val hash = String(Base64.encode(attachmentBytes, Base64.DEFAULT))

        // A fresh id from UniqueIdGenerator becomes msg.id, which the attachment and the upload
        // below both reuse.
        val msg = ChatMessage.createVideoMessage(
            UniqueIdGenerator.nextId(),
            chat,
            chat.remoteJid,
            chat.localJid,
            SyncedClock.getInstance().getCurrentTime().toString(),
            true,
            SessionManager.getInstance().nickname,
            2
        )
        val attachment = Attachment.createVideoAttachment(
            chat.id,
            msg.id,
            file.name,
            hash,
            file.absolutePath,
            mimeType,
            password,
            duration,
            size,
            false
        )

        msg.body = GsonBuilder()
            .create()
            .toJson(attachment)

        MessageManager.saveAttachmentMessage(
            MessageManager.getInstance(), chat, msg, attachment,
            object : MessageSender.SendCallback {
                override fun onSuccess() {
                    callback.onSuccess()
                }
            }
        )

        UploadManager
            .getInstance()
            .upload(msg.id, file, MessageManager.getInstance())
    }
}
