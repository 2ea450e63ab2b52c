/*
 * Passes WebRTC video frames to a replaceable renderer. While none is set, each frame is released
 * with renderFrameDone. Both methods lock the instance, so swapping the renderer never overlaps a
 * render.
 */
package com.rallavik.messenger.voip

import org.webrtc.VideoRenderer

class DelegatingRenderCallbacks : VideoRenderer.Callbacks {
    private var delegate: VideoRenderer.Callbacks? = null
    @Synchronized
    fun setDelegate(callbacks: VideoRenderer.Callbacks?) {
        delegate = callbacks
    }

    @Synchronized
    override fun renderFrame(frame: VideoRenderer.I420Frame) {
        if (delegate == null) {
            VideoRenderer.renderFrameDone(frame)
        } else {
            delegate?.renderFrame(frame)
        }
    }
}
