/*
 * Checks MainActivity's start-up paths. These are a first launch through Facebook login and server
 * registration to the picker, a later launch that skips login, the two Play services outcomes, and
 * failures of login and of registration.
 */
package com.free.videocalling.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up and launch. */
public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchSignsUpThenLaterLaunchGoesStraightToUserHome() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		launchToUserHome(main);

		assertEquals("Ann", server.users.get("100").name);
		assertEquals("ann@example.com", server.users.get("100").email);
		// The server stores the same GCM registration id the app keeps in preferences, and userId
		// is saved for later launches.
		assertEquals(pref("registration_id"), server.users.get("100").regId);
		assertEquals("100", pref("userId"));

		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With userId saved, the next launch goes straight to UserHome without a login screen.
		assertEquals(UserHome.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playServicesMissing() {
		GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A recoverable error shows a dialog and keeps the screen, while an unrecoverable one
		// finishes it and starts nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());

		GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_INVALID;
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void failedLoginOrRegistrationFinishes() throws Exception {
		// Signing in no user makes the login end without extras, which MainActivity reports with a
		// toast before finishing.
		Session.signIn(null, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		returnResult(next(main, FbLoginActivity.class), main);
		assertTrue(main.isFinishing());
		assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());

		Session.signIn(ANN, null);
		// With the server stopped the registration post fails, so the app finishes and nothing is
		// stored.
		server.stop();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		returnResult(next(main, FbLoginActivity.class), main);
		waitFor(main::isFinishing);
		assertTrue(server.users.isEmpty());
	}
}
