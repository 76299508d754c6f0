/*
 * Runs one scripted session and prints each screen. Bob is registered straight through
 * ServerUtilities.post, then Ann's first launch goes through login, the picker and a call to Bob,
 * and show walks each activity's view tree. The final 25 s idle lets the no-answer timeout pass,
 * so the last print shows the end state.
 */
package com.free.videocalling.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The app as a user starts it (README's start command; surefire leaves it out of the tests): Ann
 * launches it for the first time, signs up, and calls her friend Bob, whose phone has the app.
 * Prints what each screen shows.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		GsonClasses.RegWithUsReq bob = new GsonClasses.RegWithUsReq();
		bob.id = BOB.getId();
		bob.name = BOB.getName();
		bob.regId = "bobs-phone";
		// Registering Bob on the server is what makes the pick place a call instead of offering
		// the invite.
		ServerUtilities.post("https://videocalling.example/registeruser", new Gson().toJson(bob), null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(main);
		FbLoginActivity login = next(main, FbLoginActivity.class);
		System.out.println("== FbLoginActivity ==\n  signed in as " + shadowOf(login).getResultIntent().getStringExtra("userName"));
		returnResult(login, main);
		UserHome userHome = next(main, UserHome.class);
		show(userHome);
		pick(userHome, 0, main);
		waitFor(() -> pref("calleeId").equals(BOB.getId()));
		show(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		show(main);
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		show(activity.getWindow().getDecorView());
	}

	private static void show(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels print too. An empty TextView prints nothing and,
		// not being a ViewGroup, is not descended into.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof AdapterView) {
			Adapter items = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; items != null && i < items.getCount(); i++) {
				// The picker's adapter holds name strings, so each item prints as a friend's name.
				System.out.println("  - " + items.getItem(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
