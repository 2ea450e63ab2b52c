/*
 * Asks the user to confirm before leaving any subclass on back press, using a two-button dialog.
 * OK dismisses the dialog and then runs the default back behaviour; Cancel only dismisses it,
 * leaving the activity open.
 */
package com.rallavik.documents

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

abstract class DocumentsBaseActivity : AppCompatActivity() {
    override fun onBackPressed() {
        val d = AlertDialog.Builder(this).create()
        d.setTitle(getString(R.string.exit_title))
        d.setMessage(getString(R.string.exit_message))
        d.setButton(DialogInterface.BUTTON_POSITIVE , getString(R.string.ok)) { dialogInterface, i ->
            d.dismiss()
            // Refers to AppCompatActivity's onBackPressed, skipping this override so the dialog is
            // not shown again.
            super.onBackPressed()
        }
        d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), DismissClickListener(d))
        d.show()
    }

    private class DismissClickListener internal constructor(private val dialog: AlertDialog) :
        DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialog.dismiss()
        }
    }
}
