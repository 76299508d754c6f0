package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Facebook SDK's session (a sign-in service, not rebuilt here). A run, a test or the
 * start signs a user in with signIn; openActiveSession opens a session for that user, and fails
 * when none is signed in.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static GraphUser user;
	static List<GraphUser> friends = Collections.emptyList();
	private static Session activeSession;

	final List<String> permissions;
	private SessionState state;

	private Session(List<String> permissions) {
		this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
	}

	/** Signs a Facebook user in, with that user's friends; null signs out. */
	public static void signIn(GraphUser me, List<GraphUser> myFriends) {
		user = me;
		friends = myFriends;
	}

	/**
	 * Ignores the activity and allowLoginUI and calls back at once, unlike the SDK, which may
	 * first show a login screen.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		activeSession = new Session(permissions);
		activeSession.state = user != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		callback.call(activeSession, activeSession.state, user != null ? null : new Exception("login failed"));
		return activeSession;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void close() {
		state = SessionState.CLOSED;
	}
}
