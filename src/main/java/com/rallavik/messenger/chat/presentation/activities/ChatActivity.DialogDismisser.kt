/*
 * Dialog click listener that dismisses the dialog for any button pressed.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object DialogDismisser : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
