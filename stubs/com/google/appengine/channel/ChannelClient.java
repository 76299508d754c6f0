package com.google.appengine.channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for App Engine's channel client (the push of messages from the server to a device): until
 * it is closed, it asks the server at baseUrl every 100 ms for what was sent to the user of its
 * token, one message a line. It stops when the server cannot be reached or refuses the token.
 */
public class ChannelClient {

	public interface MessageHandler {
		void onMessage(String message);
	}

	private volatile boolean open = true;

	public ChannelClient(final String baseUrl, final String token, final MessageHandler handler) {
		new Thread(() -> {
			try {
				URL url = new URL(baseUrl + "_ah/channel?token=" + URLEncoder.encode(token, "UTF-8"));
				while (open) {
					try (BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
						for (String line; (line = in.readLine()) != null && open;) {
							handler.onMessage(line);
						}
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				open = false;
			}
		}, "channel").start();
	}

	public void close() {
		open = false;
	}
}
