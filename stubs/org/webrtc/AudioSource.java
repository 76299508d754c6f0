package org.webrtc;

/** Stand-in for WebRTC's microphone source. */
public class AudioSource {
}
