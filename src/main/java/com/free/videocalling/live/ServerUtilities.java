/*
 * Wraps one JSON POST over HttpURLConnection and the lookup of a Google auth token. The token from
 * getCloudEndPointsToken is what post takes as its bearer token, and a null token just drops the
 * header.
 */
package com.free.videocalling.live;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * HTTP calls to the app's server. A request for https://videocalling.example/... goes to the base
 * address in the system property videocalling.server when that is set.
 */
public final class ServerUtilities {

	private static final String SERVER = "https://videocalling.example/";
	private static final String AUDIENCE = "audience:server:client_id:videocalling.example";

	/**
	 * Posts the JSON body, with the token as a bearer Authorization header when there is one, and
	 * returns the reply's body. Throws when the server cannot be reached or refuses.
	 */
	public static String post(String endpoint, String body, String token) throws IOException {
		String base = System.getProperty("videocalling.server");
		// Only endpoints that start with SERVER are redirected: for a base B, SERVER + "message"
		// becomes B + "message". Other addresses, such as a call's gaeBaseUrl, pass through
		// unchanged.
		if (base != null && endpoint.startsWith(SERVER)) {
			endpoint = base + endpoint.substring(SERVER.length());
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			if (token != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Any status but 200, including other 2xx codes, is treated as a failure.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
			InputStream in = conn.getInputStream();
			// The \A delimiter makes the whole body one token, and an empty body has no token and
			// gives an empty string.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String reply = scanner.hasNext() ? scanner.next() : "";
			in.close();
			return reply;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The Google sign-in token for the server, for the device's Google account; null when the
	 * device has none or sign-in fails.
	 */
	public static String getCloudEndPointsToken(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		// Only the first Google account is used, and any exception from getToken becomes null, not
		// only sign-in errors.
		if (accounts.length == 0) {
			return null;
		}
		try {
			return GoogleAuthUtil.getToken(context, accounts[0].name, AUDIENCE);
		} catch (Exception e) {
			return null;
		}
	}
}
