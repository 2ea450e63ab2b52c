/*
 * Stores each tapped dialog item's index into a shared int holder, which the dialog's Done handler
 * later reads.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class ChoiceListener(private val selection: Ref.IntRef) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, element: Int) {
        selection.element = element
    }
}
