/*
 * Holds the single shared state of the current call: the chat, the CallScreen receiving signaling
 * callbacks, the direction, media flags, the EGL context and two render proxies. startOutgoingCall
 * and startIncomingCall overwrite these fields together, and nothing in this class resets them, so
 * values linger after a call until the next start. CallSignaling reads chat from here to address
 * outgoing signaling and to filter incoming messages.
 */
package com.rallavik.messenger.voip.webrtc

import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.voip.DelegatingRenderCallbacks
import com.rallavik.messenger.voip.ui.CallScreen
import org.webrtc.EglBase

class CallState {
    private var _chat: RallavikChat? = null
    val chat: RallavikChat?
        get() =  _chat

    private var _signalingEvents: CallScreen? = null
    val signalingEvents: CallScreen?
        get() =  _signalingEvents

    private var _outgoing: Boolean = false
    val outgoing: Boolean
        get() =  _outgoing

    private var _videoEnabled: Boolean = false
    var videoEnabled: Boolean
        get() =  _videoEnabled
        set(value) { _videoEnabled = value }

    var audioEnabled: Boolean = true

    var callId: String = ""

    /** The offer of the call waiting to be answered, kept for the incoming screen. */
    var remoteOffer: String = ""

    val isVideoEnabled: Boolean
        get() = videoEnabled

    val isOutgoing: Boolean
        get() = outgoing

    /** What the screens pass on to reopen the current call: the incoming call's id... */
    val audioRouter: String
        get() = callId

    fun incomingCallInfo() = callId

    /** ...and, for an outgoing call, whether it is a video call. */
    fun outgoingCallInfo() = videoEnabled

    private var _eglContext: EglBase.Context? = null
    val eglContext: EglBase.Context?
        get() =  _eglContext

    /**
     * Renderer proxies start as fresh instances, so they are never null even before a call begins.
     */
    private var _localRenderer: DelegatingRenderCallbacks = DelegatingRenderCallbacks()
    val localRenderer: DelegatingRenderCallbacks
        get() =  _localRenderer

    private var _remoteRenderer: DelegatingRenderCallbacks = DelegatingRenderCallbacks()
    val remoteRenderer: DelegatingRenderCallbacks
        get() =  _remoteRenderer

    companion object {
        /**
         * Java callers see this getter as instance(); getInstance(), get() and
         * CallManager.getInstance() all return this same object.
         */
        @get:JvmName("instance")
        val instance: CallState = CallState()

        @JvmStatic
        fun getInstance() = instance

        fun get() = instance
    }

    object CallManager {
        fun getInstance() = instance
    }

    fun startOutgoingCall(rallavikChat: RallavikChat,
                          eglBaseContext: EglBase.Context,
                          signalingEvents: CallScreen,
                          videoEnabled: Boolean,
                          localProxyRenderer: DelegatingRenderCallbacks,
                          remoteProxiRender: DelegatingRenderCallbacks) {
        _chat = rallavikChat
        _signalingEvents = signalingEvents
        _outgoing = true
        _videoEnabled = videoEnabled
        _eglContext = eglBaseContext
        _localRenderer = localProxyRenderer
        _remoteRenderer = remoteProxiRender
    }

    /**
     * videoEnabled is not set here, so an incoming call keeps whatever value the previous call or
     * the setter left.
     */
    fun startIncomingCall(rallavikChat: RallavikChat,
                          eglBaseContext: EglBase.Context,
                          signalingEvents: CallScreen,
                          localProxyRenderer: DelegatingRenderCallbacks,
                          remoteProxyRender: DelegatingRenderCallbacks) {
        _chat = rallavikChat
        _signalingEvents = signalingEvents
        _outgoing = false
        _eglContext = eglBaseContext
        _localRenderer = localProxyRenderer
        _remoteRenderer = remoteProxyRender
    }

}
