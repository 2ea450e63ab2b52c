/*
 * Negative-button handler for the leave-group confirmation; dismissing the dialog is its only
 * effect.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface

internal object CancelLeaveGroupListener : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
