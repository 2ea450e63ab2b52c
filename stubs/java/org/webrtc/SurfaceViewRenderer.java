// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC is not served): a SurfaceView that counts the frames it gets.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Unlike WebRTC's, this draws nothing: frames after init only raise a counter, and the mirror and
 * scaler settings change nothing.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context eglContext;
    private boolean mirror;
    private int framesRendered;

    public SurfaceViewRenderer(Context context) { super(context); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void init(EglBase.Context sharedContext, Object rendererEvents) { eglContext = sharedContext; }

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { eglContext = null; }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (eglContext != null) framesRendered++;
        VideoRenderer.renderFrameDone(frame);
    }

    public int getFramesRendered() { return framesRendered; }
}
