/*
 * Runs once an attachment message is ready. The message is saved through MessageSender with a
 * callback that passes success on to the optional outer callback. The encrypted file from the
 * CryptResult is then handed to UploadManager under the message id.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.crypto.CryptResult
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.xmpp.MessageSender.SendCallback

/**
 * Saves the attachment message, forwarding success to [callback], and starts the upload
 * of the encrypted file.
 */
internal class AttachmentSendCallback(private val chat: RallavikChat, private val callback: SendCallback?,
                                      private val cryptResult: CryptResult) : (ChatMessage, Attachment) -> Unit {
    override fun invoke(message: ChatMessage, attachment: Attachment) {
        MessageSender.getInstance().saveAttachmentMessage(chat, message, attachment, object : SendCallback {
            override fun onSuccess() {
                callback?.onSuccess()
            }
        })
        // The upload starts here, not inside onSuccess, so it does not wait for the save callback
        // to fire.
        UploadManager
                .getInstance()
                .upload(message.id, cryptResult.file,
                        MessageSender.getInstance())
    }
}
