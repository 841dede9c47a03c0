/*
 * Registers the device's push token with the app's backend: notifyServer builds a form-encoded
 * body and posts it from a background AsyncTask. The body describes the device, platform and app
 * version. When the local publications can be read, it also lists every stored plan's GUID and
 * version. Which path reads the database depends on the device: Amazon devices read it directly,
 * Android M and later first need READ_EXTERNAL_STORAGE through PermissionHelper, and older
 * versions first confirm that the database file and publication table exist.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obsator.incaseofcrisis.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushServerUtility {

	Context myContext;
	private static final String DB_NAME = "/incaseof.db";	
	
	public PushServerUtility(Context context)
    { 
	  this.myContext = context;
    }
	
	@SuppressLint("Assert")
	public void notifyServer(String regId, int flag, Boolean... devType)
	{
		assert devType.length <= 1;
		// devType is an optional flag: no argument or false reports plt=android, and true reports
		// plt=kindle. The assert runs only when assertions are enabled; otherwise extra arguments
		// are ignored.
		Boolean type = devType.length > 0 ? devType[0] : false;
		
		String pubUrl = myContext.getString(R.string.WEBHOST)+"/AppBackend/iOSregPush/";
		
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();

	    // Values are appended as they are. Example body:
	    // plt=android&prd=Y&devtoken=<token>&deviceid=<id>&misc=<maker,device,model,release,sdk,product>&bundleid=<package>&appversion=<name>&notifyType=<flag>,
	    // followed by one PubGUID/Version pair per stored plan.
	    StringBuilder sb = new StringBuilder();
	    try	{
	      PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            if(type)
	          sb.append("plt=kindle");
            else
        	  sb.append("plt=android");
	        sb.append("&prd=Y");
	        sb.append("&devtoken=");
	        sb.append(regId);
	        Log.v("PushServerUtility","Device Token: " + regId);
	        sb.append("&deviceid=");
	        sb.append(Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID)); 
		    sb.append("&misc=");
		    sb.append(android.os.Build.MANUFACTURER + "," + android.os.Build.DEVICE + "," + android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE + ","  + Integer.toString(android.os.Build.VERSION.SDK_INT) + "," + android.os.Build.PRODUCT);
	        sb.append("&bundleid=");
	        sb.append(myContext.getPackageName());
	        sb.append("&appversion=");
	        sb.append(pInfo.versionName);
	        sb.append("&notifyType=");
	        sb.append(flag);
			if(Build.MANUFACTURER.contains("Amazon")) {
				
	            Cursor csr = dbAdapter.fetchAllPublications();
	            if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {
	                do {
	                	// Pairs repeat the same keys, e.g.
	                	// &PubGUID=a&Version=2&PubGUID=b&Version=5 for two plans, so matching each
	                	// version to its GUID depends on their order.
	                	sb.append("&PubGUID=" + dbAdapter.dbGetString(csr,"PUBGUID"));
	            		sb.append("&Version=" + dbAdapter.dbGetString(csr,"VERSION"));
	                } while (csr.moveToNext());
	            }
	            csr.close();
	        
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				PermissionHelper ph = new PermissionHelper();
				Log.v("PushServerUtility","getting ready to check to see if canReadExternalStorage");
				// PermissionHelper returns false when SplashActivity has no current activity, so
				// the plan list is then left out even if the permission is granted.
				if(ph.canReadExternalStorage()) {
			          Log.v("PushServerUtility","Hey what do you know, it can read...going to check for GUIDs and Versions");
			          Cursor csr = dbAdapter.fetchAllPublications();
			            if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {
			                do {
			                	sb.append("&PubGUID=" + dbAdapter.dbGetString(csr,"PUBGUID"));
			            		sb.append("&Version=" + dbAdapter.dbGetString(csr,"VERSION"));
			                } while (csr.moveToNext());
			            }
			            csr.close();
				} else {
					Log.v("PushServerUtility","Permission has NOT been granted to readExternalStorage");
				}
			    
			} else if(databaseExists()) {   //below Marshmallow and it exists then do that
			    Log.v("PushServerUtility","Anything below Marshmallow does not need to check permissions");
                // Checks for the publication table as well, since the database file can exist
                // before that table does.
                if(dbAdapter.doesThisExist()) {
				  Log.v("PushServerUtility","PUB TABLE DOES EXIST");
		          Cursor csr = dbAdapter.fetchAllPublications();
		            if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {  
		                do {
		                	sb.append("&PubGUID=" + dbAdapter.dbGetString(csr,"PUBGUID"));
		            		sb.append("&Version=" + dbAdapter.dbGetString(csr,"VERSION"));
		                } while (csr.moveToNext());
		            }
		            csr.close();
                } else {
				 Log.v("PushServerUtility","PUB TABLE does not exist yet");
                }
			} else {
				Log.v("PushServerUtility","Database does not exist yet");
			}
			 // The adapter is closed before the request starts, because the background task needs
			 // only the finished string.
			 dbAdapter.close();
      		
             Log.v("checkVersion",sb.toString());

	      NotifyServerAsyncTask task = new NotifyServerAsyncTask();
	      Log.v("PushServerUtility","calling " + sb.toString());
	      // Runs off the UI thread, since Android does not allow network calls on the main thread.
	      // The caller returns at once, and the response is only logged.
	      task.execute(new String[]{pubUrl, sb.toString()});
	      Log.v("PushServerUtility","Push Server url is: " + pubUrl + sb.toString());
	    } catch(PackageManager.NameNotFoundException ex) {	      
	     ex.printStackTrace();
	    }
	}
	    
  private class NotifyServerAsyncTask extends AsyncTask<String, Void, String> {
    // urls[0] is the server address, urls[1] the form-encoded POST body
    @Override
    protected String doInBackground(String... urls) {
      int count = 0;
      try {
        URL url = new URL(urls[0]);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");  
        // The length counts UTF-8 bytes, matching the bytes written below, rather than characters.
        String connLength = Integer.toString(urls[1].getBytes("UTF-8").length);
        conn.setRequestProperty("Content-Length",connLength);
        conn.setRequestProperty ("Content-Language", "en-US");  
        conn.setUseCaches (false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
  
        //Send request
        DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
        wr.write(urls[1].getBytes("UTF-8"));
        wr.flush();
        wr.close();
    	
        //Get Response	
        StringBuilder sb = new StringBuilder();
        InputStream is = conn.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = rd.readLine()) != null) {   
          sb.append(line);
          count += line.getBytes().length;
        }
        rd.close(); 
        return sb.toString();   
      } catch (IOException e) {
        Log.v("PushServerUtility", "OutdatedPubChecker error 1: " + e.getMessage());
        // Any network failure returns this fixed text instead of throwing, so onPostExecute logs
        // it like a normal response.
        return "Unable to retrieve web page. URL may be invalid.";
      }
    }

    @Override
    protected void onPostExecute(String result) {
      Log.v("PushServerUtility", "back from checking versions result = " + result);
    }
  }

  /**
   * Opening read-only avoids creating the file when it is missing. A missing or unopenable
   * database raises SQLiteException and yields false.
   */
  private boolean databaseExists() {
		boolean exists = false;
	    try{
            String dbPath = myContext.getDatabasePath("incaseof.db").getPath();
            Log.v("PushServerUtility", "databaseExists bool: db path is " + dbPath);

	    	SQLiteDatabase incaseofDB = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READONLY);
            incaseofDB.close();
            exists = true;
	    } catch(SQLiteException e) {
	        Log.v("PushServerUtility","databasesExists bool: Database does not exist yet");
	    }
	    
		return exists;
  }

}
