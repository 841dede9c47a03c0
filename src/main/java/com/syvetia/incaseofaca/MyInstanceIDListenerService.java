/*
 * Reacts to Firebase instance id token refreshes by sending the new token to the app server
 * through PushServerUtility. This happens only when PermissionHelper reports that phone state may
 * be read.
 */
package com.syvetia.incaseofaca;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obsator.incaseof.PermissionHelper;
import com.obsator.incaseof.PushServerUtility;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	private static final String TAG = "MyInstanceIDLService";
	
	/**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
    	
		// check for read phone permission granted
		final PermissionHelper ph = new PermissionHelper();
		// There is no else branch: without phone-state permission this callback does nothing and
		// the refreshed token is not sent from here.
		if (ph.canReadPhoneState()) {
			
			Log.v("MyInstanceIDListener", "I have permission to read phone, so going to register Firebase token");
			
			// we have this permission so try and register device with server
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			Log.d(TAG, "Refreshed token: " + refreshedToken);

	        // send the Instance ID token to the app server.
	        sendRegistrationToServer(refreshedToken);
		}
    }
    
	private void sendRegistrationToServer(String token) {
	    // send reg token to our web app server
	    PushServerUtility psu = new PushServerUtility(getApplicationContext());
	    // Uses the two-argument notifyServer with 7, whereas the ADM handler also passes true.
	    psu.notifyServer(token, 7);
	}
}
