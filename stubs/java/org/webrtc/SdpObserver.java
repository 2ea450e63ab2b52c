// Stand-in for org.webrtc.SdpObserver (WebRTC is not served): the callbacks of offer/answer creation.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
