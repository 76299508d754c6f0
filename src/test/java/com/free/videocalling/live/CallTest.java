/*
 * Drives MainActivity from first launch to the picker, registers only Bob on the server, then
 * picks a friend and checks the main screen's text views. text reads a hidden view as null, so a
 * hidden message and an absent one compare the same.
 */
package com.free.videocalling.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Pick a friend, call, invite. */
public class CallTest extends AppTest {

	private MainActivity main;

	private String text(int id) {
		TextView view = (TextView) main.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private UserHome launch() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserHome userHome = launchToUserHome(main);
		// Bob is registered after the picker appears and Carol never is, so position 0 reaches a
		// registered user and position 1 does not.
		server.users.put(BOB.getId(), new GsonClasses.RegWithUsReq());
		return userHome;
	}

	@Test
	public void callingARegisteredFriendThenBack() throws Exception {
		pick(launch(), 0, main);
		assertEquals("Calling...", text(R.id.textViewCallingStatus));
		assertEquals("Bob", text(R.id.textViewFrndName));
		waitFor(() -> pref("calleeId").equals("200"));

		// Idling 24 s and then one more second places the no-answer timeout between 24 and 25 s
		// after calleeId is saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		assertEquals(null, text(R.id.textViewErr));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("could not connect to the user", text(R.id.textViewErr));
		assertEquals(null, text(R.id.textViewCallingStatus));

		main.onBackPressed();
		// Back from the failed call clears calleeId and returns to the picker.
		assertEquals("", pref("calleeId"));
		assertEquals(UserHome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void invitingAFriendWithoutTheApp() throws Exception {
		pick(launch(), 1, main);
		waitFor(() -> "user do not have this app installed".equals(text(R.id.textViewErr)));
		View invite = main.findViewById(R.id.btnMsgYourFrnd);
		assertEquals(View.VISIBLE, invite.getVisibility());

		invite.performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("install this app"));
		// The invite button hides itself once used.
		assertEquals(View.GONE, invite.getVisibility());
	}

	@Test
	public void backOnThePickerFinishes() throws Exception {
		UserHome userHome = launch();
		// Back on the picker leaves no selection, and MainActivity finishes on that result.
		userHome.onBackPressed();
		returnResult(userHome, main);
		assertTrue(main.isFinishing());
	}
}
