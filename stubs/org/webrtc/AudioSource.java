// Stand-in for WebRTC (org.webrtc): the microphone as a source of audio.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
