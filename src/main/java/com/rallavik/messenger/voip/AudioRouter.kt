package com.rallavik.messenger.voip

import android.content.Context
import android.media.AudioManager

/**
 * Routes call audio to the speaker or the earpiece (a wired headset takes it when plugged in) and
 * puts the audio mode back as it was on release.
 */
class AudioRouter private constructor(context: Context) {
    enum class AudioRoute { SPEAKER_PHONE, EARPIECE, WIRED_HEADSET }

    interface AudioRouteListener {
        fun onAudioRouteChanged(selectedRoute: AudioRoute, availableRoutes: Set<AudioRoute>)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val savedMode = audioManager.mode
    private val savedSpeakerphone = audioManager.isSpeakerphoneOn
    private var listener: AudioRouteListener? = null
    var route: AudioRoute = AudioRoute.EARPIECE
        private set

    init {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun setRouteListener(routeListener: AudioRouteListener?) {
        listener = routeListener
    }

    fun availableRoutes(): Set<AudioRoute> {
        @Suppress("DEPRECATION")
        return if (audioManager.isWiredHeadsetOn) setOf(AudioRoute.SPEAKER_PHONE, AudioRoute.WIRED_HEADSET)
        else setOf(AudioRoute.SPEAKER_PHONE, AudioRoute.EARPIECE)
    }

    /** The earpiece is not there while a headset is plugged in; the headset takes its place. */
    fun setRoute(wanted: AudioRoute) {
        val available = availableRoutes()
        route = if (wanted in available) wanted else available.first { it != AudioRoute.SPEAKER_PHONE }
        audioManager.isSpeakerphoneOn = route == AudioRoute.SPEAKER_PHONE
        listener?.onAudioRouteChanged(route, available)
    }

    fun release() {
        listener = null
        audioManager.isSpeakerphoneOn = savedSpeakerphone
        audioManager.mode = savedMode
    }

    companion object {
        fun create(context: Context) = AudioRouter(context)
    }
}
