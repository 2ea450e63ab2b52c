/*
 * Holds a message. When given a non-null attachment, it asks the UploadManager singleton to upload
 * the file at the attachment's localPath under the message's id, with MessageManager as the third
 * argument. A null attachment does nothing.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.network.UploadManager
import java.io.File

class UploadAttachmentLambda(
    private val msg: ChatMessage
) : Function1<Attachment?, Unit> {
    override operator fun invoke(attachment: Attachment?) {
        attachment?.let {
            UploadManager
                .getInstance()
                .upload(
                    msg.id,
                    File(attachment.localPath),
                    MessageManager.getInstance()
                )
        }
    }
}
