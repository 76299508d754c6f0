package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' availability check (Google's services, not to be had here): the
 * device has Play services unless a test sets another code in availability.
 */
public class GooglePlayServicesUtil {

	public static int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}

	/**
	 * Ignores requestCode and has no button, unlike the real dialog, which leads to fixing the
	 * services.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services are missing, disabled or out of date (" + errorCode + ").").create();
	}
}
