/*
 * Reports this device and its locally stored publications and banners to a check-in endpoint, then
 * applies the server's JSON reply to the local database and the calling MainActivity.
 * checkInWithServer gathers settings, device details and the publication and banner GUIDs into one
 * JSON object, then hands the URL and body to GetVersionAsyncTask. The task POSTs the body in the
 * background, and onPostExecute handles the reply in a fixed order: pub updates, pub removals,
 * user-list pubs, pub banners, stale banner deletion, pending downloads or PIN checks, the app
 * banner, polls, a listing refresh and banner downloads. The pubsToLoad field links the reply
 * sections, so a poll is held back while publications are still expected.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obsator.incaseofcrisis.R;
import com.cytenor.pinlock.AppLockManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCcheckin {
	MainActivity myContext;
	/**
	 * Set to true by onPostExecute when the reply has an UpdatePub or AddUserListPub key, and
	 * cleared only when the reply changed something, so it can carry over to a later check-in on
	 * the same instance.
	 */
	boolean pubsToLoad = false;

	public ICCcheckin(MainActivity context) {
		// set the global context to the calling activity ie., MainActivity
		this.myContext = context;

	}
	
	/**
	 * Each of the three settings getters opens its own adapter, reads one value and closes it
	 * again. checkInWithServer calls them while its own adapter is still open and turns a null
	 * result into an empty string.
	 */
	public String device_emailAddress(){
		InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(myContext);
	   	dbAdapter.open();
	   	String emailAddress = dbAdapter.getSettingsEmail();
	   	dbAdapter.close();
		return emailAddress;
	}

	public String device_password(){
		InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(myContext);
	   	dbAdapter.open();
	   	String password = dbAdapter.getSettingsPw();
	   	dbAdapter.close();
		return password;
	}
	public String device_guid(){
		InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		String guid = dbAdapter.getSettingsAppDevGUID();
		dbAdapter.close();
		return guid;
	}
	
	/**
	 * Falls back to "AnonymousAndroid" when phone state can't be read; otherwise returns the IMEI,
	 * or the Android ID when the IMEI is null.
	 */
	public String device_Name(){
		String stringDevice = "AnonymousAndroid";
		// From API 23 (M), reading phone state is a runtime permission, so it is checked first; on
		// older releases it is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.v("ICCcheckin", "Going to PermissionHelper to see if we can read phone state");
			//check permissions
			PermissionHelper ph = new PermissionHelper();
			if (ph.canReadPhoneState()){
				TelephonyManager m_telephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);  
				String IMEI = m_telephonyManager.getDeviceId();
				String stringAndroidID = Settings.Secure.getString(myContext.getContentResolver(),Settings.Secure.ANDROID_ID);
				if (IMEI != null) {
					stringDevice = String.valueOf(IMEI);
				} else {
					stringDevice = stringAndroidID;
				}
			} else {
				stringDevice  = "AnonymousAndroid";
				Log.v("ICCcheckin", "device cannot read phone state " + stringDevice);
				
			}
		} else {
			Log.v("ICCcheckin", "Device uses Lollipop or Kitkat, permissions already granted");
			TelephonyManager m_telephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);  
			String IMEI = m_telephonyManager.getDeviceId();
			String stringAndroidID = Settings.Secure.getString(myContext.getContentResolver(),Settings.Secure.ANDROID_ID);
			if (IMEI != null) {
				stringDevice = String.valueOf(IMEI);
			} else {
				stringDevice = stringAndroidID;
			}

			
		}


		return stringDevice;	
	}
	
	/**
	 * For example, manufacturer "Maker" and model "X1" give "Maker X1".
	 */
	public String device_Model() {
		String strManufacturer = android.os.Build.MANUFACTURER;
		String strModel = android.os.Build.MODEL;
		return strManufacturer + " " + strModel;
	}

	public String device_OS() {
		return "Android";
	}

	/**
	 * For example, release "9" on API level 28 gives "9 (SDK: 28)".
	 */
	public String device_Version(){
		String myVersion = android.os.Build.VERSION.RELEASE;
		int mySDK = android.os.Build.VERSION.SDK_INT; 
		return myVersion + " (SDK: "+ mySDK + ")";		
	}
	
	/**
	 * Returns an empty string when getToken throws; unsupported-operation failures are dropped
	 * without logging.
	 */
	public String device_VendorUUID(){
		String retVal= "";
		try{
			retVal = FirebaseInstanceId.getInstance().getToken();
		} catch (UnsupportedOperationException e){
		//can't do anything
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	public String device_BundleID() {
		return myContext.getApplicationContext().getPackageName();
	}

	/**
	 * Stays empty when the package name can't be found.
	 */
	public String device_AppVersion(){
		String retVal ="";
		try {
			retVal = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Sent as "deviceid" separately from DeviceName, which carries the IMEI whenever one is
	 * available.
	 */
	public String device_AndroidId(){
		return Settings.Secure.getString(myContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

	}

	public String device_buildVersion() {
		String retVal = "";
		try {
			// The integer version code becomes text, so 42 is sent as "42".
			int verCode = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionCode;
			retVal = Integer.toString(verCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public void checkInWithServer() {
		// The URL is the two string resources joined directly, with no separator added between
		// them.
		String pubUrl = myContext.getString(R.string.WEBHOST)+myContext.getString(R.string.checkin);

		InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(this.myContext);
		dbAdapter.open();

		//get currently set user and guid information
		String devEmail= this.device_emailAddress();
		String devPW = this.device_password();
		String devGuid = this.device_guid();

		// do some null checking
		if (null==devEmail) {
			Log.v("OutdatedPubChecker","email is null");
			devEmail="";
		} 
		if (null==devPW) {
			Log.v("OutdatedPubChecker","password is null");
			devPW="";
		}
		// A null or empty GUID is sent as an empty string, the same as a missing email or
		// password.
		if (null==devGuid || devGuid.length()<1) {
			devGuid ="";
		}
		
		//get info for local pubs
		JSONArray pubData = new JSONArray();
		// Builds one JSON object per publication row. The inner column loop writes the same three
		// keys again for every named column, and each write replaces the last, so three rows give
		// three objects in pubData.
		Cursor csr = dbAdapter.fetchAllPublications();
	    if (csr.getCount() > 0) {
	    	if(csr.moveToFirst()){
	    		while (!csr.isAfterLast()){		 
					int totalColumn = csr.getColumnCount();
					JSONObject rowObject = new JSONObject();
					for( int i=0 ;  i< totalColumn ; i++ )
					{
						if( csr.getColumnName(i) != null ) 
						{
							try {
								rowObject.put( "PubGUID" , dbAdapter.dbGetString(csr,"PUBGUID"));
								rowObject.put( "PubVersion" , dbAdapter.dbGetString(csr,"VERSION"));
								rowObject.put( "PubDate" , dbAdapter.dbGetString(csr,"LASTUPDATE"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}					
					}
					pubData.put(rowObject);
					// Advancing the cursor is what lets isAfterLast end the while loop.
					csr.moveToNext();
	    		}
	    	}
	    }
		csr.close();

		//get info for local banners
		JSONArray bannerData = new JSONArray();
		// Same walk as the publications, but each object holds only BannerGUID.
		Cursor csr2 = dbAdapter.fetchBannerInfo();
		if (csr2.getCount() > 0) {
			if(csr2.moveToFirst()){
				while (!csr2.isAfterLast()){
					int totalColumn = csr2.getColumnCount();
					JSONObject rowObject = new JSONObject();
					for( int i=0 ;  i< totalColumn ; i++ )
					{
						try {
							rowObject.put( "BannerGUID" , dbAdapter.dbGetString(csr2,"BANNERGUID"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					bannerData.put(rowObject);
					csr2.moveToNext();
				}
			}
		}
		csr2.close();

		
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("deviceid", this.device_AndroidId());
			jsonData.put("email_address",devEmail);
			jsonData.put("appDevGUID",devGuid);
			jsonData.put("password",devPW);
			jsonData.put("DeviceName",this.device_Name());
			jsonData.put("DeviceModel",this.device_Model());
			jsonData.put("DeviceOS",this.device_OS());
			jsonData.put("DeviceVersion",this.device_Version());
			jsonData.put("VendorUUID",this.device_VendorUUID());
			jsonData.put("BuildVersion",this.device_buildVersion());
			jsonData.put("AppVersion",this.device_AppVersion());			
			jsonData.put("BundleID",this.device_BundleID());
			// Reports only whether the app lock has a password set, as "Y" or "N", never the PIN
			// itself.
			if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
				jsonData.put("hasPINset", "Y");
			} else {
				jsonData.put("hasPINset", "N");
			}
			jsonData.put("LocalPubs", pubData);
			jsonData.put("LocalBanners", bannerData);
			// notifytype, isprod and the platform values are fixed text that the server receives
			// on every check-in.
			jsonData.put("notifytype","7");
			String platform = "android";
			// The contains check is case-sensitive, so only an upper-case "AMAZON" manufacturer
			// string selects "kindle".
			if (Build.MANUFACTURER.contains("AMAZON")){
				platform="kindle";
			} 
			jsonData.put("platform",platform);	
			jsonData.put("isprod","Y");	
			// Joins model, platform and version with commas, e.g. "Maker X1,android,9 (SDK: 28)".
			jsonData.put("misc",this.device_Model()+ "," + platform +"," + this.device_Version());	

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Closed only after every device_* call has run, since those getters open their own
		// adapters alongside this one.
		dbAdapter.close();

		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonData);
		// Wrapping the object in an array and removing the first and last characters turns
		// [{"a":1}] back into {"a":1}, the body that is actually sent.
		String jsonMade = jsonArray.toString();
		// remove first and last brackets [ ]
		String jsonSending = jsonMade.substring(1, jsonMade.length() - 1);

		GetVersionAsyncTask task = new GetVersionAsyncTask();
		// By AsyncTask rules, doInBackground runs on a worker thread and onPostExecute runs on the
		// main thread, so the database and activity updates in the reply handler happen on the UI
		// thread.
		task.execute(new String[] { pubUrl, jsonSending });
	}
	
	

	
	/**
	 * Takes the URL as urls[0] and the JSON body as urls[1]. It returns either the raw response
	 * text or a fixed error sentence.
	 */
	private class GetVersionAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			Log.v("ICCcheckin", "GetPubAsyncTask, started doInBackground");

			int bytesRead =0;
			try {

				try {	
					URL url = new URL(urls[0]);
					HttpURLConnection conn  = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					Log.v("ICCcheckin", "conn method is "+ conn.getRequestMethod());
					
					conn.setRequestProperty("Content-Type","application/json");
					conn.setRequestProperty("Accept", "application/json");
					// Content-Length is the UTF-8 byte count, not the character count, so a body
					// holding "é" counts it as two bytes.
					String connLength =Integer.toString(urls[1].getBytes("UTF-8").length);
					Log.v("ICCcheckin", "Content-Length is " + connLength + " Bytes");
					conn.setRequestProperty("Content-Length", connLength);
					conn.setRequestProperty("Content-Language", "en-US");  
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					//Send request
					DataOutputStream wr = new DataOutputStream(
							conn.getOutputStream());

					// The same UTF-8 bytes are written, so the body matches the Content-Length
					// header.
					wr.write(urls[1].getBytes("UTF-8"));
					wr.flush();
					wr.close();
					//Get Response	
					StringBuilder sb = new StringBuilder();						
					// getInputStream throws an IOException on an error HTTP status, which ends in
					// the fallback message below.
					InputStream is =conn.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = rd.readLine()) != null) {
						sb.append(line);
						// Counts bytes in the default charset without line terminators, so the
						// total is used only for logging.
						bytesRead += line.getBytes().length;
					}//while
					
					Log.v("ICCcheckin", "TOTAL bytesRead: " + Integer.toString(bytesRead));
					rd.close();

					String contentAsString = sb.toString();

					Log.v("ICCcheckin", "sending content"+contentAsString);
					return contentAsString;
				} catch (IOException e) {
						Log.v("ICCcheckin",  "error 1: "+ e.getMessage());
						// This sentence isn't JSON, so onPostExecute fails to parse it and goes on
						// with an empty object.
						return "Unable to retrieve web page. URL may be invalid.";
				}

			} finally {

			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("ICCcheckin", "back from checking in, result = "+result);

			// json should come back with no data, delete info, update info, and sign in info
			boolean wasChanged = false;
			String pubNeedingPINCount="";
			
			// Starting empty means an unparsable reply leaves length 0. isNull is then true for
			// every key, so every section below is skipped.
			JSONObject jObject  = new JSONObject();
			try {
				jObject = new JSONObject(result);
				Log.v("ICCCheckin","new json object: " +  jObject.toString());		
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (jObject.length()>0) {
				try {
					// authenticated is only logged. If it is missing, the JSONException also skips
					// reading needPINcount.
					String auth = jObject.getString("authenticated");
					Log.v("ICCcheckin","auth string: "+auth);
					if (!jObject.isNull("needPINcount")) {
						pubNeedingPINCount = jObject.getString("needPINcount");
						Log.v("ICCcheckin","Pubs needing pin count:" + pubNeedingPINCount);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// first, check to see if new pubs came in...
			try {
				// Only pubs already stored locally are flagged. For example, a server Version "3"
				// against a local "2" marks an update and sets wasChanged.
				if(!jObject.isNull("UpdatePub")) {
					pubsToLoad=true;
					JSONArray jsonPubList = jObject.getJSONArray("UpdatePub");
					Log.v("ICCcheckin", "UpdatePub: " +  jsonPubList.toString());
					if (jsonPubList.length()>0) {
						String PubGUID;
						String Version;
						String isLibraryFlag;
						InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(ICCcheckin.this.myContext);
						dbAdapter.open();
						for (int i=0; i< jsonPubList.length(); i++) {
							JSONObject pub = jsonPubList.getJSONObject(i);
							PubGUID = pub.get("PubGUID").toString();
							Version = pub.get("Version").toString();
							// A missing or empty IsLibraryFlag becomes "N". The flag is only
							// logged here.
							isLibraryFlag = pub.optString("IsLibraryFlag");
							if (null ==isLibraryFlag) {
								isLibraryFlag = "N";
							}
							if (isLibraryFlag.length() == 0) {
								isLibraryFlag = "N";
							}
							Log.v("ICCcheckin", "parsed and got PubGUID=" +   PubGUID + " & Version="+ Version + " & isLibraryFlag="+ isLibraryFlag);

							String locVersion = dbAdapter.fetchPubVersionByGUID(PubGUID);
							// A local version equal to the text "null" in any letter case is
							// skipped, as is an identical version.
							if (!locVersion.equalsIgnoreCase("null") && (!Version.equals(locVersion))) {
								dbAdapter.setPubUpdateAvailByGUID(PubGUID);
								Log.v("ICCcheckin", "found an update available");
								wasChanged=true;
							}
						}
						dbAdapter.close();
					}
				} else {
					Log.v("ICCcheckin", "No pubs to Update");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			// next, delete pubs if any are sent in as needing removal...
			try {
				// Each listed PubGUID that is non-empty is deleted from the local database and
				// marks the listing as changed.
				if(!jObject.isNull("RemovePub")) {
					JSONArray jsonRemovePub = jObject.getJSONArray("RemovePub");
					Log.v("ICCcheckin", "UserAuthList: " +  jsonRemovePub.toString());
					if (jsonRemovePub.length()>0) {
						String PubGUID;
						InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(ICCcheckin.this.myContext);
						dbAdapter.open();
						for (int i=0; i< jsonRemovePub.length(); i++) {
							JSONObject pub = jsonRemovePub.getJSONObject(i);
							PubGUID = pub.get("PubGUID").toString();
							Log.v("ICCcheckin", "Pub to delete: " +   PubGUID);

							//call a delete on this pub!
							if ((PubGUID != null) && (PubGUID.length() > 0)){
								dbAdapter.deletePublication(PubGUID);
								wasChanged=true;
							}
						}
						dbAdapter.close();
					}
				} else {
					Log.v("ICCcheckin", "No pubs to remove");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// get user list of authorized pubs...
			ArrayList<PublicationRequest> pendingUserAuthPlans = null;

			try {
				// The list is created lazily inside the loop, so it stays null when the key is
				// absent or the array is empty. That null decides which branch runs further down.
				if(!jObject.isNull("AddUserListPub")) {

					pubsToLoad=true;
					JSONArray jsonUserAuthList = jObject.getJSONArray("AddUserListPub");
					Log.v("ICCcheckin", "UserAuthList: " +  jsonUserAuthList.toString());
					if (jsonUserAuthList.length()>0) {
						String PubGUID;
						String PubTitle;
						for (int i=0; i< jsonUserAuthList.length(); i++) {
							JSONObject pub = jsonUserAuthList.getJSONObject(i);
							if (pendingUserAuthPlans == null) {
								pendingUserAuthPlans = new ArrayList<>();
							} 
							PublicationRequest pubReq = new PublicationRequest();
							PubGUID = pub.get("PubGUID").toString();
							PubTitle = pub.get("PubTitle").toString();
							pubReq.setPubGUID(PubGUID);
							pubReq.setPubTitle(PubTitle);
							// Every entry here is tagged "userlist", and MainActivity then
							// receives the whole list.
							pubReq.setAuthType("userlist");
							pendingUserAuthPlans.add(pubReq);
							Log.v("ICCcheckin", "Adding user list pub: " +  PubGUID + ", " + PubTitle);
							wasChanged=true;
						}
					}
				} else {
					Log.v("ICCcheckin", "No user list pubs to add");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			//get a list of pubs with banners, then iterate through that list and delete pub banner info & banner for pubs
			// that are NOT in the pub/banner list returned by IC server (it checks for pre-defined pubs and authorized pubs)
			// that's how we tell if we're removing pub banner
			Map<String,String> varBanners = new HashMap<String,String>();
			InCaseOfDbAdapter dbAdapter=new InCaseOfDbAdapter(ICCcheckin.this.myContext);
			dbAdapter.open();
			String PubGUID;
			// Collects the pub GUIDs that have banners stored locally. Repeated GUIDs collapse to
			// one key.
			// A reply that did not parse (the request failed) leaves the map empty, so no banner
			// is deleted below.
			Cursor csr = dbAdapter.fetchAllPubBanner();
			// The map is filled only when the reply parsed and some pub banners exist locally.
			if (csr.getCount()>0 && jObject.length()>0) {
				csr.moveToFirst();
				while (!csr.isAfterLast()) {
					PubGUID = dbAdapter.dbGetString(csr, "PUBGUID");
					Log.v("ICCcheckin", "Adding pub banner to: " + PubGUID);
					varBanners.put(PubGUID, PubGUID);
					csr.moveToNext();
				}
			}
			csr.close();
			dbAdapter.close();
			
			try {
				// Each received banner is stored or refreshed. Its PubGUID is then taken out of
				// varBanners, so only pubs the server no longer lists keep their place in the map.
				if(!jObject.isNull("PubBanner")) {

					JSONArray jsonPubBanner = jObject.getJSONArray("PubBanner");
					Log.v("ICCcheckin", "PubBanner: " +  jsonPubBanner.toString());
					if (jsonPubBanner.length()>0) {
						String BannerGUID;
						dbAdapter=new InCaseOfDbAdapter(ICCcheckin.this.myContext);
						dbAdapter.open();
						for (int i=0; i< jsonPubBanner.length(); i++) {
							JSONObject pub = jsonPubBanner.getJSONObject(i);
							BannerGUID = pub.get("BannerGUID").toString();
							Log.v("ICCcheckin", "jsonPubBanner BannerGUID is "+BannerGUID);
							PubGUID = pub.get("PubGUID").toString();
							Log.v("ICCcheckin", "jsonPubBanner PubGUID is "+PubGUID);
							String ShowOnSubMenusYN = "";
							// ShowOnSubMenusYN and ValidThru stay empty strings when they are null
							// or blank in the reply.
							if((!pub.isNull("ShowOnSubMenusYN")) && (pub.get("ShowOnSubMenusYN").toString().length()>0)) {
								ShowOnSubMenusYN = pub.get("ShowOnSubMenusYN").toString() ;
								Log.v("ICCcheckin", "jsonPubBanner ShowOnSubMenusYN is "+ShowOnSubMenusYN);
							}
							String validThru = "";
							if((!pub.isNull("ValidThru")) && (pub.get("ValidThru").toString().length()>0)) {
								validThru = pub.get("ValidThru").toString() ;
							}
							
							Log.v("ICCcheckin", "Adding to PubBanner: PubGUID:"+PubGUID + ", BannerGUID: "+ BannerGUID + ", ShowOnSubMenus: "+ ShowOnSubMenusYN + ", ValidThru: " +validThru);

							Cursor csr1 = dbAdapter.fetchPubBanner(PubGUID, BannerGUID);

							// Updates an existing pub and banner pair, or inserts one when the
							// lookup finds no rows.
							if (csr1.getCount()>0) {
								if(csr1.moveToFirst()){
									dbAdapter.updatePubBanner(PubGUID, BannerGUID, validThru, ShowOnSubMenusYN);
									Log.v("ICCcheckin", "found this banner already, going to update");
								}
							} else {
								dbAdapter.loadPubBanners(PubGUID, BannerGUID, validThru, ShowOnSubMenusYN);
								Log.v("ICCcheckin", "banner not found, going to add");
							}
							// Every received BannerGUID, whether new or already stored, is passed
							// to loadBannerWaiting. getWaitingBanners runs at the end of this
							// method.
							dbAdapter.loadBannerWaiting(BannerGUID);
							csr1.close();
							
							if (varBanners.containsKey(PubGUID)) {
								//pub has a banner still
								varBanners.remove(PubGUID);
							} 
						}
						dbAdapter.close();
					} 
				} else {
					Log.v("ICCcheckin", "No Pub Banners to add");
				}						
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			//check remaining ones so we can delete the pub & banners & info!
			for (String s : varBanners.keySet()){
			    //iterate over your keyset
				dbAdapter = new InCaseOfDbAdapter(ICCcheckin.this.myContext);
				dbAdapter.open();
				// Every pub still in varBanners loses its banner. When the response has no
				// PubBanner key, nothing was removed from the map, so every local pub banner is
				// deleted here.
				dbAdapter.deleteBanner(s);
				// Runs once for each deleted pub, with a fresh adapter opened and closed every
				// time round the loop.
				dbAdapter.cleanUpBannerTables();
				dbAdapter.close();
				
			}
			
			// if there are new pending user auth plans, add them here.
			myContext.pendingUserAuthPlans = pendingUserAuthPlans;
			if (myContext.pendingUserAuthPlans != null) {
				Log.v("ICCcheckin", "pending user auth plans isn't null");
				myContext.checkForPendingUserAuthDownloads("from ICCcheckin");
			} else {
				//make sure we set pub needing PIN counts if they're returned
				if ((pubNeedingPINCount != null) && (pubNeedingPINCount.length()>0)) {
					// A returned count replaces the activity's value; with no count, the value
					// from before is kept and used in the check below.
					myContext.pubNeedPINCount = Integer.parseInt(pubNeedingPINCount);
				}
				//check for pubs needing PIN if we have pubs needing PIN AND no user auth list pubs
				if (myContext.pubNeedPINCount > 0) {
					myContext.checkForPendingPINNeededDownloads("from ICCcheckin");
				}
			}
			
			
			//second, check if a banner came in...loaded by app, so nothing to do but call refresh
			try {
				// refreshListing is called once for each AppBanner entry, after that entry's HTML
				// has been stored.
				if (!jObject.isNull("AppBanner")) {
					JSONArray jsonAppBanner = jObject.getJSONArray("AppBanner");
					Log.v("ICCcheckin", "PubBanner: " +  jsonAppBanner.toString());
					if (jsonAppBanner.length()>0) {
						InCaseOfDbAdapter dbAdapter2=new InCaseOfDbAdapter(ICCcheckin.this.myContext);
						dbAdapter2.open();
						for (int i=0; i< jsonAppBanner.length(); i++) {
							JSONObject pub = jsonAppBanner.getJSONObject(i);
							String objAppBanner = pub.getString("AppBannerHTML");
							Log.v("ICCcheckin", "App Banner HTML: " + objAppBanner);
							dbAdapter2.updateAppBanner(objAppBanner);
							myContext.refreshListing("showing App Banner from ICCcheckin");
						}
						dbAdapter2.close();
					}
				}  else {
					Log.v("ICCcheckin", "No App Banners to add");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}


			try {
				if(!jObject.isNull("Polls")) {
					JSONArray jsonPolls = jObject.getJSONArray("Polls");
					Log.v("ICCcheckin", "Polls: " +  jsonPolls.toString());
					for (int i=0; i< jsonPolls.length(); i++) {
						JSONObject pub = jsonPolls.getJSONObject(i); 
						String activePoll = pub.getString("PUR_GUID");	
						String activeTitle = pub.getString("PollName");
						// Only the first poll is offered, and only while pubsToLoad is false. For
						// example, a reply with UpdatePub and two polls offers neither.
						if ((i< 1) && (!pubsToLoad)) {
							//triage new user list pubs before sending out this one!
							Log.v("ICCcheckin", "Active poll, first one, calling main activity");

							myContext.askAboutPoll(activePoll,activeTitle);
						} else {
							Log.v("ICCcheckin", "waiting for pubs to be updated before launching poll");
						}
					}	
				} else {
					Log.v("ICCcheckin", "No Polls to show");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			// A refresh happens only when a pub was flagged, deleted or added. Banner-only replies
			// rely on the app banner refresh or on none at all.
			if (wasChanged) {
				//call Main activity to refresh. Set the "i don't know" flag to false.
				myContext.refreshListing("called from ICCcheckin");
				Log.v("ICCcheckin", "heading to MainActivity RefreshListing");
				// Clearing the flag here lets the next check-in offer a poll once its reply brings
				// no new pubs.
				pubsToLoad = false;
			} else {
				Log.v("ICCcheckin", "nothing to change");
			}


			// Runs after every reply, including a failed request, so banners recorded earlier can
			// still download.
			BannerDownloader bd = new BannerDownloader(myContext);
			Log.v("ICCcheckin", "calling BannerDownloader");
			bd.getWaitingBanners();
		}
	}
}
