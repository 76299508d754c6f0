package org.webrtc;

/** Stand-in for WebRTC's camera capturer (no device here). */
public class VideoCapturer {

	/**
	 * Ignores deviceName; WebRTC opens that camera.
	 */
	public static VideoCapturer create(String deviceName) {
		return new VideoCapturer();
	}
}
