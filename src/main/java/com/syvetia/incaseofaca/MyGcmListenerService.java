/*
 * Also receives Firebase messages. It copies the data map into a Bundle and builds a notification
 * that opens MainActivity with the plan guid, event name, action, title and body as extras. The
 * collapse_key field, parsed as an integer, becomes both the notification id and the PendingIntent
 * request code, so messages sharing a key replace each other. A missing or non-numeric key falls
 * back to 0. Any notification payload is ignored, and the default system sound is used.
 */
package com.syvetia.incaseofaca;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsator.incaseof.MainActivity;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {
 
	private static final String TAG = "MyGcmListenerService";
	
    /**
     * Called when message is received.
     *
     * @param remoteMessage The message: its sender, and its data as key/value pairs, which are
     *             read here from a Bundle.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Bundle data = new Bundle();
        // Every data entry is copied into the Bundle, so getString below returns null for any key
        // the message lacks.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        Log.d(TAG, "From: " + from);
        String msgtitle = getString(R.string.icoAppShortName);
        String msgbody = data.getString("msgbody");
        String planGuid = data.getString("planguid");
        String eventName = data.getString("eventname");
        String action = data.getString("action");
        // The key is parsed whole, with no split at a dot. "12" gives id 12, while "12.3" fails to
        // parse and falls back to 0.
        String collapse_key = data.getString("collapse_key");
        
	    // a message without a numeric collapse key takes notification 0, as a Firebase message does
	    int collapse_int = 0;
	    try {
	        collapse_int = Integer.parseInt(collapse_key);
	    } catch (NumberFormatException e) {
	        // no key, or not a number: notification 0
	    }

	    NotificationManager notificationManager = 
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	    // Intent to launch an activity when the extended text is clicked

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
	    
	    // we need a requestCode so we can update and remove the specific pending intent later without affecting other pending intents
		PendingIntent pendingIntent = PendingIntent.getActivity(this, collapse_int, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                     
	    // DEFAULT_SOUND plays the system notification sound rather than the app's alert tone used
	    // by the other handlers.
	    Notification notification = (new NotificationCompat.Builder(this)
		        .setContentTitle(msgtitle)
		            .setContentText(msgbody)
		            .setSmallIcon(R.drawable.noti_ico_arrows)
		            .setDefaults(Notification.DEFAULT_SOUND)
		            .setAutoCancel(true)
		            .setContentIntent(pendingIntent)
		            .build());
	    // Posting under collapse_int replaces a notification already showing with the same id, so
	    // messages sharing a collapse key show as one.
	    notificationManager.notify(collapse_int, notification);
    }
}
