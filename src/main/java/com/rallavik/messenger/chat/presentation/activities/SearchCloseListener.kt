/*
 * Close listener that returns false, so the SearchView keeps its default close handling.
 */
package com.rallavik.messenger.chat.presentation.activities

import androidx.appcompat.widget.SearchView

internal object SearchCloseListener : SearchView.OnCloseListener {
    override fun onClose(): Boolean {
        return false
    }

}
