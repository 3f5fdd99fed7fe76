// Stand-in for WebRTC (org.webrtc): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
