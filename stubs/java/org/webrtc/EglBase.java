// Stand-in for org.webrtc.EglBase (WebRTC is not served): no GL; a context object the renderers share.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
