/*
 * Handles the result of creating an SDP description: on success the description and the peer
 * connection go to WebRTCState to be set as the local description, while failures and set results
 * are ignored.
 */
package com.ralrario.webRTC;

import com.ralrario.state.WebRTCState;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class OfferSdpObserver implements SdpObserver {

    private WebRTCState webRTCState;

    private PeerConnection peerConnection;

    public OfferSdpObserver(WebRTCState webRTCState, PeerConnection peerConnection) {
        this.webRTCState = webRTCState;
        this.peerConnection = peerConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        webRTCState.setLocalDescription(peerConnection, sessionDescription);
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }

    @Override
    public void onSetSuccess() {

    }
}
