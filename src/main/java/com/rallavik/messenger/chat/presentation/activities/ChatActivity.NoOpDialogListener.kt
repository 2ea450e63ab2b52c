/*
 * Dialog click listener that ignores every click and its button index.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = Unit
}
