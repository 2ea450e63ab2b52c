package com.rallavik.messenger.voip.ui

/**
 * The call screen as the call layer (VoiceCallManager, CallSignaling) drives it. CallState holds the
 * current one.
 */
interface CallScreen {
    /** The peer connection is set up; the screen shows the contact and the call starts. */
    fun onCallAccepted()

    /** The offer went out and the other side rings. */
    fun showCalling()

    /** The answer was taken and media is being negotiated. */
    fun showConnecting()

    /** ICE connected: the call runs, the timer starts. */
    fun startCallService()

    /** The other side hung up (bye). */
    fun onCallEndedByUser()

    /** The connection dropped and is being restored. */
    fun onCallStateChanged()

    fun onCallRejected()

    fun pauseCall() {}

    /** ICE failed twice in a row: the call cannot be carried. */
    fun onIceFailed() = onCallRejected()
}
