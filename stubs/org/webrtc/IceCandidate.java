// Stand-in for WebRTC (org.webrtc): one ICE candidate, known by the server it was gathered from.
package org.webrtc;

public class IceCandidate {

    public final String serverUrl;

    public IceCandidate(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
