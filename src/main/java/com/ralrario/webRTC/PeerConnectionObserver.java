/*
 * Relays PeerConnection events for one call leg to the shared WebRTCState. Each new ICE candidate
 * is passed on with the leg id, and ICE gathering reaching COMPLETE triggers offerLocalSdp. Each
 * added remote stream triggers acceptSdp. The peer connection is not a constructor argument but is
 * set later through setPeerConnection. It must be set before gathering completes, otherwise
 * offerLocalSdp receives null.
 */
package com.ralrario.webRTC;

import android.content.Context;

import com.ralrario.state.WebRTCState;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class PeerConnectionObserver implements PeerConnection.Observer {

    private PeerConnection peerConnection;
    private WebRTCState webRTCState;
    private CallLegId legId;

    private Context context;

    public PeerConnectionObserver(Context context, WebRTCState webRTCState, CallLegId legId) {
        this.webRTCState = webRTCState;
        this.legId = legId;
        this.context = context;
    }


    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        // Only COMPLETE triggers the offer; the NEW and GATHERING states are ignored.
        if(PeerConnection.IceGatheringState.COMPLETE.equals(iceGatheringState)) {
            this.webRTCState.offerLocalSdp(context, peerConnection, this.legId);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        webRTCState.hasIceCandidate(legId, iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // This runs for every added stream, so a connection that adds several streams calls
        // acceptSdp several times.
        this.webRTCState.acceptSdp(context, legId);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }
}
