package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's peer connection: no media flows. It writes its session descriptions as SDP
 * text, an m= line for each local track, and an ICE candidate for each m= line of its local
 * description; once both descriptions are set it reports the remote stream, a track for each m=
 * line of the remote description.
 */
public class PeerConnection {

	public interface Observer {
		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<>();
	private SessionDescription local;
	private SessionDescription remote;
	private boolean connected;

	PeerConnection(Observer observer) {
		this.observer = observer;
	}

	public boolean addStream(MediaStream stream) {
		return localStreams.add(stream);
	}

	/**
	 * Calls back at once on the caller's thread and ignores the constraints; WebRTC answers later
	 * from its own thread.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (remote == null || remote.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("no remote offer to answer");
		} else {
			sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
		}
	}

	/**
	 * Reports one made-up host candidate per m= line at once; WebRTC gathers real ones later.
	 */
	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		local = sdp;
		sdpObserver.onSetSuccess();
		List<String> media = mediaLines(sdp);
		for (int i = 0; i < media.size(); i++) {
			observer.onIceCandidate(new IceCandidate(media.get(i), i,
					"candidate:" + i + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
		}
		connect();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		remote = sdp;
		sdpObserver.onSetSuccess();
		connect();
	}

	/**
	 * Accepts any candidate once a remote description is set; WebRTC can reject one it cannot
	 * parse or use.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		return remote != null;
	}

	public void close() {
		local = null;
		remote = null;
	}

	private void connect() {
		if (connected || local == null || remote == null) {
			return;
		}
		connected = true;
		MediaStream stream = new MediaStream("remote");
		for (String kind : mediaLines(remote)) {
			if (kind.equals("video")) {
				stream.addTrack(new VideoTrack("remote-video"));
			} else if (kind.equals("audio")) {
				stream.addTrack(new AudioTrack("remote-audio"));
			}
		}
		observer.onAddStream(stream);
	}

	private String localSdp() {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
				.append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (MediaStream stream : localStreams) {
			for (AudioTrack track : stream.audioTracks) {
				sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
			}
			for (VideoTrack track : stream.videoTracks) {
				sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
			}
		}
		return sdp.toString();
	}

	/** The media kind of each m= line. */
	private static List<String> mediaLines(SessionDescription sdp) {
		List<String> kinds = new ArrayList<>();
		for (String line : sdp.description.split("\r?\n")) {
			if (line.startsWith("m=")) {
				kinds.add(line.substring(2).split(" ")[0]);
			}
		}
		return kinds;
	}
}
