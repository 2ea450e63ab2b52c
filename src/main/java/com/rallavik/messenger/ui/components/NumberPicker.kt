package com.rallavik.messenger.ui.components

import android.content.Context

/**
 * The platform NumberPicker with the app's label formatter (the self-destruction timer and the
 * passcode auto-lock delay label their positions with it).
 */
class NumberPicker(context: Context) : android.widget.NumberPicker(context) {

    /** Gives the label shown for a picker position. */
    fun interface Formatter {
        fun format(value: Int): String?
    }

    private var labels: Formatter? = null

    var formatter: Formatter?
        get() = labels
        @JvmName("setLabelFormatter") set(value) = setFormatter(value)

    fun setFormatter(formatter: Formatter?) {
        labels = formatter
        super.setFormatter(formatter?.let { f -> android.widget.NumberPicker.Formatter { f.format(it) ?: "" } })
    }
}
