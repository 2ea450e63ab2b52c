/*
 * Negative-button handler for the delete-group confirmation; it only dismisses the dialog.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object CancelDeleteGroupListener : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
