/*
 * Shared cancel handler that dismisses the dialog; the camera-unavailable prompt uses it.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object CancelDialogListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
