/*
 * Receives Firebase Cloud Messaging messages. Any data payload schedules MyJobService through
 * FirebaseJobDispatcher. When the message carries no notification payload, its msgbody, action and
 * planguid data fields are turned into a local notification that opens MainActivity with them as
 * extras. Every notification uses id 0 and request code 0, so each new one replaces the previous
 * notification and its pending intent.
 */
package com.syvetia.incaseofaca;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsator.incaseof.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    	
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Notification messages
        // are only received here in onMessageReceived when the app is in the foreground.
        
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // A data payload always schedules the job, whether or not a local notification is
            // built below.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            
            // Kick off a job using Job Dispatcher
            scheduleJob();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // When a notification payload is present, only its body is logged; no local
            // notification is built from the data fields.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            String msgbody = remoteMessage.getData().get( "msgbody" );
            String action = remoteMessage.getData().get( "action" );
            String planguid = remoteMessage.getData().get( "planguid" );
            // Only a non-empty msgbody produces a notification. A null or empty body is just
            // logged.
            if (msgbody != null) {
            	if (msgbody.length() > 0) {
            		sendNotification(msgbody, planguid, action);
            	} else {
            		Log.v("MyFirebaseMsgService", "msgbody length is " + msgbody.length());
            	}
            } else {
            	Log.v("MyFirebaseMsgService", "msgbody is null");
            }
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // GooglePlayDriver schedules through Google Play services. The job sets no trigger or
        // constraints here, only the service class and a fixed tag.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Logs that a short lived task is done.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param msgbody FCM message body received.
     * @param planGuid plan guid passed on to the main activity.
     * @param action action passed on to the main activity.
     */
    private void sendNotification(String msgbody, String planGuid, String action) {
    	
        Intent intent = new Intent(this, MainActivity.class);
        String msgtitle = getString(R.string.icoAppShortName);
					
		// CLEAR_TOP brings an existing MainActivity to the top and removes the activities above
		// it, instead of stacking a new copy over them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

		Uri rdsSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_tone);

		// The extras use the same keys as the ADM and GCM handlers (PubGUID, action, msgtitle,
		// msgbody), so MainActivity reads a single format. No eventname is sent from this path.
		if (planGuid != null) {
	    	intent.putExtra("PubGUID", planGuid);
	    }
	    if (action != null) {
	    	intent.putExtra("action", action);
	    }
	    if (msgtitle != null) {
	    	intent.putExtra("msgtitle", msgtitle);
	    }
	    if (msgbody != null) {
	    	intent.putExtra("msgbody", msgbody);
	    }

        // FLAG_ONE_SHOT lets this pending intent fire only once. Because the request code is
        // always 0, UPDATE_CURRENT makes a newer message overwrite the extras of one that has not
        // fired yet.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.noti_ico_arrows)
                .setContentTitle(msgtitle)
                .setContentText(msgbody)
                .setAutoCancel(true)
                .setSound(rdsSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, each new message replaces the notification that is still showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
