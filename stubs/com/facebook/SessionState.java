package com.facebook;

/** Stand-in for Facebook SDK's session states. */
public enum SessionState {
	/**
	 * Only three of the SDK's states.
	 */
	OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
