/*
 * Feeds pushes through the receiver-to-service path and checks what GcmIntentService starts. A
 * call push gives a ringing IncomingCallActivity. An answer push gives either a caller-side
 * VideoDemoActivity or a bye, depending on the saved calleeId. notification reads what is posted
 * under IncomingCallActivity.NOTIFICATION_ID and gives null when nothing is showing.
 */
package com.free.videocalling.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes delivered as GCM delivers them, and the ringing screen. */
public class PushTest extends AppTest {

	static final String EXTRA = "com.free.videocalling.live.";

	/** Delivers a push as GCM does and lets GcmIntentService handle it; returns what it started. */
	static Intent push(String... keysAndValues) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments alternate key then value, so an odd count would read past the end.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			push.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		app.sendBroadcast(push);
		// Idling runs the receiver, which starts the service; the test then runs onHandleIntent
		// itself on the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GcmIntentService.class, work).create().get().onHandleIntent(work);
		// Gives null when the service started no activity, as for a bye.
		return shadowOf(app).getNextStartedActivity();
	}

	private IncomingCallActivity ringing() {
		Intent started = push("callerId", "100", "callerName", "Ann", "version", "3");
		assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
		IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
		assertEquals("Video call from Ann", ((TextView) ringing.findViewById(R.id.textLabel)).getText().toString());
		return ringing;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(IncomingCallActivity.NOTIFICATION_ID);
	}

	private static ViewGroup buttons(IncomingCallActivity ringing) {
		// The accept and ignore buttons are siblings of the label: child 1 accepts and child 2
		// ignores.
		return (ViewGroup) ringing.findViewById(R.id.textLabel).getParent();
	}

	@Test
	public void acceptOpensTheCallAsCallee() {
		IncomingCallActivity ringing = ringing();
		buttons(ringing).getChildAt(1).performClick();
		Intent call = shadowOf(ringing).getNextStartedActivity();
		assertEquals(VideoDemoActivity.class.getName(), call.getComponent().getClassName());
		assertFalse(call.getBooleanExtra(EXTRA + "isCaller", true));
		assertEquals("100", call.getStringExtra(EXTRA + "callerId"));
		assertEquals("Ann", call.getStringExtra(EXTRA + "callerName"));
		// The version arrives in the push as the string "3" and on the call intent as the int 3.
		assertEquals(3, call.getIntExtra(EXTRA + "version", 0));
	}

	@Test
	public void ignoreClosesAndLeavingNotifies() {
		IncomingCallActivity ringing = ringing();
		buttons(ringing).getChildAt(2).performClick();
		assertTrue(ringing.isFinishing());
		assertEquals(null, notification());

		// A second ringing screen that is stopped without an answer posts the Incoming call
		// notification.
		Robolectric.buildActivity(IncomingCallActivity.class, ringing.getIntent()).setup().stop();
		assertEquals("Incoming call...", notification().extras.getString(Notification.EXTRA_TITLE));
		// The missed-call timer is static, so it is cancelled here to keep it from firing into
		// later tests.
		IncomingCallActivity.cancelTimer();
	}

	@Test
	public void unansweredCallIsMissedAfter20Seconds() throws Exception {
		ringing();
		// The sleeps are real time, not looper time: nothing is posted at 18 s and the missed-call
		// notification is there by 21 s, so it fires around 20 s.
		Thread.sleep(18000);
		assertEquals(null, notification());
		Thread.sleep(3000);
		assertEquals("Missed call...", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void answerPushOpensTheCallAsCaller() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("calleeId", "200").commit();
		// The push's calleeId matches the saved one, so its call data is copied onto the caller's
		// VideoDemoActivity intent.
		Intent call = push("hasAnswered", "true", "calleeId", "200", "channelToken", "t", "turnData", "{}",
				"pcConfig", "{}", "pcConstraints", "{}", "mediaConstraints", "{}", "gaeBaseUrl", "http://a/", "version", "3");
		assertEquals(VideoDemoActivity.class.getName(), call.getComponent().getClassName());
		assertTrue(call.getBooleanExtra(EXTRA + "isCaller", false));
		assertEquals("200", call.getStringExtra(EXTRA + "friendId"));
		assertEquals("t", call.getStringExtra(EXTRA + "channelToken"));
		assertEquals("http://a/", call.getStringExtra(EXTRA + "gaeBaseUrl"));
		assertEquals(3, call.getIntExtra(EXTRA + "version", 0));
	}

	@Test
	public void answerPushForAnotherCalleeSaysBye() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("calleeId", "200").commit();
		long start = System.currentTimeMillis();
		// A mismatched calleeId starts no call. gaeBaseUrl points at the test server so the bye
		// lands in 300's inbox, and handling the push takes at least 10 s.
		push("hasAnswered", "true", "calleeId", "300", "gaeBaseUrl", System.getProperty("videocalling.server"),
				"version", "3");
		assertTrue(System.currentTimeMillis() - start >= 10000);
		assertEquals("{\"type\": \"bye\"}", server.inbox("300").poll());
	}
}
