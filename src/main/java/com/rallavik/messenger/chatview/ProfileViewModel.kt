/*
 * Holds profile values for display. toString prints the photo through contentToString, so the
 * bytes appear instead of an array identity. The generated equals still compares photo by
 * reference.
 */
package com.rallavik.messenger.chatview

data class ProfileViewModel(
    val name: String,
    val photo: ByteArray?,
    val cellphone: String,
    val email: String,
    val numSharedFiles: Int,
    val notificationType: Int,
    val privacyType: Int,
    val lastConnection: String?
){
    override fun toString(): String {
        return "ViewModel(name=$name, photo=${photo.contentToString()}, cellphone=$cellphone, email=$email, numSharedFiles=$numSharedFiles, notificationType=$notificationType, privacyType=$privacyType, lasConnection=$lastConnection)"
    }
}
