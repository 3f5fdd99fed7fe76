// Stand-in for WebRTC (org.webrtc, a native media engine that can't load here): told the outcome
// of making or setting a session description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
