package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Stand-in for WebRTC's constraints: mandatory and optional key-value pairs. */
public class MediaConstraints {

	/**
	 * Unlike WebRTC's class, it lacks getKey and getValue.
	 */
	public static class KeyValuePair {
		public final String key;
		public final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<>();
	public final List<KeyValuePair> optional = new LinkedList<>();
}
