package org.webrtc;

/** Stand-in for WebRTC's camera source. */
public class VideoSource {
}
