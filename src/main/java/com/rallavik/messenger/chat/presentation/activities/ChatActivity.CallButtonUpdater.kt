/*
 * Updates the chat screen for an ongoing call and wires its tap-to-return banner. When run, it
 * rebuilds the options menu, shows or hides the banner from the show flag, and sets a click
 * listener on it. A tap opens the outgoing or incoming call screen for this chat, depending on the
 * outgoing flag.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.view.View
import android.widget.TextView
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.VoiceCallOutgoingActivity
import com.rallavik.messenger.voip.VoiceIncomingCallActivity
import com.rallavik.messenger.voip.webrtc.CallState

class CallButtonUpdater(private val activity: ChatActivity, private val show: Boolean, private val outgoing: Boolean, private val chat: RallavikChat) : Runnable {
    override fun run() {
        activity.invalidateOptionsMenu()
        if (show) {
            activity.findViewById<TextView>(ViewIds.tapToReturnCall).makeVisible()
        } else {
            activity.findViewById<TextView>(ViewIds.tapToReturnCall).makeGone()
        }
        // The listener is set whether or not the banner is shown, but a gone view receives no
        // taps.
        val btnCallListener = CallButtonClickListener()
        activity.findViewById<TextView>(ViewIds.tapToReturnCall).setOnClickListener(btnCallListener)
    }

    inner class CallButtonClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // The call info is read from the shared CallState when the banner is tapped, not when
            // this updater was created.
            if (outgoing) {
                VoiceCallOutgoingActivity.start(activity, chat, CallState.getInstance().outgoingCallInfo())
            } else {
                VoiceIncomingCallActivity.start(activity, chat, CallState.getInstance().incomingCallInfo())
            }
        }
    }
}
