package com.rallavik.messenger.chat.media

/**
 * What the shared-media grid asks of its presenter.
 */
interface MediaPresenter {
    fun openMedia(id: String)

    fun loadMedia()
}
