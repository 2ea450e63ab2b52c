package com.rallavik.messenger.voip.view

/**
 * The outgoing call screen as ActiveCallPresenter drives it. The presenter's names are mapped onto
 * the screen's own.
 */
interface CallView2 {
    fun setContactName(nameContact: String)
    fun updateCallState(state: Int, isVideo: Boolean)
    fun showNoInternetDialog()
    fun enterPictureInPicture()
    fun finishCall()
    fun showCallDeclined()
    fun showBusy(name: String)
    fun stopVoiceService()
    fun updateAudioRoute()
    fun setCallUiVisible(visible: Boolean)
    fun onBackRequested()

    fun showContactName(name: String) = setContactName(name)
    fun showCallState(state: Int, isVideo: Boolean) = updateCallState(state, isVideo)
    /** The connection was lost while ringing. */
    fun updateCallState() = showNoInternetDialog()
    /** Leaving a video call keeps it in picture-in-picture. */
    fun showPendingUpdate() = enterPictureInPicture()
    fun showCallEnded() = finishCall()
    /** The other side is on another call. */
    fun showIncomingCall(name: String) = showBusy(name)
    fun showCallEnding() = stopVoiceService()
    /** The speaker button: route the audio as it now says. */
    fun showControls() = updateAudioRoute()
    fun setVideoEnabled(enabled: Boolean) = setCallUiVisible(enabled)
    /** Write a message: back to the chat, the call goes on. */
    fun showDuration() = onBackRequested()
}
