/*
 * Dialog button listener that leaves the dialog open and does nothing.
 */
package com.rallavik.messenger.presentation.activities

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
