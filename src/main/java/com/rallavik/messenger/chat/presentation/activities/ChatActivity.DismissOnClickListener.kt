/*
 * Click listener for dialog buttons that dismisses the dialog regardless of the button index.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
