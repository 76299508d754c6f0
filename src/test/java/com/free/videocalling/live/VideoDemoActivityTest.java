/*
 * Runs VideoDemoActivity under Robolectric once as the caller and once as the one called, with
 * user 100 on this device and 200 at the other end. The test plays the other end by hand.
 * signedInAs stores the two ids in default preferences. post sends a signaling message addressed
 * to a user. relayed takes what the activity sent to a user off that user's inbox on the server
 * the test base holds. Each test starts the activity, trades offer and answer, and checks the
 * remote video view and the messages.
 */
package com.free.videocalling.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The call, between Ann (this device) and Bob, through the stand-in server. */
public class VideoDemoActivityTest extends AppTest {

	private static final String SERVER = "https://videocalling.example/";

	private static void signedInAs(String userId, String calleeId) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userId", userId).putString("calleeId", calleeId).commit();
	}

	/** The next message of a type that the server relayed to a user. */
	private JsonObject relayed(String userId, String type) throws Exception {
		// Each poll waits up to 5 s. Messages of other types are taken and dropped, so later calls
		// never see them, and 5 s with nothing new ends the loop.
		for (String msg; (msg = server.inbox(userId).poll(5, TimeUnit.SECONDS)) != null;) {
			JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
			if (json.get("type").getAsString().equals(type)) {
				return json;
			}
		}
		throw new AssertionError("no " + type + " for " + userId);
	}

	/**
	 * The type and sdp object goes in as a string inside Message, so it is JSON encoded twice;
	 * userId is the addressee, as 100 receives the answer below.
	 */
	private static void post(String userId, String type, String sdp) throws Exception {
		JsonObject msg = new JsonObject();
		msg.addProperty("type", type);
		msg.addProperty("sdp", sdp);
		GsonClasses.Message message = new GsonClasses.Message();
		message.id = userId;
		message.msg = msg.toString();
		ServerUtilities.post(SERVER + "message", new com.google.gson.Gson().toJson(message), null);
	}

	@Test
	public void callerSendsTheOfferShowsTheAnswerAndHangsUp() throws Exception {
		signedInAs("100", "200");
		ServerUtilities.post(SERVER + "callresponse",
				"{\"callerId\":\"100\",\"calleeId\":\"200\",\"hasAnswered\":true,\"version\":3}", null);
		Map<String, String> answer = server.answerFor("100");
		// Two slots per entry, key then value: {a=1, b=2} gives [a, 1, b, 2].
		String[] extras = new String[answer.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> extra : answer.entrySet()) {
			extras[i++] = extra.getKey();
			extras[i++] = extra.getValue();
		}
		Intent started = PushTest.push(extras);
		VideoDemoActivity call = Robolectric.buildActivity(VideoDemoActivity.class, started).setup().get();

		assertTrue(relayed("200", "offer").get("sdp").getAsString().contains("m=video"));
		View remoteVideo = call.findViewById(R.id.remoteVideo);
		// The remote view stays hidden until an answer arrives.
		assertEquals(View.GONE, remoteVideo.getVisibility());
		post("100", "answer", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\n");
		waitFor(() -> remoteVideo.getVisibility() == View.VISIBLE);

		call.onBackPressed();
		assertTrue(call.isFinishing());
		JsonObject bye = relayed("200", "bye");
		assertEquals("{\"type\":\"bye\"}", bye.toString());
	}

	@Test
	public void calleeAnswersThroughTheServerAndTheCall() throws Exception {
		signedInAs("200", "");
		Intent accepted = new Intent().putExtra(PushTest.EXTRA + "isCaller", false)
				.putExtra(PushTest.EXTRA + "callerId", "100").putExtra(PushTest.EXTRA + "callerName", "Ann")
				.putExtra(PushTest.EXTRA + "version", 3);
		VideoDemoActivity call = Robolectric.buildActivity(VideoDemoActivity.class, accepted).setup().get();
		waitFor(() -> server.answerFor("100") != null);
		assertEquals("200", server.answerFor("100").get("calleeId"));

		post("200", "offer", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\n");
		waitFor(() -> call.findViewById(R.id.remoteVideo).getVisibility() == View.VISIBLE);
		// The answer carries audio even though the offer had only video.
		assertTrue(relayed("100", "answer").get("sdp").getAsString().contains("m=audio"));

		server.stop();
		// With the server stopped, the same intent must end with the activity finishing and
		// showing this toast.
		VideoDemoActivity unanswered = Robolectric.buildActivity(VideoDemoActivity.class, accepted).setup().get();
		waitFor(unanswered::isFinishing);
		assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());
	}
}
