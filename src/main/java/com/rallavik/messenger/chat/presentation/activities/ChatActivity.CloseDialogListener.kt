/*
 * Dialog button listener that only dismisses the dialog, whichever button was clicked.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object CloseDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
