/*
 * Handles Amazon Device Messaging callbacks. Registration and unregistration pass the id to
 * PushServerUtility with 7 and with 0 respectively. Each incoming message becomes a notification
 * that opens MainActivity, with the message fields as extras. The consolidation key, cut to its
 * part before the first dot and parsed as an integer, serves as both the notification id and the
 * PendingIntent request code, so messages with the same key replace one another. The nested
 * Receiver routes ADM broadcasts to this handler class.
 */
package com.syvetia.incaseofaca;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.obsator.incaseof.MainActivity;
import com.obsator.incaseof.PushServerUtility;

@SuppressLint("Instantiatable")
public class MyADMMessageHandler extends ADMMessageHandlerBase {
	
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * The system needs this no-argument constructor to create the service; it names the handler
	 * after its own class.
	 */
	public MyADMMessageHandler() {
		 super(MyADMMessageHandler.class.getName());
	 }

	public MyADMMessageHandler(final String className) {
		 super(className);
	 }
	 
	 @Override
	 protected void onRegistered(final  String newRegistrationId) {
		 Log.d("ADM", " registered " + newRegistrationId);
		 // Passes the new id with 7 and true; onUnregistered sends the old id with 0 and the same
		 // true flag.
		 PushServerUtility psu = new PushServerUtility(MyApplication.getAppContext());
		 psu.notifyServer(newRegistrationId, 7, true);
	 }

	 @Override
	 protected void onUnregistered(final  String registrationId) {
		 Log.d("ADM", " unregistered " + registrationId);
		 PushServerUtility psu = new PushServerUtility(MyApplication.getAppContext());
		 psu.notifyServer(registrationId, 0, true);
	 }

	 @Override
	 protected void onRegistrationError(final  String errorId) {
		 Log.d("ADM", " error Id " + errorId);
		 
	 }
	 
	 @Override
	 protected void onMessage(final  Intent intent) {
	        Bundle extras = intent.getExtras();
	        String msgtitle = getString(R.string.icoAppShortName);
	        String msgbody = extras.getString("msgbody");
	        String planGuid = extras.getString("planguid");
	        String eventName = extras.getString("eventname");
	        String action = extras.getString("action");
	        String collapse_key = extras.getString("consolidationKey");
	        
	        // only the part before the first dot is used as the notification id
	        if (collapse_key != null && collapse_key.contains(".")) {
		    	  
	    	    // For a key "42.7", splitting on a literal dot gives ["42", "7"], so the id
	    	    // becomes 42. A key such as "abc" fails to parse below and falls back to 0.
	    	    String value[] = collapse_key.split("\\.");
	    	  	collapse_key = value[0];
	    	}
	        
		    // a message without a numeric consolidation key takes notification 0
		    int collapse_int = 0;
		    try {
		        collapse_int = Integer.parseInt(collapse_key);
		    } catch (NumberFormatException e) {
		        // no key, or not a number: notification 0
		    }

		    NotificationManager notificationManager = 
		            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		    // Intent to launch an activity when the extended text is clicked
		   
			Uri rdsSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_tone);


		    // Only non-null fields are added as extras, so MainActivity sees a missing extra
		    // rather than a null one. The plan guid travels under the key PubGUID.
		    Intent notificationIntent = new Intent(this, MainActivity.class);
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    
		    if (planGuid != null) {
		    	notificationIntent.putExtra("PubGUID", planGuid);
		    }
		    if (eventName != null) {
		    	notificationIntent.putExtra("eventname", eventName);
		    }
		    if (action != null) {
		    	notificationIntent.putExtra("action", action);
		    }
		    if (msgtitle != null) {
		    	notificationIntent.putExtra("msgtitle", msgtitle);
		    }
		    if (msgbody != null) {
		    	notificationIntent.putExtra("msgbody", msgbody);
		    }
		    Log.v("notificationIntent", notificationIntent.toString());
		    		    		    
		    // we need a requestCode so we can update and remove the specific pending intent later without affecting other pending intents
			PendingIntent pendingIntent = PendingIntent.getActivity(this, collapse_int, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                         
		    // The sound is the app's raw alert_tone resource, addressed by an android.resource
		    // URI. Auto-cancel removes the notification once it is tapped.
		    Notification notification = (new NotificationCompat.Builder(this)
			        .setContentTitle(msgtitle)
			            .setContentText(msgbody)
			            .setSmallIcon(R.drawable.ic_launcher)
			            .setSound( rdsSound )
			            .setAutoCancel(true)
			            .setContentIntent(pendingIntent)
			            .build());
		    // Posting under collapse_int replaces any notification already showing with that id.
		    // FLAG_UPDATE_CURRENT likewise refreshes the extras of the matching PendingIntent.
		    notificationManager.notify(collapse_int, notification);
	 }
	
	 /**
	  * Broadcast receiver bound to MyADMMessageHandler, so ADM intents are forwarded to that
	  * handler's callbacks.
	  */
	 public static class Receiver extends ADMMessageReceiver {
		 
		 public Receiver() {
			 super(MyADMMessageHandler.class);
		 }
		 
	 }

}
