/*
 * Reads the stored account settings and device details, builds a URL-encoded form body that lists
 * every locally stored publication with its version, and posts it to the backend check-in endpoint
 * on a background AsyncTask. When the XML reply arrives back on the UI thread, the task does
 * several things in turn: it flags outdated publications, deletes removed ones, collects user-list
 * plans waiting for authorisation, reconciles publication banners with the local banner table,
 * records how many publications need a PIN and stores the app banner. It then asks the held
 * MainActivity to refresh or to start pending downloads. checkVersions starts this chain, and the
 * device_ methods supply its fields.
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
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OutdatedPubChecker {

	/**
	 * The activity is the Context for every database adapter, system service and resource lookup.
	 * It also receives the results: its pendingUserAuthPlans and pubNeedPINCount fields are
	 * written here, and its refresh and download methods are called.
	 */
	MainActivity myContext;

	public OutdatedPubChecker(MainActivity context) {
		myContext = context;
	}
	
	/**
	 * Each of the three settings getters opens its own short-lived adapter, reads one value and
	 * closes it, so they can be called in any order; checkVersions treats a null result as an
	 * empty string.
	 */
	public String device_emailAddress() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		String emailAddress = dbAdapter.getSettingsEmail();
		dbAdapter.close();
		return emailAddress;
	}

	public String device_password() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		String password = dbAdapter.getSettingsPw();
		dbAdapter.close();
		return password;
	}

	public String device_guid() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		String guid = dbAdapter.getSettingsAppDevGUID();
		dbAdapter.close();
		return guid;
	}

	/**
	 * Picks a device identifier: the telephony device ID when it is non-null, otherwise the secure
	 * ANDROID_ID. From Marshmallow on, this needs the phone-state runtime permission, checked
	 * through PermissionHelper; without it the fixed text "AnonymousAndroid" is returned. Earlier
	 * releases grant the permission at install time, so the lookup runs directly.
	 */
	public String device_Name() {
		String stringDevice;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.v("OutdatedPubChecker","Going to PermissionHelper to see if we can read phone state");
			PermissionHelper ph = new PermissionHelper();
			if (ph.canReadPhoneState()) {
				// these two lines are related to Celular device identifier
				TelephonyManager m_telephonyManager = (TelephonyManager) myContext .getSystemService(Context.TELEPHONY_SERVICE);
				String IMEI = m_telephonyManager.getDeviceId();
				// this line is related to non-Celular device identifier
				String stringAndroidID = Settings.Secure.getString(	myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
				if (IMEI != null) {
					stringDevice = String.valueOf(IMEI);
				} else {
					stringDevice = stringAndroidID;
				}
			} else  {
				stringDevice = "AnonymousAndroid";
				Log.v("OutdatedPubChecker", "device cannot read phone state " + stringDevice);
			}
		} else {
			Log.v("OutdatedPubChecker", "Device uses Lollipop or Kitkat, permissions already granted");
			// these two lines are related to Celular device identifier
			TelephonyManager m_telephonyManager = (TelephonyManager) myContext .getSystemService(Context.TELEPHONY_SERVICE);
			String IMEI = m_telephonyManager.getDeviceId();
			// this line is related to non-Celular device identifier
			String stringAndroidID = Settings.Secure.getString(	myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	
			if (IMEI != null) {
				stringDevice = String.valueOf(IMEI);
			} else {
				stringDevice = stringAndroidID;
			}
		}
		return stringDevice;
	}

	/**
	 * Example: manufacturer "Google" and model "Pixel" give "Google Pixel".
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
	 * Example: release "7.0" on SDK level 24 yields "7.0 (SDK: 24)".
	 */
	public String device_Version() {
		String myVersion = android.os.Build.VERSION.RELEASE;
		int mySDK = android.os.Build.VERSION.SDK_INT;
		return myVersion + " (SDK: " + mySDK + ")";
	}

	/**
	 * If fetching the token throws, the empty default is returned; UnsupportedOperationException
	 * is swallowed silently, while every other exception has its stack trace printed.
	 */
	public String device_VendorUUID() {
		String retVal = "";
		try {
			retVal = FirebaseInstanceId.getInstance().getToken();
		} catch (java.lang.UnsupportedOperationException usop) {
			//quietly ignore this exception
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public String device_BundleID() {
		return myContext.getApplicationContext().getPackageName();
	}

	/**
	 * If the package lookup fails, the empty string is returned instead of a version name.
	 */
	public String device_AppVersion() {
		String retVal = "";
		try {
			retVal = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public String device_AndroidId() {
		return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Collects every field into one form body, closes its cursor and adapter, and only then starts
	 * the network task, which opens fresh adapters when the reply is handled.
	 */
	public void checkVersions() {
		// The endpoint is the WEBHOST string resource with the check-in path appended.
		String pubUrl = (myContext.getString(R.string.WEBHOST) +  "/AppBackend/CheckIn35/");
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		StringBuilder sb = new StringBuilder();
		
		String devEmail = device_emailAddress();
		String devPW = device_password();
		String devGuid = device_guid();

		// Null settings become empty strings because URLEncoder.encode throws on null; this way
		// the body still carries the email_address and password keys.
		if (devEmail == null) {Log.v("OutdatedPubChecker", "email is null");   devEmail = "";}
		if (devPW == null) {Log.v("OutdatedPubChecker", "password is null");   devPW = "";}
		if (devGuid == null || devGuid.length() < 1) {devGuid = "";}

		try {
			devEmail = URLEncoder.encode(devEmail,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.v("OutdatedPubChecker", "checkVersions: problem encoding email");
			e.printStackTrace();
		}
		try {
			devPW = URLEncoder.encode(devPW,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.v("OutdatedPubChecker", "checkVersions: problem encoding password");
			e.printStackTrace();
		}
		try {
			devGuid = URLEncoder.encode(devGuid,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.v("OutdatedPubChecker", "checkVersions: problem encoding guid");
			e.printStackTrace();
		}
		sb.append("email_address=" + devEmail);
		// The guid is sent only when its encoded form is longer than four characters, so an empty
		// or very short stored value is left out of the body.
		if (devGuid.length() > 4) {
			//we do have a guid
			sb.append("&appDevGUID=" + devGuid);
		}
		//ALWAYS send in the password even if there is a guid
		sb.append("&password=" + devPW);
		sb.append("&DeviceName=" + device_Name());
		sb.append("&DeviceModel=" + device_Model());
		sb.append("&DeviceOS=" + device_OS());
		sb.append("&DeviceVersion=" + device_Version());
		sb.append("&VendorUUID=" + device_VendorUUID());
		sb.append("&AppVersion=" + device_AppVersion());
		sb.append("&BundleID=" + device_BundleID());

		// Reports Y when the app lock manager says a password lock is currently set, N otherwise.
		if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() == true) {
			sb.append("&hasPINset=Y");
		} else {
			sb.append("&hasPINset=N");
		}
		// One PubGUID and Version pair is appended per stored publication in cursor order, each
		// GUID directly followed by its version; for example, two publications give
		// "&PubGUID=a&Version=1&PubGUID=b&Version=3".
		Cursor csr;
		csr = dbAdapter.fetchAllPublications();
		if (csr.getCount() > 0) {
			if (csr.moveToFirst()) {
				do {
					sb.append("&PubGUID="+dbAdapter.dbGetString(csr, "PUBGUID"));
					sb.append("&Version="+dbAdapter.dbGetString(csr, "VERSION"));
				} while (csr.moveToNext());
			}
		}
		csr.close();
		dbAdapter.close();
		// doInBackground expects this argument order: index 0 is the endpoint and index 1 is the
		// form body.
		GetVersionAsyncTask task = new GetVersionAsyncTask();
		task.execute(pubUrl, sb.toString());
	}
	
	/**
	 * Posts the body off the UI thread and handles the reply back on it; the string passed between
	 * the two steps is either the response body or a fixed error message.
	 */
	private class GetVersionAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // bytesRead is used only for logging.
            int bytesRead = 0;
            String contentAsString;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                Log.v("OutdatedPubChecker","conn method is " + conn.getRequestMethod());
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                // Content-Length counts the body's UTF-8 bytes, which are the bytes written.
                String connLength = Integer.toString(urls[1].getBytes("UTF-8").length);
                Log.v("OutdatedPubChecker","Content-Length is " + connLength + " Bytes");

                conn.setRequestProperty("Content-Length", connLength);
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is written as UTF-8 bytes so that it matches the Content-Length
                // computed above, and the stream is closed before the response is read.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(urls[1].getBytes("UTF-8"));
                wr.flush();
                wr.close();
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators, so the concatenated reply contains no line
                // breaks.
                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                String line;

                while ( ( line = rd.readLine() ) != null )
                {
                    sb.append( line );
                    // Counts each line's bytes in the platform default charset without its dropped
                    // terminator, so the total can be smaller than the number of bytes actually
                    // received.
                    bytesRead += line.getBytes().length;
                    Log.v("bytesRead",Integer.toString(bytesRead));
                }
                Log.v("total bytesRead",Integer.toString(bytesRead));

                rd.close();
                contentAsString = sb.toString();
            } catch (IOException e) {
                Log.v("OutdatedPubChecker", "error 1: " + e.getMessage());
                contentAsString = "Unable to retrieve web page. URL may be invalid.";
            }
            return contentAsString;
        }

        @Override
        protected void onPostExecute(String result) {
        	Log.v("back from checking in","result = " + result);
			boolean wasChanged = false;
            String pubNeedingPINCount = null;

			// With expansion off, entity references stay as reference nodes instead of being
			// replaced by their text.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder;  
			try {
				builder = factory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(result.getBytes());
			    Document dom = builder.parse(is);
		        //examine <CGPubVer PubGUID="di39ekd338kdk" Version="002" /> entries
			    NodeList items = dom.getElementsByTagName("CGPubVer");
		        // CGPubVer entries are compared with the local copies; every entry must carry
		        // PubGUID and Version.
		        if (items.getLength() > 0) {
		        	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
					dbAdapter.open();
		        	for (int i = 0; i < items.getLength(); i++) {
		        	    Node item = items.item(i);
		        	    // Each CGPubVer needs PubGUID and Version. getNamedItem returns null for an
		        	    // absent attribute, and an absent IsLibraryFlag reads as "N".
		        	    String PubGUID = item.getAttributes().getNamedItem("PubGUID").getTextContent();
		        	    String Version = item.getAttributes().getNamedItem("Version").getTextContent();
		        	    Node libNode = item.getAttributes().getNamedItem("IsLibraryFlag");
		        	    String isLibraryFlag = libNode == null ? null : libNode.getTextContent();
		        	    if (isLibraryFlag == null) {isLibraryFlag="N";}
		        	    if (isLibraryFlag.length() == 0) {
		        	    	
		        	    }

		        	    // A local version equal to the text "null", in any letter case, is
		        	    // skipped. Otherwise any difference flags an update, not only a higher
		        	    // server version, because the values are compared as strings: local "002"
		        	    // against server "003" flags, "003" against "003" does not, and "2"
		        	    // against "002" also flags.
		        	    String locVersion = dbAdapter.fetchPubVersionByGUID(PubGUID);
		        	    if (!locVersion.equalsIgnoreCase("null")) {
				        	if (!Version.equals(locVersion)) {
				        		//indicate that a pub needs to be updated
				        		dbAdapter.setPubUpdateAvailByGUID(PubGUID);
				        		Log.v("OutdatedPubChecker","found an update available");
				        		wasChanged = true;
				        	}
		        	    }
		        	}
		        	dbAdapter.close();
		        }
		        //examine <CGRemovePub PubGUID="di39ekd338kdk" /> entries
		        items = dom.getElementsByTagName("CGRemovePub");
		        if (items.getLength() > 0) {
		        	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
					dbAdapter.open();
		        	for (int i = 0; i < items.getLength(); i++) {
		        	    Node item = items.item(i);
		        	    // Every CGRemovePub entry sets wasChanged, whatever deletePublication
		        	    // found to delete.
		        	    String PubGUID = item.getAttributes().getNamedItem("PubGUID").getTextContent();
		        	    dbAdapter.deletePublication(PubGUID);
		        		wasChanged = true;
		        	}
		        	dbAdapter.close();
		        }
		        //examine <CGAddUserListPub PubGUID="159" PubTitle="Mock Plan 159">;
		        items = dom.getElementsByTagName("CGAddUserListPub");
                // Stays null unless at least one CGAddUserListPub element exists, and that null
                // later decides between the user-list path and the PIN path; each entry needs
                // PubGUID and PubTitle.
                ArrayList<PublicationRequest> pendingUserAuthPlans = null;
		        if (items.getLength() > 0) {
                    for (int i = 0; i < items.getLength(); i++) {
		        		Node item = items.item(i);
                        if (pendingUserAuthPlans == null) {
                            pendingUserAuthPlans = new ArrayList<PublicationRequest>();
                        }
                        PublicationRequest pubReq = new PublicationRequest();
                        String PubGUID = item.getAttributes().getNamedItem("PubGUID").getTextContent();
                        String PubTitle = item.getAttributes().getNamedItem("PubTitle").getTextContent();
                        pubReq.setPubGUID(PubGUID);
                        pubReq.setPubTitle(PubTitle);
                        pubReq.setAuthType("userlist");
                        pendingUserAuthPlans.add(pubReq);
                    }
                }


		        // <CGPubBanner PubGUID="pasdfeefsfsee" BannerGUID="dfjke3739e3jdde" ValidThru="2016-12-12" />
				Map<String,String> varBanners = new HashMap<String,String>();
				{   //get list of banners currently loaded into tbl_banner
					// Fills varBanners with the PUBGUID of every banner row stored now, using it
					// as both key and value. Each publication named by an incoming CGPubBanner is
					// removed from the map, and whatever remains is deleted below. Example: local
					// A and B with a reply naming only A leaves B to delete.
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
					dbAdapter.open();
					Cursor csr = dbAdapter.fetchAllPubBanner();
					if (csr.getCount() > 0) {
						for (csr.moveToFirst(); !csr.isAfterLast(); csr.moveToNext()) {
							String pubGUID =  dbAdapter.dbGetString(csr, "PUBGUID");
							varBanners.put(pubGUID,pubGUID);
						}
					}
					csr.close();
					dbAdapter.close();
				}
			    items = dom.getElementsByTagName("CGPubBanner");
			    if (items.getLength() > 0) {
		        	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
					dbAdapter.open();
		        	for (int i = 0; i < items.getLength(); i++) {
		        	    Node item = items.item(i);
		        	    String pubGUID =  item.getAttributes().getNamedItem("PubGUID").getTextContent();
		        	    String bannerGUID =  item.getAttributes().getNamedItem("BannerGUID").getTextContent();
		        	    // ValidThru is optional and defaults to the empty string, while
		        	    // ShowOnSubMenusYN must be present.
		        	    String validThru = "";
						Node vNode = item.getAttributes().getNamedItem("ValidThru");
						if (vNode != null) {
							validThru = item.getAttributes().getNamedItem("ValidThru").getTextContent();
						}
		        	    String showOnSubMenusYN = item.getAttributes().getNamedItem("ShowOnSubMenusYN").getTextContent();
		        	    // An existing row for this publication and banner pair is updated, and a
		        	    // missing one is loaded; in both cases loadBannerWaiting runs for the
		        	    // banner.
		        	    Cursor csr = dbAdapter.fetchPubBanner(pubGUID, bannerGUID);
					    if (csr.getCount() > 0) {
					    	if (csr.moveToFirst()){
					    		//banner and guid already in the db, so use UPDATE statement
					    		dbAdapter.updatePubBanner(pubGUID, bannerGUID, validThru, showOnSubMenusYN);
					    	}
					    } else {
					    	//banner not yet in the db, use LOAD statement
					    	dbAdapter.loadPubBanners(pubGUID, bannerGUID, validThru, showOnSubMenusYN);
					    }
					    dbAdapter.loadBannerWaiting(bannerGUID);
					    csr.close();
					    if (varBanners.containsKey(pubGUID)) {
					    	varBanners.remove(pubGUID);
					    }
		        	}
		        	dbAdapter.close();
			    }


				//get any varBanners out of there that are left in tbl_banner that are no longer needed
				for (String pubGUID: varBanners.keySet()){
					// Each leftover publication gets its own adapter, and deleteBanner followed by
					// cleanUpBannerTables runs once per leftover.
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
					dbAdapter.open();
					dbAdapter.deleteBanner(pubGUID);
					dbAdapter.cleanUpBannerTables();
					dbAdapter.close();
				}

				{
					/**
					 * search for all <CGPubsNeedingPIN count="1"></CGPubsNeedingPIN>
					 * each CGPubsNeedingPIN element represents a pub on the server
					 * that is not locally available but for which a local locked
					 * pub with the same Guid exists in BP_PUB but is still locked
					 */
					items = dom.getElementsByTagName("CGPubsNeedingPIN");
					if (items.getLength() > 0) {
						for (int i = 0; i < items.getLength(); i++) {
							Node item = items.item(i);
							// If several CGPubsNeedingPIN elements arrive, the count of the last
							// one wins.
							pubNeedingPINCount = item.getAttributes().getNamedItem("count").getTextContent();
						}
					}
				}
				// Overwrites the activity's list on every check-in, with null when no user-list
				// plans arrived; the PIN path is considered only in that null case.
				myContext.pendingUserAuthPlans = pendingUserAuthPlans;
				if (myContext.pendingUserAuthPlans != null) {
                    //to check the downloads
                    myContext.checkForPendingUserAuthDownloads("from OutdatedPubChecker");
				} else {
					// Go through all locked pubs
					// A locked pub is a pub that is still locked because it needs a password to be downloaded
					if (pubNeedingPINCount != null) {
						// Without a count element, the activity keeps its earlier pubNeedPINCount,
						// and that earlier value is still tested below.
						myContext.pubNeedPINCount = Integer.parseInt(pubNeedingPINCount);
					}

					if (myContext.pubNeedPINCount > 0) {
						myContext.checkForPendingPINNeededDownloads("from OutdatedPubChecker");
					}
				}

				//app banner
				items = dom.getElementsByTagName("CGAppBanner");
				if (items.getLength() > 0) {
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						//TODO:  write a method to update all the app banners
				        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
						dbAdapter.open();
				        // Each CGAppBanner's full text replaces the stored app banner and
				        // refreshes the listing, so when several arrive the last one stays stored.
				        String appBanner = item.getTextContent();
				        dbAdapter.updateAppBanner(appBanner);
				        dbAdapter.close();
				        myContext.refreshListing("showing App Banner from OutdatedPubChecker");
					}
				}

			} catch (ParserConfigurationException e) {
				// Parse, configuration and IO failures are only printed; database changes made
				// before the failure stay, and the code below still runs.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// wasChanged is set only by update flags and removals, so banner or app-banner changes
			// alone do not cause this refresh.
			if (wasChanged == true) {
				myContext.refreshListing("called from OutdatedPubChecker");
			} else {
				Log.v("OutdatedPubChecker", "nothing to change");
			}

			//go and check for any new banners we need to download
			BannerDownloader bd = new BannerDownloader(myContext);
			bd.getWaitingBanners();
        }
	}

}
