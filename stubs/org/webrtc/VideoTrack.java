package org.webrtc;

/** Stand-in for WebRTC's video track: no frames flow to its renderers. */
public class VideoTrack {

	final String id;

	VideoTrack(String id) {
		this.id = id;
	}

	public void addRenderer(VideoRenderer renderer) {
	}
}
