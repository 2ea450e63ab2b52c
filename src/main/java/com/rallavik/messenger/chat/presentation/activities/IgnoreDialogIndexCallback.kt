/*
 * Index callback for the dialogs adapter that ignores the index it receives.
 */
package com.rallavik.messenger.chat.presentation.activities

internal object IgnoreDialogIndexCallback : (Int) -> Unit {
    override fun invoke(index: Int) {
        //ignore
    }

}
