/*
 * Drives a WebRTC call whose setup comes from a CallResponseRes: onCreate builds it from the
 * answer push's extras for the caller, and answerCall fetches it for the callee, and both then
 * reach joinCall. joinCall builds the ICE server list, the peer connection and the local stream,
 * and opens the channel. Channel messages run on the UI thread through onChannelMessage, while
 * local SDP and candidates leave through sendMessage as JSON posts under gaeBaseUrl. endCall
 * closes both and nulls pc, which turns later channel messages into no-ops.
 */
package com.free.videocalling.live;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.google.appengine.channel.ChannelClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The video call. The callee first answers the call through the server, which gives the call's
 * data; the caller gets the data with the answer push. With it the call is joined: a peer
 * connection, the local camera and microphone stream, and the channel on which the other side's
 * signalling messages arrive. The caller sends the offer, the callee answers, ICE candidates follow.
 */
public class VideoDemoActivity extends ActionBarActivity {

	private static final String EXTRA = "com.free.videocalling.live.";

	private boolean isCaller;
	/**
	 * The other party: the picked callee's id for the caller, or the callerId extra for the
	 * callee. sendMessage addresses every message to it.
	 */
	private String friendId;
	/**
	 * Taken from the call data in joinCall. sendMessage appends "message" directly, so the value
	 * carries its own trailing slash.
	 */
	private String gaeBaseUrl;
	/**
	 * Null until joinCall and again after endCall; onChannelMessage checks it to drop messages
	 * that arrive after the call ended.
	 */
	private PeerConnection pc;
	private ChannelClient channel;

	private final SdpObserver sdpObserver = new SdpObserver() {
		// Serves both createOffer and createAnswer. The description goes to the friend as {"type",
		// "sdp"}, the shape onChannelMessage reads on the other side, and is then set locally with
		// this same observer, whose onSetSuccess does nothing.
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			JsonObject json = new JsonObject();
			json.addProperty("type", sdp.type.canonicalForm());
			json.addProperty("sdp", sdp.description);
			sendMessage(json.toString(), true);
			pc.setLocalDescription(this, sdp);
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			// A failed offer or answer ends the call for both sides through hangUp's bye.
			hangUp(null);
		}
	};

	private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
		@Override
		public void onIceCandidate(IceCandidate candidate) {
			JsonObject json = new JsonObject();
			json.addProperty("type", "candidate");
			// The candidate is sent with label as its m-line index and id as its mid, and
			// onChannelMessage passes these back into IceCandidate in the same roles.
			json.addProperty("label", candidate.sdpMLineIndex);
			json.addProperty("id", candidate.sdpMid);
			json.addProperty("candidate", candidate.sdp);
			sendMessage(json.toString(), true);
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			// Views are touched only on the UI thread, so the work is posted. Only the first video
			// track is rendered, and the view is shown even when the stream has no video.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SurfaceView remoteVideo = (SurfaceView) findViewById(R.id.remoteVideo);
					if (!stream.videoTracks.isEmpty()) {
						stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteVideo));
					}
					remoteVideo.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_demo);

		Bundle extras = getIntent().getExtras();
		// isCaller is read first because it decides which extras exist: the answer push's call
		// data for the caller, or callerId, callerName and version for the callee.
		isCaller = extras.getBoolean(EXTRA + "isCaller");
		String friendName;
		if (isCaller) {
			friendId = extras.getString(EXTRA + "friendId");
			// The callee is the friend picked on UserHome.
			friendName = friendId;
			// The name falls back to the id when no picked friend matches, and a null selection is
			// read as an empty one.
			Collection<GraphUser> picked = ((FriendPickerApplication) getApplication()).getSelectedUsers();
			for (GraphUser user : picked != null ? picked : new ArrayList<GraphUser>()) {
				if (user.getId().equals(friendId)) {
					friendName = user.getName();
				}
			}
			// The caller's call data arrives as the push's string extras, so joinCall runs right
			// away without a server round trip.
			GsonClasses.CallResponseRes call = new GsonClasses.CallResponseRes();
			call.channelToken = extras.getString(EXTRA + "channelToken");
			call.turnData = extras.getString(EXTRA + "turnData");
			call.pcConfig = extras.getString(EXTRA + "pcConfig");
			call.pcConstraints = extras.getString(EXTRA + "pcConstraints");
			call.mediaConstraints = extras.getString(EXTRA + "mediaConstraints");
			call.gaeBaseUrl = extras.getString(EXTRA + "gaeBaseUrl");
			joinCall(call);
		} else {
			friendId = extras.getString(EXTRA + "callerId");
			friendName = extras.getString(EXTRA + "callerName");
			// The callee has no call data yet; answerCall fetches it, and joinCall runs only after
			// the reply.
			answerCall(extras.getInt(EXTRA + "version"));
		}
		((TextView) findViewById(R.id.textViewFrndName)).setText(friendName);
	}

	/**
	 * Tells the server that this user, the callee, answers; its reply is the call's data.
	 */
	private void answerCall(int version) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		GsonClasses.CallResponseReq reqJson = new GsonClasses.CallResponseReq();
		reqJson.callerId = friendId;
		reqJson.calleeId = prefs.getString("userId", null);
		reqJson.hasAnswered = true;
		reqJson.version = version;
		final String jsonStr = new Gson().toJson(reqJson, GsonClasses.CallResponseReq.class);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The token lookup and the post both block, so both run here. An unreachable
				// server or a non-200 reply becomes a null result.
				try {
					String token = ServerUtilities.getCloudEndPointsToken(getApplicationContext());
					return ServerUtilities.post("https://videocalling.example/callresponse", jsonStr, token);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String param) {
				GsonClasses.CallResponseRes call = null;
				try {
					// Gson returns null for a null string, and malformed JSON throws, which the
					// catch turns into a null call as well.
					call = new Gson().fromJson(param, GsonClasses.CallResponseRes.class);
				} catch (RuntimeException e) {
				}
				// A reply without channelToken cannot open the channel, so it is handled like no
				// reply: a toast, and the screen closes.
				if (call == null || call.channelToken == null) {
					Toast.makeText(VideoDemoActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				joinCall(call);
			}
		}.execute();
	}

	private void joinCall(GsonClasses.CallResponseRes call) {
		gaeBaseUrl = call.gaeBaseUrl;

		// ICE servers come from two places. Each pcConfig iceServers entry supplies its own urls,
		// with username and credential defaulting to empty strings. Each turnData uri shares the
		// turn object's username and password.
		List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
		JsonObject pcConfig = parse(call.pcConfig);
		if (pcConfig.has("iceServers")) {
			for (JsonElement server : pcConfig.getAsJsonArray("iceServers")) {
				JsonObject s = server.getAsJsonObject();
				iceServers.add(new PeerConnection.IceServer(s.get("urls").getAsString(),
						s.has("username") ? s.get("username").getAsString() : "",
						s.has("credential") ? s.get("credential").getAsString() : ""));
			}
		}
		JsonObject turn = parse(call.turnData);
		if (turn.has("uris")) {
			for (JsonElement uri : turn.getAsJsonArray("uris")) {
				// Username and password are read without a has check, so a turn object with uris
				// must carry both.
				iceServers.add(new PeerConnection.IceServer(uri.getAsString(), turn.get("username").getAsString(),
						turn.get("password").getAsString()));
			}
		}

		PeerConnectionFactory factory = new PeerConnectionFactory();
		// parse turns a null or empty string into an empty object, so absent constraints give an
		// empty MediaConstraints rather than an error.
		pc = factory.createPeerConnection(iceServers, constraints(parse(call.pcConstraints)), pcObserver);

		JsonObject media = parse(call.mediaConstraints);
		MediaStream stream = factory.createLocalMediaStream("ARDAMS");
		// For mediaConstraints {"video": true, "audio": false}, isWanted gives true then false:
		// the stream gets a video track with empty constraints and no audio track.
		if (isWanted(media.get("video"))) {
			stream.addTrack(factory.createVideoTrack("ARDAMSv0",
					factory.createVideoSource(VideoCapturer.create(null), constraints(media.get("video")))));
		}
		if (isWanted(media.get("audio"))) {
			stream.addTrack(factory.createAudioTrack("ARDAMSa0",
					factory.createAudioSource(constraints(media.get("audio")))));
		}
		pc.addStream(stream);

		channel = new ChannelClient(gaeBaseUrl, call.channelToken, new ChannelClient.MessageHandler() {
			@Override
			public void onMessage(final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onChannelMessage(message);
					}
				});
			}
		});

		if (isCaller) {
			// The callee never offers; it answers the offer that arrives over the channel.
			pc.createOffer(sdpObserver, new MediaConstraints());
		}
	}

	private void onChannelMessage(String message) {
		if (pc == null) {
			return;
		}
		JsonObject json = JsonParser.parseString(message).getAsJsonObject();
		String type = json.get("type").getAsString();
		if (type.equals("candidate")) {
			pc.addIceCandidate(new IceCandidate(json.get("id").getAsString(), json.get("label").getAsInt(),
					json.get("candidate").getAsString()));
		} else if (type.equals("offer") || type.equals("answer")) {
			pc.setRemoteDescription(sdpObserver, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
					json.get("sdp").getAsString()));
			// An offer needs a reply, created after the remote description is set, while an answer
			// ends the exchange here.
			if (type.equals("offer")) {
				pc.createAnswer(sdpObserver, new MediaConstraints());
			}
		} else if (type.equals("bye")) {
			// A received bye ends the call locally without sending one back.
			endCall();
		}
	}

	/**
	 * Posts a signalling message to the friend, as GcmIntentService posts "bye".
	 */
	private void sendMessage(String msg, Boolean checkRemoteConn) {
		GsonClasses.Message message = new GsonClasses.Message();
		// checkRemoteConn is true for SDP and candidates and null for the bye. A failed post is
		// dropped and never retried.
		message.id = friendId;
		message.msg = msg;
		message.checkRemoteConn = checkRemoteConn;
		final String jsonStr = new Gson().toJson(message, GsonClasses.Message.class);
		final String remoteUrl = gaeBaseUrl + "message";
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ServerUtilities.post(remoteUrl, jsonStr, null);
				} catch (IOException e) {
				}
				return null;
			}
		}.execute();
	}

	public void hangUp(View view) {
		sendMessage("{\"type\": \"bye\"}", null);
		endCall();
	}

	@Override
	public void onBackPressed() {
		// Back hangs up instead of finishing directly, so the friend gets the bye.
		hangUp(null);
	}

	private void endCall() {
		if (channel != null) {
			channel.close();
		}
		if (pc != null) {
			pc.close();
			pc = null;
		}
		finish();
	}

	private static JsonObject parse(String json) {
		return json == null || json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
	}

	/** Constraints given as true, false or {"mandatory": {...}, "optional": [{...}]}. */
	private static boolean isWanted(JsonElement constraint) {
		// A missing element is false, a primitive is its boolean value, and an object, even an
		// empty one, is true.
		return constraint != null && (!constraint.isJsonPrimitive() || constraint.getAsBoolean());
	}

	private static MediaConstraints constraints(JsonElement json) {
		MediaConstraints constraints = new MediaConstraints();
		// Anything but an object, such as true, yields empty constraints. For {"mandatory": {"k":
		// 1}, "optional": [{"a": "x"}, {"b": "y"}]}, mandatory gets one pair ("k", "1") and
		// optional gets two, in order; values go through getAsString.
		if (json != null && json.isJsonObject()) {
			JsonObject o = json.getAsJsonObject();
			if (o.has("mandatory")) {
				for (Map.Entry<String, JsonElement> pair : o.getAsJsonObject("mandatory").entrySet()) {
					constraints.mandatory.add(new MediaConstraints.KeyValuePair(pair.getKey(), pair.getValue().getAsString()));
				}
			}
			if (o.has("optional")) {
				for (JsonElement optional : o.getAsJsonArray("optional")) {
					for (Map.Entry<String, JsonElement> pair : optional.getAsJsonObject().entrySet()) {
						constraints.optional.add(new MediaConstraints.KeyValuePair(pair.getKey(), pair.getValue().getAsString()));
					}
				}
			}
		}
		return constraints;
	}
}
