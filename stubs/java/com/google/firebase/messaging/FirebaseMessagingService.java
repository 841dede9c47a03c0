/*
 * Stand-in for Firebase Cloud Messaging's service base (com.google.firebase.messaging), whose
 * served version lacks what the app builds on: the push host calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
