/*
 * Turns each pushed cloud message into call actions on the IntentService worker thread. If
 * "hasAnswered" is true, the push either sends a bye message or launches VideoDemoActivity as the
 * caller with the connection settings it carries. The bye path runs when its calleeId differs from
 * the callee ID saved in preferences: it waits ten seconds, then posts a bye message for that
 * callee to the server. A push with no "hasAnswered" is an incoming call: the intent is saved in
 * the static GcmBroadcastReceiver.intent and IncomingCallActivity is started, and that activity
 * completes the intent later.
 */
package com.free.videocalling.live;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class GcmIntentService extends IntentService{
	
	public static final int NOTIFICATION_ID = 1234;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Preference key read by getCalleeId; the value must match an answered push's calleeId for the
	 * call to open on this device.
	 */
	private static final String PROPERTY_CALLEE_ID = "calleeId";
	
	public GcmIntentService(){
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm=GoogleCloudMessaging.getInstance(this);
		
		String messageType=gcm.getMessageType(intent);
		
		if(!extras.isEmpty()){
			// Other message types skip all call handling and go straight to the completion step at
			// the bottom.
			if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				String answered = extras.getString("hasAnswered", null); 
				// A push without this key is handled as a new incoming call by the else branch
				// below.
				if(answered!=null){
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// value, such as "false" or "1", does nothing here and just reaches the final
					// completion step.
					boolean hasAnswered = Boolean.valueOf(answered);
					if(hasAnswered){
						String calleeId = extras.getString("calleeId");
						// getCalleeId returns "" when nothing is saved, and equalsIgnoreCase is
						// false for a null argument, so a push with no calleeId always takes this
						// bye branch.
						if (!this.getCalleeId().equalsIgnoreCase(calleeId)) {
							// The answer came for another callee: tell it to hang up
							GsonClasses.Message msg=new GsonClasses.Message();
							// msg holds nested JSON as a string, so the posted body becomes
							// {"id":"<calleeId>","msg":"{\"type\": \"bye\"}"}; checkRemoteConn
							// stays null and Gson leaves it out.
							msg.msg="{\"type\": \"bye\"}";
							msg.id=calleeId;
							
							// "message" is appended with no separator, so gaeBaseUrl must end in a
							// slash to form the right path.
							final String remoteUrl = extras.getString("gaeBaseUrl")+"message";

							Gson g=new Gson();
							
							try {
								// The sleep holds this service's single worker thread for ten
								// seconds, so pushes queued behind it wait too.
								Thread.sleep(10000);
								ServerUtilities.post(remoteUrl, g.toJson(msg, GsonClasses.Message.class), null);
								// Both returns bypass the completion step at the bottom, so the
								// finally block completes the intent here and
								// GcmBroadcastReceiver.intent keeps its earlier value.
								return;
							} catch(Exception e){
								return;
							} finally {
								GcmBroadcastReceiver.completeWakefulIntent(intent);
							}
							
						}
						else {
							// The saved callee ID matches, so the call screen opens as the caller,
							// with every connection value from the push copied under the app's
							// extra-key prefix.
							Intent i=new Intent(this, VideoDemoActivity.class);
							i.putExtra("com.free.videocalling.live.isCaller", true);
							i.putExtra("com.free.videocalling.live.hasAnswered", true);
							String otherUserId = extras.getString("calleeId");
							i.putExtra("com.free.videocalling.live.friendId", otherUserId);
							
							String channelToken=extras.getString("channelToken", null);
							i.putExtra("com.free.videocalling.live.channelToken", channelToken);
							
							// turnData falls back to an empty string, while the other missing
							// values are passed on as null.
							String turnData=extras.getString("turnData", "");
							i.putExtra("com.free.videocalling.live.turnData", turnData);
							
							String pcConfig = extras.getString("pcConfig", null);
							i.putExtra("com.free.videocalling.live.pcConfig", pcConfig);
							
							String pcConstraints = extras.getString("pcConstraints", null);
							i.putExtra("com.free.videocalling.live.pcConstraints", pcConstraints);
							
							String mediaConstraints = extras.getString("mediaConstraints", null);
							i.putExtra("com.free.videocalling.live.mediaConstraints", mediaConstraints);
							
							String gaeBaseUrl = extras.getString("gaeBaseUrl", null);							
							i.putExtra("com.free.videocalling.live.gaeBaseUrl", gaeBaseUrl);
							
							// version must be a decimal integer string; Integer.parseInt throws
							// NumberFormatException when it is missing or malformed, before the
							// activity starts.
							int version=Integer.parseInt(extras.getString("version"));
							i.putExtra("com.free.videocalling.live.version", version);
							
							// NEW_TASK is required to start an activity from a Service context;
							// CLEAR_TASK drops the app's existing task so the call screen starts
							// alone.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

							startActivity(i);
						}
					}
				}
				else{
					// Saved before the activity starts so the check at the end skips completion;
					// IncomingCallActivity completes this intent when the call is ignored, times
					// out or turns into a notification.
					GcmBroadcastReceiver.intent=intent;
					Intent incomingCallIntent = new Intent(this, IncomingCallActivity.class);
					
					String callerId = extras.getString("callerId");
					incomingCallIntent.putExtra("com.free.videocalling.live.callerId", callerId);
					String callerName=extras.getString("callerName");
					incomingCallIntent.putExtra("com.free.videocalling.live.callerName", callerName); 
					// Same rule as above: a missing or non-numeric version throws before the
					// ringing screen appears.
					int version=Integer.parseInt(extras.getString("version"));
					incomingCallIntent.putExtra("com.free.videocalling.live.version", version);
					incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					
					startActivity(incomingCallIntent);
				}
			}
		}
		// Only an incoming call leaves its push for IncomingCallActivity to complete. Every path
		// except the early returns overwrites the stored intent with the latest one.
		if (GcmBroadcastReceiver.intent != intent) GcmBroadcastReceiver.completeWakefulIntent(intent);
		GcmBroadcastReceiver.intent=intent;
	}
	
	private void sendNotification(Bundle extras){
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, VideoDemoActivity.class);
				
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("com.free.videocalling.live.callerId", extras.getString("callerId"));
		intent.putExtra("com.free.videocalling.live.callerName", extras.getString("callerName"));
		intent.putExtra("com.free.videocalling.live.isCaller", false);
		int version=Integer.parseInt(extras.getString("version"));
		intent.putExtra("com.free.videocalling.live.version", version);
		
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
       
        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_gcm)                        
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm_large))
        .setContentTitle("Incoming call...")        
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText("Video call from "+extras.getString("callerName")))
        .setContentText("Video call from "+extras.getString("callerName"));                
        
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
     }
	
	/**
	 * Reads the saved callee ID from default shared preferences, giving "" when none is stored.
	 */
	private String getCalleeId (){
		  SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		  return prefs.getString(PROPERTY_CALLEE_ID,"");
		}
	
	private void cancelNotification(String callerName){
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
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
	
	public static void cancelTimer(){
		if(timer!=null)
		timer.cancel();
	}
	
	public static Timer timer; 
	CallAnswerTimerTask timerTask;
	
	class CallAnswerTimerTask extends TimerTask{
		public String callerName;
		public void run(){
			cancelNotification(callerName);
		}
	}
	
}
