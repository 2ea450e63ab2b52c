package com.rallavik.messenger.chat.presentation.activities

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/** Captures the checked state of the clicked multi-choice item into [checked]. */
internal class MultiChoiceListener(
    private val checked: Ref.BooleanRef,
) : DialogInterface.OnMultiChoiceClickListener {
    /**
     * Keeps only the most recent click's state; the item index is ignored.
     */
    override fun onClick(di: DialogInterface, i: Int, isChecked: Boolean) {
        checked.element = isChecked
    }
}
