/*
 * Opens the Facebook session with the email permission and, once it is open, fetches the signed-in
 * user with a me request. The session callback runs first and the request callback second, and the
 * activity stays open until one of them calls finish; a session that is neither open nor carrying
 * an exception leaves it waiting.
 */
package com.free.videocalling.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

/**
 * Facebook login. Ends with RESULT_OK and the user's id, name and email as the extras userId,
 * userName and userEmail; a failed or cancelled login ends with no extras.
 */
public class FbLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this, true, Arrays.asList("email"), new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user skips setResult, so the activity ends with the default
							// RESULT_CANCELED and no data.
							if (user != null) {
								Intent data = new Intent();
								data.putExtra("userId", user.getId());
								data.putExtra("userName", user.getName());
								data.putExtra("userEmail", (String) user.getProperty("email"));
								setResult(RESULT_OK, data);
							}
							finish();
						}
					}).executeAsync();
				} else if (exception != null) {
					finish();
				}
			}
		});
	}
}
