// Stand-in for WebRTC (org.webrtc): receives one remote track.
package org.webrtc;

public class RtpReceiver {
}
