/*
 * Dismisses the dialog when any of its buttons is clicked, whatever the index.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
