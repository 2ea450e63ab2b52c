/*
 * String tags for a message's kind, covering content such as text, image and location as well as
 * notification, missed-call, deleted and unread-message entries.
 */
package com.rallavik.messenger.chat.model

object MessageType {
    const val TEXT = "text"
    const val LOCATION = "location"
    const val IMAGE = "image"
    const val VIDEO = "video"
    const val AUDIO = "audio"
    const val FILE = "file"
    const val CONTACT = "contact"
    /**
     * Unlike the other tags this value is upper case, so case-sensitive comparisons must match it
     * exactly.
     */
    const val DELETED = "DELETED"
    const val NOTIFICATION = "notification"
    const val NOTIFICATION_MISSED_VIDEO_CALL = "notification_missed_video_call"
    const val NOTIFICATION_MISSED_VOICE_CALL = "notification_missed_voice_call"
    const val UNREAD_MESSAGES = "unread_message"
    const val SUPPORT_DOCUMENT = "support.document"
}
