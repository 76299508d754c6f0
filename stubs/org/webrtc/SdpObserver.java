package org.webrtc;

/** Stand-in for WebRTC's session description callbacks. */
public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	/**
	 * Lacks WebRTC's onSetFailure.
	 */
	void onCreateFailure(String error);
}
