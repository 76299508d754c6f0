package org.webrtc;

import android.view.SurfaceView;

/** Stand-in for WebRTC's video renderer: it draws nothing into its view. */
public class VideoRenderer {

	public VideoRenderer(SurfaceView view) {
	}
}
