/*
 * Shows a ringing call screen over the lock screen and resolves the call by accept, ignore,
 * timeout or leaving the screen. onCreate rings or vibrates according to the current ringer mode,
 * registers a settings observer that can silence the ringer, and arms a 20-second timer. Accepting
 * starts VideoDemoActivity as the callee; ignoring, timing out or leaving while the screen is on
 * finishes the activity and completes the push intent kept in GcmBroadcastReceiver.intent. The
 * setNotification flag keeps onStop from posting an incoming-call notice after the call is
 * resolved.
 */
package com.free.videocalling.live;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends ActionBarActivity {

	/**
	 * The timeout's missed-call notice and onStop's incoming-call notice share this ID, so the
	 * later one replaces the earlier.
	 */
	public final static int NOTIFICATION_ID = 1234;
	private String callerId = null;
	private String callerName = null;
	private Integer version=1;
	private MediaPlayer mediaPlayer;
	/**
	 * True only while the call is unresolved; acceptCall, ignoreCall and the timeout clear it so
	 * the onStop they lead to posts nothing.
	 */
	private boolean setNotification = true;
	private Vibrator vibrator;
	/**
	 * Mode captured when ringing starts; stopRinger uses it to pick the player or the vibrator
	 * even if the mode has changed since.
	 */
	private int ringerMode;
	private SettingsContentObserver settingsContentObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_call);
		getActionBar().hide();

		// Shows the screen above the keyguard, wakes the display and keeps it lit while ringing.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle extras = getIntent().getExtras();
		callerId = extras.getString("com.free.videocalling.live.callerId");
		callerName = extras.getString("com.free.videocalling.live.callerName");
		// Bundle.getInt returns 0 when the extra is absent, so the field's starting value of 1 is
		// replaced by 0 in that case.
		version = extras.getInt("com.free.videocalling.live.version");
		TextView label=(TextView)findViewById(R.id.textLabel);
		label.setText("Video call from "+callerName);
		
		// Watches every Settings.System URI including descendants; the observer snapshots ring
		// volume and ringer mode now, and stopRinger unregisters it.
		settingsContentObserver = new SettingsContentObserver(this,
				new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true,
				settingsContentObserver);
		
		// Any failure loading or starting the ringtone is swallowed, leaving a silent screen with
		// the timeout still armed.
		try {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(this, alert);
				AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				ringerMode=audioManager.getRingerMode();
				if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					mediaPlayer.setLooping(true);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
				else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// Alternating off/on times in ms: 0 delay, 2000 on, 1000 off, 2000 on, 1000
					// off; repeat index 1 loops from the first 2000, giving a 6000 ms cycle.
					long[] pattern = { 0, 2000, 1000, 2000, 1000};
					vibrator.vibrate(pattern, 1);
				}
				
		} catch (Exception e) {
		}		
		// timer is static, so one left by an earlier instance is cancelled first; a cancelled
		// Timer takes no new tasks, hence a fresh one.
		cancelTimer();
		timer = new Timer();
		timerTask = new CallAnswerTimerTask();
		timerTask.callerName = callerName;
		// Fires after 20000 ms without an answer, on the Timer's own thread.
		timer.schedule(timerTask, 20000);
	}

	public void acceptCall(View view) {
		// Disabling the button keeps a second tap from starting the call screen twice.
		view.setEnabled(false);
		setNotification = false;
		stopRinger();
		// Stops the timeout from marking the call missed after it is accepted.
		cancelTimer();
		Intent i = new Intent(this, VideoDemoActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("com.free.videocalling.live.callerId", callerId);
		i.putExtra("com.free.videocalling.live.callerName", callerName);
		i.putExtra("com.free.videocalling.live.isCaller", false);
		i.putExtra("com.free.videocalling.live.version",version);

		startActivity(i);
	}

	public void ignoreCall(View view) {
		view.setEnabled(false);
		stopRinger();
		setNotification = false;
		cancelTimer();

		GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.intent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PowerManager powMgr = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// onStop also runs when the screen turns off; then the activity keeps ringing, and only
		// leaving it with the screen on turns the call into a notification.
		if (setNotification && powMgr.isScreenOn()) {
			stopRinger();
			sendNotification();
			GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.intent);
			finish();
		}
	}

	/**
	 * Tapping the notice opens VideoDemoActivity with the same extras acceptCall sends;
	 * FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held for request code
	 * 0.
	 */
	private void sendNotification() {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, VideoDemoActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("com.free.videocalling.live.callerId", callerId);
		intent.putExtra("com.free.videocalling.live.callerName", callerName);
		intent.putExtra("com.free.videocalling.live.isCaller", false);
		intent.putExtra("com.free.videocalling.live.version",version);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_stat_gcm)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_stat_gcm_large))
				.setContentTitle("Incoming call...")
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText("Video call from " + callerName))
				.setContentText("Video call from " + callerName);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void onBackPressed() {
		//do nothing here...the user can only ignore or accept the call!
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Unregisters the observer, then stops whichever output the starting ringer mode chose;
	 * nulling the player makes a repeated call skip the ring branch.
	 */
	private void stopRinger() {
		getApplicationContext().getContentResolver().unregisterContentObserver(
				settingsContentObserver);
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			if (vibrator != null)
				vibrator.cancel();
		}
	}
	/**
	 * The baseline volume and mode are read only in the constructor and never refreshed, so each
	 * Settings.System change is compared against the state when ringing began.
	 */
	public class SettingsContentObserver extends ContentObserver {
		int previousVolume;
		Context context;
		int previousRingerMode;

		public SettingsContentObserver(Context c, Handler handler) {
			super(handler);
			context = c;

			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			previousVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
			previousRingerMode = audio.getRingerMode();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
			int currentRingerMode = audio.getRingerMode();

			// Any change of ringer mode or ring volume silences the ringer
			if (currentRingerMode != previousRingerMode || currentVolume != previousVolume) {
				stopRinger();
			}
		}
	}
	
	/**
	 * Tapping this notice opens MainActivity, not the call screen; with the shared ID it replaces
	 * any incoming-call notice.
	 */
	private void missedCallNotification(String callerName){
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, MainActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder =
		new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_gcm)                        
		.setContentTitle("Missed call...")        
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText("Missed call from "+callerName))
		.setContentText("Missed call from "+callerName);
		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
	}
	
	CallAnswerTimerTask timerTask;
	public static Timer timer; 
	/**
	 * The static timer is shared by all instances; cancelling it drops the pending timeout.
	 */
	public static void cancelTimer(){
		if(timer!=null)
		timer.cancel();
	}
	
	class CallAnswerTimerTask extends TimerTask{
		public String callerName;
		/**
		 * setNotification is cleared before finish so the onStop that follows cannot replace this
		 * missed-call notice with an incoming-call one under the same ID.
		 */
		public void run(){
			  missedCallNotification(callerName);
			  setNotification = false;
			  stopRinger();
			  GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.intent);
			  finish();
		}
	}
	
}
