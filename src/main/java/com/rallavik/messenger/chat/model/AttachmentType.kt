/*
 * String tags stored in Attachment.type, which decide how extraParams is decoded.
 */
package com.rallavik.messenger.chat.model

object AttachmentType {
    const val IMAGE="image"
    const val FILE="file"
    const val AUDIO="audio"
    const val VIDEO="video"
    const val CONTACT="contact"
    const val LOCATION="location"

}
