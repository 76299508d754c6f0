/*
 * Shows the signed-in user's friends in a plain ListView once the Facebook friends request
 * returns, and turns a tap into a one-friend selection on FriendPickerApplication. The friends
 * field and the adapter are filled from the same list in the same order, so a tapped position
 * indexes friends directly. The selection is cleared at start, so a back press leaves null for the
 * reader.
 */
package com.free.videocalling.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.List;

/**
 * Lists the signed-in user's Facebook friends. A tap picks one friend: the pick is stored on
 * FriendPickerApplication and the screen ends with RESULT_OK. Back ends it with no pick.
 */
public class PickFriendsActivity extends ActionBarActivity {

	private static final String EXTRA_SHOW_TITLE_BAR = "com.free.videocalling.live.showTitleBar";

	private List<GraphUser> friends;

	/**
	 * Fills the picker's intent. A null userId lists the signed-in user's friends, the only list
	 * the picker shows; multiSelect false gives one pick, the only kind it makes.
	 */
	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		// Only the title bar flag reaches the intent, and onCreate reads it with a default of
		// true.
		intent.putExtra(EXTRA_SHOW_TITLE_BAR, showTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra(EXTRA_SHOW_TITLE_BAR, true)) {
			// Window features must be requested before setContentView, which is why this runs
			// first.
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		final FriendPickerApplication application = (FriendPickerApplication) getApplication();
		application.setSelectedUsers(null);

		final ListView list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No row can be tapped before the adapter is set, so friends is filled by the time
				// this runs.
				application.setSelectedUsers(Collections.singletonList(friends.get(position)));
				setResult(RESULT_OK);
				finish();
			}
		});

		Session.openActiveSession(this, true, null, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// A session that is not open yet ends this call, and the list stays empty until a
				// later call finds it open.
				if (!session.isOpened()) {
					return;
				}
				Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						friends = users;
						ArrayAdapter<String> names = new ArrayAdapter<String>(PickFriendsActivity.this,
								android.R.layout.simple_list_item_1);
						for (GraphUser user : users) {
							names.add(user.getName());
						}
						list.setAdapter(names);
					}
				}).executeAsync();
			}
		});
	}
}
