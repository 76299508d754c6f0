package com.google.android.gms.auth;

import android.content.Context;

/** Stand-in for Google sign-in (not rebuilt here): the token names the account and the scope. */
public class GoogleAuthUtil {

	/**
	 * Builds the token locally, unlike Google's, which fetches one.
	 */
	public static String getToken(Context context, String accountName, String scope) {
		return accountName + " " + scope;
	}
}
