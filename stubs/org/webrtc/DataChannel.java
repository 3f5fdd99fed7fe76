// Stand-in for WebRTC (org.webrtc): a data channel (none are opened here).
package org.webrtc;

public class DataChannel {
}
