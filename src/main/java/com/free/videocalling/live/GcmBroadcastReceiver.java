/*
 * Rewrites each received push to target GcmIntentService in this package and starts that service
 * through startWakefulService. That call holds a wake lock until the service releases it with
 * completeWakefulIntent.
 */
package com.free.videocalling.live;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each one, under a wake lock, to GcmIntentService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * The push being handled, for completeWakefulIntent.
	 */
	public static Intent intent;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
