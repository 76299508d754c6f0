/*
 * Base for the Robolectric tests. Each test starts with the server running, Ann signed in with
 * friends Bob and Carol in that order, and Play services available. The static helpers walk the
 * app's screens by popping each started activity, building it, and feeding its result back to the
 * activity that started it. waitFor lets background posts and main-looper callbacks finish between
 * steps.
 */
package com.free.videocalling.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.free.videocalling.server.StandInServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The stand-in server on, Ann signed in to Facebook with her friends Bob and Carol. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final GraphUser ANN = new GraphUser("100", "Ann", "ann@example.com");
	static final GraphUser BOB = new GraphUser("200", "Bob", "bob@example.com");
	/**
	 * The friend order fixes the picker's positions: 0 is Bob and 1 is Carol.
	 */
	static final GraphUser CAROL = new GraphUser("300", "Carol", "carol@example.com");

	StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		Session.signIn(ANN, Arrays.asList(BOB, CAROL));
		// Reset before every test because some tests change availability.
		GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper while background tasks and the server work, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give about five seconds. Each round idles the main looper so
		// AsyncTask results and posted runnables run, and the final assert fails the test on a
		// timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts, as Android does, the next activity that the activity from started. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished activity's result to the activity that started it. */
	static void returnResult(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		// The result is delivered against the child's own intent, so the parent's onActivityResult
		// sees the request that started the child.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** A first launch up to the friend picker, which then lists the friends. */
	static UserHome launchToUserHome(MainActivity main) throws InterruptedException {
		returnResult(next(main, FbLoginActivity.class), main);
		UserHome userHome = next(main, UserHome.class);
		// Idling lets the friends request's callback fill the list before the test taps it.
		shadowOf(Looper.getMainLooper()).idle();
		return userHome;
	}

	/** Picks the friend at position on the picker and hands the pick to MainActivity. */
	static void pick(UserHome userHome, int position, MainActivity main) {
		// The ListView is the content view's only child because PickFriendsActivity sets it as the
		// whole content.
		ListView list = (ListView) ((ViewGroup) userHome.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, position, position);
		returnResult(userHome, main);
	}

	static String pref(String key) {
		// Missing keys read as an empty string, which is what the tests compare against for
		// cleared values.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
	}
}
