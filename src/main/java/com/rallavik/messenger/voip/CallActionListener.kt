package com.rallavik.messenger.voip

import com.rallavik.messenger.voip.view.CallView

/** Taps on a row of the call log. */
interface CallActionListener {
    /** The call icon: call back, with video when the logged call had it. */
    fun onCallClicked(call: CallView.ViewModel, voiceCall: Boolean)

    /** The row: single tap (true) or long press (false). */
    fun toggleCallSelection(call: CallView.ViewModel, isChecked: Boolean)
}
