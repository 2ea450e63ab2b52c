/*
 * Data class of a contact and a mutable selected flag. Flipping the flag changes equals and
 * hashCode.
 */
package com.rallavik.messenger.chatview

import com.rallavik.messenger.contacts.ContactModel

data class SelectableContact(
    val contact: ContactModel,
    var selected : Boolean
){
    override fun toString(): String {
        return "ViewModel(contact=$contact, isSelected=$selected)"
    }
}
