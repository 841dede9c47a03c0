/*
 * Checks and requests the app's runtime permissions against the activity returned by
 * SplashActivity.myActivity(), which every method needs; when it is null, every check fails.
 * askAllPermissions collects the permissions not yet granted and, on Android M or later, asks for
 * all of them in one request. The can… methods each test a single permission and return its
 * current grant state without asking the user.
 */
package com.obsator.incaseof;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

public class PermissionHelper {
		
public int askAllPermissions() {
	// Returns 0 if all permissions were already granted, the number of permissions not yet granted
	// if there are any, or 999 if no activity is found.
	// Keep the list below in step with the permissions listed in the manifest.
	
	Activity activity = SplashActivity.myActivity();
	// Counts every ungranted permission even below Android M, where no request is made, so a
	// non-zero return does not mean a dialog was shown.
	int askedCount = 0;
	
	if(activity == null) {
		askedCount = 999;
	} else {
		final String permissions_to_req[] = {
              Manifest.permission.INTERNET,
              Manifest.permission.ACCESS_NETWORK_STATE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.GET_ACCOUNTS,
              Manifest.permission.CAMERA,
              Manifest.permission.FLASHLIGHT,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.READ_PHONE_STATE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_WIFI_STATE,
        };
        
        int len = permissions_to_req.length;
        ArrayList<String> askedForPerms = new ArrayList<String>();
        
        for(int k=0;k<len;k++) {
        	if(k < len) {
    	       int req = ContextCompat.checkSelfPermission(activity,permissions_to_req[k]);
	  	       Log.v("permissionCheck",permissions_to_req[k] + " has " + Integer.toString(req));
	  	       // Example: if only CAMERA and READ_PHONE_STATE are ungranted, both go into the list
	  	       // and the method returns 2.
	  	       if(req != PackageManager. PERMISSION_GRANTED) {
	  	    	   askedForPerms.add(permissions_to_req[k]);
	  	    	   askedCount++;
	  	       }
        	}
        }//end for k go through them all
        Log.v("askPerms","before the ask");
        // Android passes this code back to the activity's onRequestPermissionsResult, where it
        // identifies this request.
        int permsRequestCode = 200;
        if (!askedForPerms.isEmpty()) {
          String[] askPermStrArr = askedForPerms.toArray(new String[askedForPerms.size()]);
          // Activity.requestPermissions exists only from API 23. The request is asynchronous, so
          // the returned count reflects the state before the user answers.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(askPermStrArr,permsRequestCode);
            Log.v("askPerms","version is marshmallow or higher");
	      }
        }
        Log.v("askPerms","after the ask");
	}

    return askedCount;
}

	/**
	 * Returns true only when an activity is available and the named permission is granted at this
	 * moment; the loop body runs exactly once.
	 */
	private boolean canDoSomething(String permissionName) {
		Activity activity = SplashActivity.myActivity();
		boolean retval = true;
		
		if(activity == null) {
			retval = false;
		} else {
		for(;;) {
		    int req = ContextCompat.checkSelfPermission(activity,permissionName);
		    if(req != PackageManager. PERMISSION_GRANTED)
		    {
		    	retval = false;
		    	break;//can't do anything if the permission is not enabled
		    } else {
		    	retval = true;
		    }
		    break;
		  }//ends for forever
		} //end else from activity = null
		
		return retval;
	}
	
	public boolean canReadPhoneState() {
		return canDoSomething(Manifest.permission.READ_PHONE_STATE);
	}
	
	public boolean canReadExternalStorage() {
		return canDoSomething(Manifest.permission.READ_EXTERNAL_STORAGE);
	}
	
	/**
	 * Tests only the coarse-location permission, not fine location.
	 */
	public boolean canGetLocation() {
		return canDoSomething(Manifest.permission.ACCESS_COARSE_LOCATION);
	}
	
	public boolean canUseCamera() {
		return canDoSomething(Manifest.permission.CAMERA);
	}
	
}
