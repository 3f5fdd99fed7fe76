// Stand-in for WebRTC (org.webrtc): sends DTMF tones on a sender's track; it keeps the tones sent.
package org.webrtc;

public class DtmfSender {

    private final StringBuilder sent = new StringBuilder();

    public boolean canInsertDtmf() {
        return true;
    }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        sent.append(tones);
        return true;
    }

    public String tones() {
        return sent.toString();
    }
}
