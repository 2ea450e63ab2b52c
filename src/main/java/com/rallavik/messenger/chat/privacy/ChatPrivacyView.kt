package com.rallavik.messenger.chat.privacy

import com.rallavik.messenger.contacts.model.Contact2

/**
 * The chat privacy screen (alias, access code, ringtone) as ChatPrivacyPresenter drives it.
 */
interface ChatPrivacyView {
    fun setPresenter(presenter: ChatPrivacyPresenter)
    fun populateContact(contact: Contact2?)
    fun showAliasLayouts()
    fun hideAliasLayouts()
    fun openMediaPicker()
    fun checkStoragePermissionAndCapture()
    fun hideProgress()
    fun closeScreen()
}
