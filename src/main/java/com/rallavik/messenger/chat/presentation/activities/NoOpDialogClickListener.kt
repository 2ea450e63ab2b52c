/*
 * Dialog click listener that does nothing, used where list item taps need no action.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }

}
