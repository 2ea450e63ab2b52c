/*
 * Pauses the shared audio playback when the app loses audio focus, whether the loss is permanent
 * or transient, and logs every focus change.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.media.AudioManager
import android.util.Log
import com.rallavik.messenger.chat.media.AudioController

internal object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.i("focusChange", focusChange.toString())
        // Other changes, such as a loss that allows ducking or regaining focus, fall to the else
        // branch and neither pause nor resume playback.
        when {
            focusChange == AudioManager.AUDIOFOCUS_LOSS -> {
                Log.i("focusChange", focusChange.toString())
                AudioController.pausePlayback()
            }
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                AudioController.pausePlayback()
                Log.i("focusChange", focusChange.toString())
            }
            else -> Unit
        }
    }
}
