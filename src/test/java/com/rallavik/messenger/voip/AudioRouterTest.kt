/*
 * Robolectric tests drive AudioRouter against the shadow AudioManager. Creating a router puts the
 * audio mode into communication. setRoute toggles the speakerphone and reports each choice to the
 * listener, and release returns the mode to normal.
 */
package com.rallavik.messenger.voip

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioRouterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun speakerButtonRoutesTheCallAndReleaseRestoresTheAudio() {
        val router = AudioRouter.create(context)
        val routes = ArrayList<AudioRouter.AudioRoute>()
        router.setRouteListener(object : AudioRouter.AudioRouteListener {
            override fun onAudioRouteChanged(selectedRoute: AudioRouter.AudioRoute, availableRoutes: Set<AudioRouter.AudioRoute>) {
                routes.add(selectedRoute)
            }
        })
        // The mode changes at create time, before any route is chosen.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        router.setRoute(AudioRouter.AudioRoute.SPEAKER_PHONE)
        assertTrue(audio.isSpeakerphoneOn)
        router.setRoute(AudioRouter.AudioRoute.EARPIECE)
        assertFalse(audio.isSpeakerphoneOn)
        router.release()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // The listener saw exactly the two explicit choices, in order; release added no entry.
        assertEquals(listOf(AudioRouter.AudioRoute.SPEAKER_PHONE, AudioRouter.AudioRoute.EARPIECE), routes)
    }

    @Test
    fun aPluggedHeadsetTakesTheEarpiecesPlace() {
        // The headset is plugged in before create; asking for the earpiece then yields the wired
        // headset route.
        @Suppress("DEPRECATION")
        audio.isWiredHeadsetOn = true
        val router = AudioRouter.create(context)
        router.setRoute(AudioRouter.AudioRoute.EARPIECE)
        assertEquals(AudioRouter.AudioRoute.WIRED_HEADSET, router.route)
        assertFalse(audio.isSpeakerphoneOn)
        router.release()
    }
}
