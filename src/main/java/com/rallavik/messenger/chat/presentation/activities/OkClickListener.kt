/*
 * Dialog button listener whose onClick ignores its arguments and does nothing.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object okClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
