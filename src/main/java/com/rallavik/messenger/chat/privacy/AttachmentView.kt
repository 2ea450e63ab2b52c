package com.rallavik.messenger.chat.privacy

import com.rallavik.messenger.chat.model.Attachment
import java.io.File

/**
 * A read-once content fragment, filled by ReadAndGoPresenter with the message text, its attachment
 * or the encrypted file and its key, and told when the media is loading.
 */
interface AttachmentView {
    fun showText(text: String)
    fun showAttachment(attachment: Attachment)
    fun showFile(file: File, password: String)
    fun showLoading()
    fun hideLoading()
}
