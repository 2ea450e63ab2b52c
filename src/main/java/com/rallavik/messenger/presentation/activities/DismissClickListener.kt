/*
 * Dialog button listener that closes the dialog it belongs to.
 */
package com.rallavik.messenger.presentation.activities

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
