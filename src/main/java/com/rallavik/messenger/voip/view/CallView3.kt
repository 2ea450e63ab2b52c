package com.rallavik.messenger.voip.view

/** The incoming call screen as CallPresenter2 drives it. */
interface CallView3 {
    fun showConnecting()
    fun updateCallState(state: Int, isVideo: Boolean)
    fun finishCall()
    fun setContactName(name: String)
    fun onCallAccepted()
    fun setSpeakerButton(on: Boolean)
    fun flipCamera()
    fun showVideoUpgrade()
    fun showLocalVideo()
    fun dismissCall()
}
