/*
 * Groups a file with its chat, a watermark flag and a reply message id; all but useWatermark are
 * mutable.
 */
package com.rallavik.messenger.chat.model

import java.io.File

data class Multimedia constructor(
    var temporaryRallavikChat: RallavikChat,
    var file: File,
    val useWatermark: Boolean,
    var replyMessageId: String
) {
    companion object {
        val multimediaKey = "Woj1xMVCDq*ZmLFQ%t9jIS8%Lx4pVA"
    }
}
