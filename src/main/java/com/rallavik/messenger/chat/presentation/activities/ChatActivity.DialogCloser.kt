/*
 * Click listener that dismisses its dialog and ignores the button index.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object DialogCloser : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
