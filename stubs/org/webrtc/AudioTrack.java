package org.webrtc;

/** Stand-in for WebRTC's audio track. */
public class AudioTrack {

	final String id;

	AudioTrack(String id) {
		this.id = id;
	}
}
