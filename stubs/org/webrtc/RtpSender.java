// Stand-in for WebRTC (org.webrtc): sends one local track to the other side.
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender = new DtmfSender();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmfSender;
    }
}
