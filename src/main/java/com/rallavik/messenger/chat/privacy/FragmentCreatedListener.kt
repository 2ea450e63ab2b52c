package com.rallavik.messenger.chat.privacy

/**
 * Implemented by the activity hosting a read-once fragment; the fragment hands itself over once its
 * views exist.
 */
interface FragmentCreatedListener {
    fun bindView(view: AttachmentView)
}
