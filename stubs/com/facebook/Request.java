package com.facebook;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Stand-in for Facebook SDK's Graph API requests: they answer, at once, from the user and friends
 * signed in on Session, and only through an open session. The user's email comes only with the
 * email permission.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Runnable call;

	private Request(Runnable call) {
		this.call = call;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(() -> {
			GraphUser me = session.isOpened() ? Session.user : null;
			if (me != null && !session.permissions.contains("email")) {
				me = new GraphUser(me.getId(), me.getName(), null);
			}
			callback.onCompleted(me, new Response());
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
		return new Request(() -> callback.onCompleted(session.isOpened() ? Session.friends : null, new Response()));
	}

	/**
	 * Calls back at once on the calling thread, unlike the SDK, which runs the request in the
	 * background.
	 */
	public void executeAsync() {
		call.run();
	}
}
