/*
 * Holds a fixed set of chat option values. toString is overridden to print the label ViewModel
 * with every field.
 */
package com.rallavik.messenger.chatview

data class ChatOptionsViewModel(
    val name: String,
    val numSharedFile: Int,
    val notificationType: Int,
    val privacyType: Int,
    val isDisabled: Boolean
){
    override fun toString(): String {
        return "ViewModel(name=$name, numSharedFile=$numSharedFile, notificationType=$notificationType, privacyType=$privacyType, isDisabled=$isDisabled)"
    }
}
