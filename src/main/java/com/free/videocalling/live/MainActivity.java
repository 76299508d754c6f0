/*
 * Runs the app's start-up and call-placing flow. It checks Google Play services, gets a GCM
 * registration id, gets the user's identity from a Facebook login activity, and posts both to the
 * server before opening the user home screen. A friend picked there is sent to the server to start
 * a call, and the reply either starts a 25-second "could not connect" timer or shows an invite
 * button. Registration state, identity and callee id persist in default SharedPreferences under
 * the PROPERTY_* keys. Each AsyncTask's onPostExecute carries the chain on, on the UI thread.
 */
package com.free.videocalling.live;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Collection;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Request code passed to the Play services error dialog when the missing services can be fixed
	 * by the user.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Keys in the default SharedPreferences that keep registration and identity across launches.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_USER_ID = "userId";
	private static final String PROPERTY_USER_NAME = "userName";
	private static final String PROPERTY_USER_EMAIL = "userEmail";
	private static final String PROPERTY_IS_REGISTERED_WITHUS = "isRegisteredWithUs";
	private static final String PROPERTY_CALLEE_ID = "calleeId";
	
	/**
	 * Request codes that tell onActivityResult which child activity has returned.
	 */
	private static final int FB_LOGIN_ACTIVITY = 2;
	private static final int USER_HOME_ACTIVITY = 1;
	
	private Context context;
	private String userId = null;
	private String userName = null;
	private String userEmail = null;
	private String friendId = null;
	private String friendName = null;
	
	private ProgressDialog progressDialog;
	
	GoogleCloudMessaging gcm;
	
	String regId;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Number of call timers still pending: each accepted call request adds one and each timer
	 * removes one when it fires. Only the timer that brings it to zero shows the error, so a newer
	 * call hides older timeouts. Two calls placed 10 s apart: the first timer fires at 25 s and
	 * leaves 1, so nothing is shown; the second fires at 35 s, leaves 0, and the error appears.
	 */
	private int countForCallsMade = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    InterstitialAdControl.count = 0;
	    
	    NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any incoming-call notification still posted under IncomingCallActivity's id.
		nMgr.cancel(IncomingCallActivity.NOTIFICATION_ID);
	    
	    context = getApplicationContext();
	    
		gcm = GoogleCloudMessaging.getInstance(this);
		
		// On failure checkPlayServices has already shown a dialog or finished the activity, so
		// nothing else happens here.
		if(checkPlayServices()){
			// The stored-user path needs both the server-registration flag and a registration id
			// that is still valid for this app version; otherwise registration runs again.
			if(IsRegisteredWithUs() && getRegistrationId(context) != ""){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				userId = prefs.getString(PROPERTY_USER_ID, null);
				UserDetails.userId = userId;
				// A missing stored user id sends the user back through Facebook login even though
				// the registration flag is set.
				if(userId == null){
					startFbLoginActivity();
				}
				else{
					userName = prefs.getString(PROPERTY_USER_NAME, null);
					userEmail = prefs.getString(PROPERTY_USER_EMAIL, null);
					startUserHomeActivity();
				}
			}
			else{
				// Dismissed by registerWithOurServer, just before Facebook login starts, or when
				// registration fails and the activity finishes.
				progressDialog = ProgressDialog.show(MainActivity.this, "Registering", "Please wait...", true);
				registerInBackground();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Returns the cached id only while the stored version code matches the installed one, so after
	 * an app update it returns "" and registration runs again. For example, stored 5 and installed
	 * 6 gives "". As a side effect it fills regId, which later server requests read.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId == "") {
	        return "";
	    }
	    // The Integer.MIN_VALUE default makes a missing stored version fail the match.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	    	return "";
	    }
	    
	    regId = registrationId;
	    
	    return registrationId;
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * doInBackground returns "" on success or the IOException message on failure. onPostExecute
	 * then registers with the server if a user is stored, starts Facebook login if none is, or
	 * shows a toast and finishes.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                
	                // Clearing regId first means a failed register call leaves it null, and
	                // onPostExecute checks for that.
	                regId = null;
	                regId = gcm.register(SENDER_ID);
	                
	                // Persist the regID - no need to register again.
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	         
        	        int appVersion = getAppVersion(context);
        
        	        SharedPreferences.Editor editor = prefs.edit();
        	        // The id is stored with the version code so that getRegistrationId can reject
        	        // it after an update.
        	        editor.putString(PROPERTY_REG_ID, regId);
        	        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        	        editor.commit();
	            } catch (IOException ex) {
	                msg = ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        	if(msg == "" && regId != null){
	        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		
	        		userId = prefs.getString(PROPERTY_USER_ID, null);
	        		if(userId != null){
	        			userName = prefs.getString(PROPERTY_USER_NAME, null);
	        			userEmail = prefs.getString(PROPERTY_USER_EMAIL, null);
	        			GsonClasses.RegWithUsReq reqJson = new GsonClasses.RegWithUsReq();
	        			reqJson.id = userId;
	        			reqJson.email = userEmail;
	        			reqJson.name = userName;
	        			reqJson.regId = regId;
	        			
	        			Gson gson = new Gson();
	        	        String jsonStr = gson.toJson(reqJson, GsonClasses.RegWithUsReq.class);
	        			
	        			registerWithOurServer(jsonStr);
	        		}
	        		else{
	        			// The dialog is closed before login starts; the FB_LOGIN_ACTIVITY result
	        			// shows a new one.
	        			progressDialog.dismiss();
	        			startFbLoginActivity();
	        		}
	        	}
	        	else{
	        		progressDialog.dismiss();
	        		Toast.makeText(MainActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
					MainActivity.this.finish();
	        	}
	        }
	    }.execute(null, null, null);
	}
	
	/**
	 * Returns true when Play services are available. A fixable error shows the resolution dialog,
	 * and any other error finishes the activity.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
    /**
     * Back does not leave. It clears the stored callee id, hides the invite button and reopens the
     * user home screen.
     */
    @Override
    public void onBackPressed() {
    	setCalleeId("");
        Button msgFriendButton = (Button) findViewById(R.id.btnMsgYourFrnd);
        msgFriendButton.setVisibility(View.GONE);
    	startUserHomeActivity();
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case USER_HOME_ACTIVITY:
            // Closes any active Facebook session, then reads the friend picked in the user home
            // screen.
            Session session = Session.getActiveSession();
            if (session != null) {
                session.close();
            }
            getSelectedFriendData(resultCode);
            break;
        case FB_LOGIN_ACTIVITY:
        	// Login must return a userId extra; without it the activity shows a toast and
        	// finishes.
        	if(data != null && data.getExtras() != null && data.getExtras().getString("userId") != null){
        		userId = data.getExtras().getString("userId");
        		UserDetails.userId = userId;
        		userName = data.getExtras().getString("userName");
        		userEmail = data.getExtras().getString("userEmail");
        		
        		if(userId == null){
        			Toast.makeText(MainActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
        			finish();
        			return;
        		}
        		
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = prefs.edit();
    	        // The identity is persisted so the next launch can take the stored-user path in
    	        // onCreate.
    	        editor.putString(PROPERTY_USER_ID, userId);
    	        editor.putString(PROPERTY_USER_NAME, userName);
    	        editor.putString(PROPERTY_USER_EMAIL, userEmail);
    	        editor.commit();
    	        
    	        Session.getActiveSession().close();
    	        
    	        GsonClasses.RegWithUsReq reqJson = new GsonClasses.RegWithUsReq();
    			reqJson.id = userId;
    			reqJson.email = userEmail;
    			reqJson.name = userName;
    			// regId is the field filled earlier by registerInBackground or getRegistrationId.
    			reqJson.regId = regId;
    			
    			Gson gson = new Gson();
    	        String jsonStr = gson.toJson(reqJson, GsonClasses.RegWithUsReq.class);
    			
    	        // Dismissed when the server registration ends; on failure the activity also
    	        // finishes.
    	        progressDialog = ProgressDialog.show(MainActivity.this, "Registering", "Please wait...", true);
    	        
    			registerWithOurServer(jsonStr);
        	}
        	else{
        		Toast.makeText(MainActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
            	finish();
        	}
        	return;
        default:
            break;
        }
    }
	
	/**
	 * Posts the registration JSON and, on a non-empty reply with a non-empty regId and userId,
	 * sets the registered flag and opens the user home screen; any other outcome finishes the
	 * activity. The JSON goes in as the second of three execute arguments, so doInBackground reads
	 * params[1].
	 */
	private void registerWithOurServer(String jsonStr){
		
		 new AsyncTask<String, Void, String>() {
		        @Override
		        protected String doInBackground(String... params) {
		        	String msg = null;
		        	try {
		               String serverUrl = "https://videocalling.example/registeruser";
		               
		               String token = ServerUtilities.getCloudEndPointsToken(getApplicationContext());
		              
		               msg = ServerUtilities.post(serverUrl, params[1], token);
		            } catch (IOException e) {
		            }
		        	return msg;
		        }

		        @Override
		        protected void onPostExecute(final String param) {
		            
		        	if (param != null && !param.isEmpty()
		        			&& regId != null && regId != "" && userId != null && userId != ""){
		        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        		SharedPreferences.Editor editor = prefs.edit();
		        	    // IsRegisteredWithUs reads this flag, so the next onCreate skips
		        	    // registration.
		        	    editor.putBoolean(PROPERTY_IS_REGISTERED_WITHUS, true);
		        	    editor.commit();
		        	    progressDialog.dismiss();
		        	    startUserHomeActivity();
		        	}
		        	else{
		        		progressDialog.dismiss();
		        		Toast.makeText(MainActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
						MainActivity.this.finish();
		        	}
		        }
		    }.execute(null, jsonStr, null);
	}
	
	private boolean IsRegisteredWithUs(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    return prefs.getBoolean(PROPERTY_IS_REGISTERED_WITHUS, false);
	}
	
	/**
	 * Calls the first friend picked in FriendPickerApplication: it sends an InitiateCallReq and
	 * shows "Calling..." with the friend's name. An empty selection instead resets the call
	 * counter, clears the callee id and finishes, which ends the user-home loop.
	 */
	private void getSelectedFriendData(int resultCode){
		FriendPickerApplication application = (FriendPickerApplication) getApplication();
		
		Collection<GraphUser> selection = application.getSelectedUsers();
		if (selection != null && selection.size() > 0) {

			// When several users are picked, the first one from the collection's iterator is the
			// one called.
			GraphUser user = selection.iterator().next();

			friendId = user.getId();
			friendName = user.getName();
			
			// UserDetails.friendId is read again in initiateCall's callback to store the callee
			// id.
			UserDetails.friendId = friendId;
			
			GsonClasses.InitiateCallReq reqJson = new GsonClasses.InitiateCallReq();
			reqJson.calleeId = friendId;
			reqJson.callerId = userId;
			reqJson.callerName = userName;
			reqJson.version = 3;
			
			Gson gson = new Gson();
	        String jsonStr = gson.toJson(reqJson, GsonClasses.InitiateCallReq.class);
			
	        initiateCall(jsonStr);
			
			TextView callingStatus =  (TextView)findViewById(R.id.textViewCallingStatus);
			callingStatus.setText("Calling...");
			callingStatus.setVisibility(View.VISIBLE);
			
			TextView frndName =  (TextView)findViewById(R.id.textViewFrndName);
			frndName.setText(friendName);
			frndName.setVisibility(View.VISIBLE);
			
			TextView err =  (TextView)findViewById(R.id.textViewErr);
			err.setVisibility(View.GONE);
		}
		else{
			synchronized(this){
				countForCallsMade = 0;
			}
			setCalleeId("");
			MainActivity.this.finish();
		}
	}
	
	/**
	 * Stores the current callee id; "" means there is no current callee. commit writes it
	 * synchronously.
	 */
	private void setCalleeId(String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_CALLEE_ID, id);
        editor.commit();
	}
	
	/**
	 * Sends the call request off the UI thread, the same way registerWithOurServer does, and
	 * reacts to the parsed status in onPostExecute.
	 */
	private void initiateCall(String jsonStr){
		 new AsyncTask<String, Void, String>() {
		        @Override
		        protected String doInBackground(String... params) {
		        	String msg = null;
		        	try {
		               String serverUrl = "https://videocalling.example/initiatecall";
		               
		               String token = ServerUtilities.getCloudEndPointsToken(getApplicationContext());
		              
		               msg = ServerUtilities.post(serverUrl, params[1], token);
		            } catch (IOException e) {
		            }
		        	return msg;
		        }

		        @Override
		        protected void onPostExecute(final String param) {
		            
					GsonClasses.InitiateCallRes resp = null;

		        	// A null or empty reply skips parsing and falls through to "Could not reach".
		        	if (param != null && !param.isEmpty()){
		        		Gson gson = new Gson();

						try {
							resp = gson.fromJson(param, GsonClasses.InitiateCallRes.class);
						}
						catch (JsonSyntaxException e) {
							// A reply that is not valid JSON ends the activity.
							Toast.makeText(MainActivity.this, "something went wrong, try later...",
									Toast.LENGTH_SHORT).show();
							MainActivity.this.finish();
							return;
						}

						// Status 0 records the callee, counts the call and starts the timeout. The
						// return skips the "Could not reach" text below.
						if (resp.status == 0) {
							
							setCalleeId(UserDetails.friendId);
							
							final TextView err =  (TextView)MainActivity.this.findViewById(R.id.textViewErr);
							
							synchronized(this){
								countForCallsMade = countForCallsMade + 1;
							}
							
							// Show an error if no later call has been made when the timer runs out
							Runnable callTimerRunnable = new Runnable() {
								
								@Override
								public void run() {
									int count = 0;
									synchronized(this){
										countForCallsMade = countForCallsMade - 1;
										count = countForCallsMade;
									}

									// Only the timer that empties the counter changes the screen;
									// earlier timers just decrement it.
									if (count == 0) {
										try {
											TextView callingStatus = (TextView) MainActivity.this
													.findViewById(R.id.textViewCallingStatus);
											callingStatus.setVisibility(View.GONE);
											err.setText("could not connect to the user");
											err.setVisibility(View.VISIBLE);
										}
										catch (Exception e) {

										}
									}
								}
							};
							
							// The timer runs on the error view's handler and fires after 25000 ms,
							// which is 25 s.
							err.postDelayed(callTimerRunnable, 25000);
							
							return;
						}
						else if (resp.status == 1 || resp.status == 3) {
							final TextView err =  (TextView)MainActivity.this.findViewById(R.id.textViewErr);
							err.setText("user do not have this app installed");
							err.setVisibility(View.VISIBLE);
							
							final FacebookDialog.MessageDialogBuilder builder = 
							new FacebookDialog.MessageDialogBuilder(MainActivity.this)	
					        	.setLink("https://play.google.com/store/apps/details?id=com.free.videocalling.live")
					        	.setName("video calling application")
					    	    .setCaption("video calling application")
					    	    .setPicture("https://videocalling.example/static/icon_fb.png")
					    	    .setDescription("install this to video call me for free :-)");
							
							// Uses the Facebook message dialog when it can be shown, and otherwise
							// a plain-text share chooser with the same store link.
							if(builder.canPresent()) {
								Button msgFriendButton = (Button) findViewById(R.id.btnMsgYourFrnd);
					            msgFriendButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										FacebookDialog dialog = builder.build();
										
										dialog.present();
										
										// After the invite is sent the button and message are
										// hidden, so each reply yields at most one invite from
										// this screen.
										v.setVisibility(View.GONE);
										err.setVisibility(View.GONE);
									}
								});
					            msgFriendButton.setVisibility(View.VISIBLE);
							}
							else{
								Button msgFriendButton = (Button) findViewById(R.id.btnMsgYourFrnd);
					            msgFriendButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent sendIntent = new Intent();
										sendIntent.setAction(Intent.ACTION_SEND);
										sendIntent.putExtra(Intent.EXTRA_TEXT , "Hi, install this app to video call me for free : https://play.google.com/store/apps/details?id=com.free.videocalling.live");
										sendIntent.putExtra(Intent.EXTRA_SUBJECT , "Video Call Me For FREE");
								        sendIntent.setType("text/plain");
								        startActivity(Intent.createChooser(sendIntent,"Invite a friend"));
								        
								        v.setVisibility(View.GONE);
										err.setVisibility(View.GONE);
									}
								});
					            msgFriendButton.setVisibility(View.VISIBLE);
							}
						}
		        	}
		        	
		        	// Reached for an empty reply and for every status except 0.
		        	TextView callingStatus =  (TextView)MainActivity.this.findViewById(R.id.textViewCallingStatus);
		        	callingStatus.setText("Could not reach");
		        }
		    }.execute(null, jsonStr, null);
	}
	
	/**
	 * Its result comes back to onActivityResult under FB_LOGIN_ACTIVITY.
	 */
	private void startFbLoginActivity(){
		Intent intent = new Intent(this, FbLoginActivity.class);
		this.startActivityForResult(intent, FB_LOGIN_ACTIVITY);
	}
	
	/**
	 * Its result comes back under USER_HOME_ACTIVITY, where the picked friend is read and called.
	 */
	private void startUserHomeActivity() {
	    Intent intent = new Intent(this, UserHome.class);
	    PickFriendsActivity.populateParameters(intent, null, false, true);
	    startActivityForResult(intent, USER_HOME_ACTIVITY);
	}
}
