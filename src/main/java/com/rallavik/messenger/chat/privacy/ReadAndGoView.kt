package com.rallavik.messenger.chat.privacy

import com.rallavik.messenger.chat.model.Location

/**
 * The read-once screen as ReadAndGoPresenter drives it: one content fragment per message type,
 * the loading bar, leaving, and the player and map for video and location messages.
 */
interface ReadAndGoView {
    fun showTextFragment()
    fun showImageFragment()
    fun showImageAndTextFragment()
    fun showAudioFragment()
    fun showContactFragment()
    fun showLocationFragment()
    fun showProgress()
    fun hideProgress()
    fun closeScreen()
    fun showNoConnectionDialog()
    fun openPlayer(localPath: String, key: String, isEncrypted: Boolean)
    fun openLocation(location: Location)
}
