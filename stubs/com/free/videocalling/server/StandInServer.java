package com.free.videocalling.server;

import com.free.videocalling.live.GsonClasses;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/**
 * Stand-in for the app's server, https://videocalling.example/ (not to be had here): an HTTP server
 * on this machine's loopback that keeps in memory what it is told. It sends no pushes: the answer
 * push it would send a caller is kept for a run or a test to deliver as GCM does (answerFor).
 * start() points the app at it through the system property videocalling.server.
 */
public class StandInServer {

	/** Registered users by id. */
	public final Map<String, GsonClasses.RegWithUsReq> users = new ConcurrentHashMap<>();
	private final Map<String, String> channelUsers = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<String>> inboxes = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> answers = new ConcurrentHashMap<>();
	private final Gson gson = new Gson();
	private final HttpServer http;
	private final String base;

	private StandInServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://localhost:" + http.getAddress().getPort() + "/";
		route("/registeruser", body -> {
			GsonClasses.RegWithUsReq req = gson.fromJson(body, GsonClasses.RegWithUsReq.class);
			GsonClasses.RegWithUsRes res = new GsonClasses.RegWithUsRes();
			res.isNewUser = users.put(req.id, req) == null;
			return gson.toJson(res);
		});
		route("/initiatecall", body -> {
			GsonClasses.InitiateCallReq req = gson.fromJson(body, GsonClasses.InitiateCallReq.class);
			GsonClasses.InitiateCallRes res = new GsonClasses.InitiateCallRes();
			res.status = users.containsKey(req.calleeId) ? 0 : 1;
			return gson.toJson(res);
		});
		route("/callresponse", body -> {
			GsonClasses.CallResponseReq req = gson.fromJson(body, GsonClasses.CallResponseReq.class);
			GsonClasses.CallResponseRes call = new GsonClasses.CallResponseRes();
			call.turnData = "{\"username\":\"" + req.calleeId + "\",\"password\":\"" + UUID.randomUUID()
					+ "\",\"uris\":[\"turn:localhost:3478?transport=udp\"]}";
			call.pcConfig = "{\"iceServers\":[{\"urls\":\"stun:localhost:3478\"}]}";
			call.pcConstraints = "{\"optional\":[{\"DtlsSrtpKeyAgreement\":\"true\"}]}";
			call.mediaConstraints = "{\"audio\":true,\"video\":true}";
			call.gaeBaseUrl = base;
			Map<String, String> push = new ConcurrentHashMap<>();
			for (Map.Entry<String, JsonElement> field : gson.toJsonTree(call).getAsJsonObject().entrySet()) {
				push.put(field.getKey(), field.getValue().getAsString());
			}
			push.put("channelToken", channelToken(req.callerId));
			push.put("hasAnswered", String.valueOf(req.hasAnswered));
			push.put("calleeId", req.calleeId);
			push.put("version", String.valueOf(req.version));
			answers.put(req.callerId, push);
			call.channelToken = channelToken(req.calleeId);
			return gson.toJson(call);
		});
		route("/message", body -> {
			GsonClasses.Message message = gson.fromJson(body, GsonClasses.Message.class);
			inbox(message.id).add(message.msg);
			return "{}";
		});
		route("/_ah/channel", query -> {
			String user = channelUsers.get(query.substring(query.indexOf('=') + 1));
			StringBuilder lines = new StringBuilder();
			for (String message; user != null && (message = inbox(user).poll()) != null;) {
				lines.append(message).append('\n');
			}
			return user == null ? null : lines.toString();
		});
		http.start();
	}

	public static StandInServer start() throws IOException {
		StandInServer server = new StandInServer();
		System.setProperty("videocalling.server", server.base);
		return server;
	}

	public void stop() {
		http.stop(0);
		System.clearProperty("videocalling.server");
	}

	/** What was sent to a user and not yet taken by the user's channel. */
	public BlockingQueue<String> inbox(String userId) {
		return inboxes.computeIfAbsent(userId, id -> new LinkedBlockingQueue<>());
	}

	/** The data of the answer push for a caller whose call was answered, as GCM's extras. */
	public Map<String, String> answerFor(String callerId) {
		return answers.get(callerId);
	}

	private String channelToken(String userId) {
		String token = UUID.randomUUID().toString();
		channelUsers.put(token, userId);
		return token;
	}

	/** A POST's body, or a GET's query, goes to the handler; a null reply is a 404. */
	private void route(String path, Function<String, String> handler) {
		http.createContext(path, (HttpExchange exchange) -> {
			int status;
			String reply;
			try {
				String request = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
						: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				reply = handler.apply(request);
				status = reply == null ? 404 : 200;
			} catch (RuntimeException e) {
				status = 400;
				reply = String.valueOf(e);
			}
			byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
