/*
 * Shows an incident report form in a WebView and fills it with event, device and location details.
 * onCreate reads the event and plan identifiers from the launching intent, loads the bundled
 * incidentreport.htm asset, splices in the event's stored report spec and the post target, and
 * renders it; with no network it shows a static page instead. The page talks back through custom
 * URL schemes caught in shouldOverrideUrlLoading, which can fill fields from saved values, save a
 * value, or open an event or plan; other links go through a confirm dialog whose answer returns
 * through the dialog callbacks using requestedURL. After the first page finishes, location lookup
 * starts, and fixes and device details reach the form through setJSvalue, which queues JavaScript
 * on the WebView. File inputs open an image chooser whose result comes back in onActivityResult,
 * while the siren and flashlight buttons toggle state kept in ICOflashlight.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsator.incaseofcrisis.R;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Implements LocationListener and ConfirmActionDialog.ConfirmDialogListener, so location fixes and
 * confirm-dialog button presses arrive as calls on this activity itself.
 */
@SuppressWarnings("deprecation")
public class IncidentReportActivity extends FragmentActivity implements LocationListener, ConfirmActionDialog.ConfirmDialogListener {

	/**
	 * Outside onLocationChanged, locationCount is only read. A value of zero means no fix under
	 * 200 m has arrived yet, and onPageFinished starts the location lookup only while it is still
	 * zero.
	 */
	public WebView webView;
	public int locationCount = 0;
	private TextView txtLabel;
	private ImageButton btnBackToEvent, btnEventInfo;
	public ImageButton btnAlarm, btnFlashlight;
	/**
	 * Location strings are set in onLocationChanged. stringDevice holds the telephony device ID,
	 * or the Android ID when that is null. getLocationYN and cancelCountdownSec are set only by
	 * fetchReportSpec, so they stay null when the event has no spec row.
	 */
	private String eventIDstring, eventName, encodedIRData, origIncidentSpec, requestedURL, pubGUID, stringVersionName,
			stringVersionCode, stringLat, stringLng, stringAlt, stringDevice, stringAndroidID, stringDeviceModel,
			stringVersionField, stringAcc, pubName, getLocationYN, cancelCountdownSec;
	/**
	 * eventID stays 0 when the intent carries no "eventID" extra, and in that case no spec is
	 * spliced into the page. thisDocLevel decides whether onBackPressed uses the normal back
	 * stack.
	 */
	private int eventID, thisDocLevel;
	/**
	 * When true, the back button and the back press return to DocTocActivity instead of
	 * EventDetailActivity. It is reset after use.
	 */
	private boolean fromDocToc = false;
	private RelativeLayout incidentWaitingLayout;

	/**
	 * Pending callback for the file chooser on releases before Lollipop. It is set by the
	 * openFileChooser overloads and answered and cleared in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * The camera output file offered by openFileChooser. onActivityResult returns it when the
	 * result carries no data intent.
	 */
	protected Uri imageUri;
	private final static int FILECHOOSER_RESULTCODE = 1;

	private static final String TAG = IncidentReportActivity.class.getSimpleName();
	/**
	 * Pending callback from onShowFileChooser. At most one is kept, and it is cleared once it has
	 * been answered.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * A "file:"-prefixed path to the temp photo made for the camera option. onActivityResult uses
	 * it when a camera capture returns no intent.
	 */
	private String mCameraPhotoPath;

	/**
	 * The single request code used for every chooser launch, in both the old and the new file
	 * chooser paths.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 1;

    protected LocationManager locationManager;
    
    // flag for GPS status
    boolean isGPSEnabled = false;
 
    // flag for network status
    boolean isNetworkEnabled = false;
 
    // flag for whether a location provider is available
    boolean canGetLocation = false;
 
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude
    
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
 
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
 
    private String provider;
	/**
	 * UTF-8 bytes of the spec, which are Base64-encoded into encodedIRData and sent as
	 * ICORF_HTMLform.
	 */
	private byte[] iRData;

	/**
	 * Hands the chooser result to whichever WebView callback is pending. Each callback must get
	 * exactly one value, which is null when the user cancels, before another chooser can be
	 * served.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Only onShowFileChooser, reached on Lollipop and later, sets mFilePathCallback, so the
		// SDK level picks which callback to answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
				Uri[] results = null;

				// Check that the response is a good one
				if (resultCode == RESULT_OK) {
					// A camera app that wrote to EXTRA_OUTPUT may return no intent, so the path
					// prepared in onShowFileChooser is used instead.
					if (intent == null) {
					// 	If there is not data, then we may have taken a photo
						if (mCameraPhotoPath != null) {
							results = new Uri[] {Uri.parse(mCameraPhotoPath)};
						}
					} else {
						String dataString = intent.getDataString();
						if (dataString != null) {
							results = new Uri[] {Uri.parse(dataString)};
						}
					}
				}
				// Results is still null for a cancelled or failed pick, which tells the page that
				// no file was chosen.
				mFilePathCallback.onReceiveValue(results);
				// Clearing the callback lets onShowFileChooser tell whether a request is still
				// open the next time it runs.
				mFilePathCallback = null;
			} else  {
				// Request codes other than INPUT_FILE_REQUEST_CODE go to the base class.
				super.onActivityResult(requestCode, resultCode, intent);
			}
				
		} else {
			// Code to support non-Lollipop units
			if (requestCode == INPUT_FILE_REQUEST_CODE) {
				// No chooser is pending on this path, so there is nothing to deliver.
				if (mUploadMessage == null) {
					return;
				}
				Uri result = null;
				if (resultCode == RESULT_OK) {
					if (intent == null) {
						// if we didn't get an Intent, use the camera output imageUri
						result = imageUri;
					} else {
						result = intent.getData();
					}
				}
				// A null result here means the user cancelled.
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	
    }

	/**
	 * Turns off the siren and the camera light so they are not held while the activity is in the
	 * background, then stops location updates for this listener.
	 */
	@Override
	public void onPause() {
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Reapplies the siren and light state kept in ICOflashlight, which survives onPause, and
	 * matches the button images to it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Sets the state for the sirenalarm
		if (this.btnAlarm != null) {
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			if (ICOflashlight.sirenAlarmOn) {
				btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
			} else {
				btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
			}
		}
		
		if (this.btnFlashlight != null) {
			if (ICOflashlight.hasTorchMode()) {
				ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
				if (ICOflashlight.isLightOn) {
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
				} else {
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
				}
			} else {
				// Devices without torch mode never show the flashlight button.
				btnFlashlight.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Order matters here. requestWindowFeature must run before setContentView, the views must be
	 * looked up before listeners are attached, and the extras must be read before the title is set
	 * and the page is built, because both use eventName and eventID.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_incident_report);
		txtLabel = (TextView) findViewById(R.id.txtEventTitle);
		btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
		btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
		btnEventInfo = (ImageButton) findViewById(R.id.info_button);
		btnBackToEvent = (ImageButton) findViewById(R.id.btnBackToEvent);
		incidentWaitingLayout = (RelativeLayout) findViewById(R.id.incidentwaitinglayout);

		Typeface Lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		// Apply the custom font to the title
		txtLabel.setTypeface(Lato);

		// Siren handler
		if (this.btnAlarm != null) {
			// Each tap flips the shared siren flag and then redraws the button from the flag's new
			// value.
			this.btnAlarm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);

    				if(ICOflashlight.sirenAlarmOn){
    					btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
    				} else {
    					btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
    				}
				}

			});
		}
		
		// When the device has no torch mode, the button is hidden and gets no listener.
		if (!(ICOflashlight.hasTorchMode())) {
			btnFlashlight.setVisibility(View.GONE);
		} else if (this.btnFlashlight != null) {

			this.btnFlashlight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);

					if (ICOflashlight.isLightOn) {
						btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
					} else {
						btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
					}
				}

			});

		}

		// Opens SettingsActivity for the current plan.
		this.btnEventInfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(IncidentReportActivity.this, SettingsActivity.class);
				intent.putExtra("PubGUID", pubGUID);
				startActivity(intent);

			}
		});

		// Does the same navigation as onBackPressed when the document level is 1 or lower.
		this.btnBackToEvent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v("fromDocToc is ", Boolean.toString(fromDocToc));

				if (fromDocToc == true) {
					Intent intent = new Intent(IncidentReportActivity.this, DocTocActivity.class);
					intent.putExtra("PubGUID", pubGUID);
					startActivity(intent);
					// Resetting the flag means a later back from this same instance goes to the
					// event detail screen.
					fromDocToc = false;
				} else {
					Intent intent = new Intent(IncidentReportActivity.this, EventDetailActivity.class);
					String eventIDstring = Integer.toString(eventID);
					intent.putExtra("EventID", eventIDstring);
					intent.putExtra("PubGUID", pubGUID);
					intent.putExtra("eventName", eventName);
					intent.putExtra("PubTitle", pubName);
					Log.v("Going to EventDetail", eventIDstring + ", " + pubGUID + ", " + eventName + ", " + pubName);
					startActivity(intent);
				}

			}
		});
		
		TelephonyManager m_telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 	
		String IMEI;                                                              
		// The device ID is used when the telephony service returns one; otherwise the Android ID
		// stands in for it.
		IMEI = m_telephonyManager.getDeviceId();                                  
		stringAndroidID = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		if( IMEI != null){                               
		    stringDevice = String.valueOf(IMEI);                          
		}else{                                                                    
		    stringDevice = stringAndroidID;                                            
		} 
		StringBuilder sbDevice = new StringBuilder();  
		 
		String strManufacturer = android.os.Build.MANUFACTURER;  
		String strModel = android.os.Build.MODEL;  
		// Builds the ICORF_DeviceModel value as "MANUFACTURER MODEL".
		sbDevice.append(strManufacturer + " " + strModel 
				); 
		stringDeviceModel = String.valueOf(sbDevice);
		StringBuilder sbVersion = new StringBuilder();  
		 
		String myVersion = android.os.Build.VERSION.RELEASE; // Get the OS version
		int mySDK = android.os.Build.VERSION.SDK_INT; // Get the API Level


		// manipulate strings
      	sbVersion.append(myVersion + " (SDK: " + mySDK +")"); 
		// Produces text such as "4.4.2 (SDK: 19)" for ICORF_DeviceVersion.
		stringVersionField = String.valueOf(sbVersion);
		try {
			// stringVersionName holds the package name, which is later sent as ICORF_BundleID.
			// stringVersionCode holds the versionName, sent as ICORF_AppVersion. If the package
			// lookup fails, only stringVersionCode stays null.
			stringVersionName = getApplicationContext().getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			stringVersionCode = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// The incoming extra keys are lower-camel ("eventID", "pubGUID"), while the extras this
		// activity sends out use "EventID" and "PubGUID".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			eventIDstring = extras.getString("eventID");
			pubGUID = extras.getString("pubGUID");
			eventName = extras.getString("eventName");
			pubName = extras.getString("planName");
			fromDocToc = extras.getBoolean("fromDocToc");
			thisDocLevel = extras.getInt("docLevel");
			Log.v("IncidentReport", "Coming into, eventID is " + eventIDstring);
			Log.v("fromDocToc is ", Boolean.toString(fromDocToc));
			if (eventIDstring != null) {
				eventID = Integer.parseInt(eventIDstring);
			}
		}
		// Change title if event name does not already contain Report/Incident
		if (eventName.matches(".*Incident.*") || eventName.matches(".*Report.*")) {
			txtLabel.setText(eventName);
		} else {
			txtLabel.setText(eventName + " Report Form");
		}

		webView = (WebView) findViewById(R.id.webViewIncident);
		// These two file-URL access setters exist only from Jelly Bean onward, so older releases
		// skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The waiting overlay is shown on every page start and hidden again in
				// onPageFinished.
				incidentWaitingLayout.setVisibility(View.VISIBLE);
			}

			// Returning true stops the WebView from loading the URL itself. Only file and about
			// URLs return false, which lets local pages load normally. URLs of four characters or
			// fewer, or with no colon after the first character, are swallowed without any action.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean retval;

				System.out.printf("URL IS: %s\n", url);    

				// Return true if can be loaded in the webview
				retval = true;

				// Set default confirmation dialog title
				String aTitle = "Please confirm " + url;

				// Attempt to separate out URL prefix from address
				if (url.length() > 4) {
					// For example, "tel:5551234" has its colon at index 3, giving scheme "tel" and
					// addr "5551234". The scheme is lowercased, so "TEL:" matches too.
					int colon_ofst = url.indexOf(":");
					if (colon_ofst > 0 && colon_ofst < url.length()) {
						String reqScheme = url.substring(0, colon_ofst).toLowerCase();
						aTitle = "Please confirm " + reqScheme; 
						String addr = url.substring(colon_ofst+1);
						// Do not intercept requests for the local file system
						if (reqScheme.equals("file")) {
							return false;
						}
						if (reqScheme.equals("about")) {
							return false;
						}
						if (reqScheme.equals("mailto")) {
							aTitle = "Confirm Email";
						}
						if (reqScheme.equals("tel")) {
							aTitle = "Confirm Call";
						}
						// For http the whole URL is shown in the dialog. For https, addr keeps
						// only the part after the colon.
						if (reqScheme.equals("http")) {
							aTitle = "Confirm Website Visit";
							addr = url;
						}
						if (reqScheme.equals("https")) {
							// Do nothing
						} 
						if (reqScheme.equals("icovars")) {
							// Fill the listed form fields (icovars:NAME1,NAME2) from saved values
							String[] varsArray = url.substring(8).split(",");
							for (String s: varsArray) {
								if (s.length() > 0) {
									// fetch value for this saved input
									InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(IncidentReportActivity.this);
									dbAdapter.open();
									Cursor csr = dbAdapter.fetchPrivateVars(pubGUID, s);
									if (csr.getCount() > 0 && csr.moveToFirst()) {
										if(!dbAdapter.dbIsNull(csr,"VARVALUE")) {
											String varValue = dbAdapter.dbGetString(csr, "VARVALUE");
											// The script sets the field and then calls its
											// onchange handler, if one exists, so page logic
											// reacts as though the user had typed the value.
											String jscript = "javascript:(function() { "+
													"document.getElementById('" + s + "').value = '" + varValue +"';"+
													" if ( document.getElementById('" + s +
													"').onchange ){ " +
													" document.getElementById('" + s +
													"').onchange(); } })();";
											webView.loadUrl(jscript);
										}
									}
									csr.close();
									dbAdapter.close();
								}
							}
							retval = true;

						} else if (reqScheme.equals("icodata")) {
							// save input value in the specified session variable
							String surl = url.substring(8);
							String[] parms = surl.split("=");
							String val = "";
							if (parms.length > 1) {
								if ( parms[1].length() > 0) {
									val = parms[1]; 
								}
							}

							if (parms[0].length() > 0) {
                            	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(IncidentReportActivity.this);
                            	System.out.println("Parameter is " + parms[0]);
                            	dbAdapter.open();
                            	// Only %20 is decoded. Single quotes are stored as \x27 so that,
                            	// when icovars later puts the value inside a single-quoted script
                            	// string, the quote does not end the string.
                            	dbAdapter.loadPrivateVars(pubGUID, parms[0], val.replace("%20", " ").replace("\'", "\\x27"));
	                            dbAdapter.close();
							}
							retval = true;
								
						} else if (reqScheme.startsWith("iba-icoc-") || 
								reqScheme.startsWith("com.dudesolutions") || 
								reqScheme.startsWith("edu.utah.em.uheadsup")) {
							// Handle redirect to either view event or reopen app with new path
							// openevent: for displaying an event
							// Pick up an EventDetail intent and run it
							if ( url.contains("openevent")) {
								// The event number is the value after the last '='
								String [] segments = url.split("=");
								// The event number is the text after the last '='. For example,
								// "...openevent?id=12" gives "12".
								String openEvNo = segments[(segments.length -1)];
								// Pick up the database handler and fetch the event number
								InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(IncidentReportActivity.this);
								dbAdapter.open();
								// The plan row found by pubGUID gives PUBID. That id and the
								// number then give the EVENTID that EventDetailActivity expects.
								Cursor csr = dbAdapter.fetchPubByPubGUID(pubGUID);
								String pubId = dbAdapter.dbGetString(csr, "PUBID");
								csr.close();
								Cursor csr2 = dbAdapter.fetchEventIdByPubId(pubId, openEvNo);
								String eventNo = dbAdapter.dbGetString(csr2, "EVENTID");
								csr2.close();
								dbAdapter.close();
								
								Intent intent = new Intent(IncidentReportActivity.this, EventDetailActivity.class);
								intent.putExtra("EventID", eventNo);
								intent.putExtra("PubGUID", pubGUID);
								intent.putExtra("PubTitle", pubName);
								Log.v("Opening this event", eventNo + ", " + pubGUID + ", " + pubName);
								startActivity(intent);
							} 
							// This check is independent of the openevent one, so a URL that
							// contains both words starts both activities.
							if ( url.contains("openplan")) {
								// Open the MainActivity with this url
								Uri data = Uri.parse(url);
								// MainActivity receives the URL as its data with a "restart" flag.
								Intent intent = new Intent(IncidentReportActivity.this, MainActivity.class);
								intent.setData(data);
								intent.putExtra("restart", true);
								startActivity(intent);
							}
							retval = true;

						} else {
							// Save off this requested url
							requestedURL = url;
							// Create an instance of the dialog fragment and show it
							DialogFragment dialog = ConfirmActionDialog.newInstance(IncidentReportActivity.this, aTitle, addr);
							dialog.show(getSupportFragmentManager(), "ConfirmDialog");
						
						}
						
					}
				}
				return retval;
			}

			// Location lookup starts only while no fix under 200 m has been counted, so later page
			// loads after a good fix do not restart it.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (locationCount == 0) {
					startGettingLocation();
				}
				incidentWaitingLayout.setVisibility(View.GONE);

			}
		});

		// Without a connection, only the static no-network page loads. The chrome client is not
		// installed and no spec is fetched, so the chooser and the form variables never come into
		// play.
		if (!checkInternetConnection()) {
			Log.v("incidentReport", "NO COMMS");

			// Display the 'no network' message
			webView.loadUrl("file:///android_asset/noComms.htm");
			// customize the zoom back to get full width
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(false);

		} else {
			Log.v("incidentReport", "COMMS!!!!!");
			try {
				// The whole asset is read in one go, sized by available(), and decoded with the
				// platform default charset.
				InputStream is = getAssets().open("incidentreport.htm");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String sBuf = new String(buffer);
				// retrieve incident report specification based on the eventID from database
				if (extras != null) {
					if ( eventID > 0 ) {
						origIncidentSpec = fetchReportSpec(eventID);
						if(origIncidentSpec!=null){
							// quoteReplacement keeps any '$' or '\' in the spec literal, so they
							// are not read as replaceFirst group references.
							sBuf = sBuf.replaceFirst("<!-- incidentspec -->", Matcher.quoteReplacement(origIncidentSpec));
							Log.v("Incident Spec is", origIncidentSpec);
						}
						String webHost = getString(R.string.WEBHOST) + "/AppBackend/IncidentReport/";
						sBuf = sBuf.replaceFirst("<!-- postToAction -->", webHost);
						// The notice goes only to API 19 exactly, so other levels leave the
						// KitKatNotice marker untouched.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
							String noUpload = "<p style='font-size: 70%; font-style: italic;'>NOTE: To send a photo, please verify that you are using Android v4.4.3 (KitKat) or greater.</p>";
							sBuf = sBuf.replaceFirst("<!-- KitKatNotice -->", noUpload);
						}
					}

				}
				

				try {
					// an event without a stored spec sends an empty form
					iRData = (origIncidentSpec == null ? "" : origIncidentSpec).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// NO_WRAP keeps the Base64 on a single line for the form field. A missing spec
				// encodes to an empty string.
				encodedIRData = Base64.encodeToString(iRData, Base64.NO_WRAP);
				
				// The three openFileChooser overloads are called by WebViews older than Lollipop
				// and share one body. onShowFileChooser serves Lollipop and later.
				webView.setWebChromeClient(new WebChromeClient() {
					// openFileChooser for Android 3.0 and above
					@SuppressWarnings("unused")
					public void openFileChooser(ValueCallback<Uri> uploadMsg) {
						// Camera shots are saved in a "MyApp" folder under the public Pictures
						// directory, which is created on first use.
						File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
						if (!imageStorageDir.exists()) {
							imageStorageDir.mkdirs();
						}
						// A millisecond timestamp gives each capture its own name, such as
						// IMG_<millis>.jpg.
						File imgFile = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						imageUri = Uri.fromFile(imgFile);
						List<Intent> cameraIntents = new ArrayList<Intent>();
						final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						final PackageManager packageManager = getPackageManager();
						// Builds one explicit capture intent for each installed camera app, each
						// writing to imageUri, so they appear next to the gallery in the chooser.
						final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
						for (ResolveInfo res : listCam) {
							final String packageName = res.activityInfo.packageName;
							final Intent intent = new Intent(captureIntent);
							intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							intent.setPackage(packageName);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							cameraIntents.add(intent);
						}
						// Stored for onActivityResult, which answers and clears it.
						mUploadMessage = uploadMsg;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						Intent chooserIntent = Intent.createChooser(intent, "Image Chooser");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
						startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
					}

					// openFileChooser variant with accept type
					@SuppressWarnings("unused")
					public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
						File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
						if (!imageStorageDir.exists()) {
							imageStorageDir.mkdirs();
						}
						File imgFile = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						imageUri = Uri.fromFile(imgFile);		
						List<Intent> cameraIntents = new ArrayList<Intent>();
						final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						final PackageManager packageManager = getPackageManager();
						final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
						for (ResolveInfo res : listCam) {
							final String packageName = res.activityInfo.packageName;
							final Intent intent = new Intent(captureIntent);
							intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							intent.setPackage(packageName);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							cameraIntents.add(intent);
						}
						// Stored for onActivityResult, which answers and clears it.
						mUploadMessage = uploadMsg;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						Intent chooserIntent = Intent.createChooser(intent, "Image Chooser");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
						startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
					}
					// openFileChooser for other Android versions
					@SuppressWarnings("unused")
					public void openFileChooser(ValueCallback<Uri> uploadMsg,
							String acceptType,
							String capture) {
						File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
						if (!imageStorageDir.exists()) {
							imageStorageDir.mkdirs();
						}
						File imgFile = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						imageUri = Uri.fromFile(imgFile);		
						List<Intent> cameraIntents = new ArrayList<Intent>();
						final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						final PackageManager packageManager = getPackageManager();
						final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
						for (ResolveInfo res : listCam) {
							final String packageName = res.activityInfo.packageName;
							final Intent intent = new Intent(captureIntent);
							intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							intent.setPackage(packageName);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							cameraIntents.add(intent);
						}
						// Stored for onActivityResult, which answers and clears it.
						mUploadMessage = uploadMsg;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						Intent chooserIntent = Intent.createChooser(intent, "Image Chooser");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
						startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
					}
					
				    @SuppressWarnings("unused")
					@Override
				    public boolean onShowFileChooser(WebView webView,
				                                     ValueCallback<Uri[]> filePathCallback,
				                                     WebChromeClient.FileChooserParams fileChooserParams) {
				        // An earlier request that was never answered is cancelled with null before
				        // the new callback replaces it.
				        if (mFilePathCallback != null) {
				         mFilePathCallback.onReceiveValue(null);
				        }
				        mFilePathCallback = filePathCallback;
				     
				        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        
				        final PackageManager packageManager = getPackageManager();
						
				     
				        // Ensure that there's a camera activity to handle the intent
				        if (takePictureIntent.resolveActivity(packageManager) != null) {
				         // Create the File where the photo should go
				            File photoFile = null;
				            try {
				             photoFile = createImageFile();
				             takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				            } catch (IOException ex) {
				             // Error occurred while creating the File
				                Log.e(TAG, "Unable to create Image File", ex);
				            }
				     
				        // Continue only if the File was successfully created
				        if (photoFile != null) {
				            // The "file:" prefix lets Uri.parse in onActivityResult turn the path
				            // back into a file URI.
				            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
				                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				                    Uri.fromFile(photoFile));
				            } else {
				                // If no file could be made, the camera option is dropped and only
				                // content selection is offered.
				                takePictureIntent = null;
				            }
				        }
				     
				        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				        contentSelectionIntent.setType("image/*");
				     
				        Intent[] intentArray;
				        if (takePictureIntent != null) {
				            intentArray = new Intent[]{takePictureIntent};
				        } else {
				            intentArray = new Intent[0];
				        }
				     
				        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
				        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				     
				        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
				     
				        // Returning true tells the WebView that the callback will be invoked
				        // later, from onActivityResult.
				        return true;
				    }
				});

				// The asset base URL lets relative links, scripts and styles in the template
				// resolve to bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", sBuf, "text/html", "UTF-8", null);

				// customize the zoom back to get full width
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(false);

			} catch (IOException e) {
				// If the asset cannot be read, nothing is loaded into the WebView.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes a new empty file in the public Pictures directory. createTempFile puts generated
	 * characters between the "JPEG_yyyyMMdd_HHmmss_" prefix and ".jpg", so the name is unique even
	 * when two shots fall in the same second.
	 */
	protected File createImageFile() throws IOException {
		Date timeNow = new Date(System.currentTimeMillis());
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(timeNow);
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
	    return imageFile;
	}
	
	/**
	 * The network provider is tried first. GPS updates are requested only when the network gave no
	 * cached fix. Updates arrive at most once a minute and after 10 m of movement, and a cached
	 * fix is applied at once through onLocationChanged.
	 */
	public void startGettingLocation() {    
		try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            // With neither provider on, the location fields get placeholder text and the settings
            // prompt appears. In that case the device fields are filled only if the user picks "No
            // Thanks".
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            	Log.v("incidentReport", "No GPS and No Network");
        		setJSvalue("ICORF_Longitude", "Location not available");
        		setJSvalue("ICORF_Latitude", "Location not available");
        		setJSvalue("ICORF_Altitude", "Location not available");
        		setJSvalue("ICORF_HorizAccuracy", "Location not available");
        		setJSvalue("ICORF_VertAccuracy", "NONE");
           	    showSettingsAlert();
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
							// A cached fix is fed through the listener path right away, so the
							// form gets values without waiting for the first update.
							onLocationChanged(location);
							Log.v("incidentReport", "Network Location, setting location variables" );
							// getFormVariables is called here only when a cached fix exists.
							getFormVariables();

                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // Location is non-null only when the network gave a cached fix, and in that
                    // case GPS is never asked.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
								onLocationChanged(location);
								Log.v("incidentReport", "GPS Location, setting location variables" );
								getFormVariables();
                            }
                        }
                    }
                
                }
                
            }
            
        } catch (Exception e) {
            // Every exception, including a refused location permission, is only logged, and the
            // form keeps whatever values it already had.
            e.printStackTrace();
        }
		
	}
    
	/**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS() {
        // Removes every update registered for this listener, from both providers.
        if (locationManager != null) {
			Log.v("incidentReport", "GPS STOPPED" );

            locationManager.removeUpdates(IncidentReportActivity.this);
        }
    } 
 
    /**
     * Function to get latitude
     * */
    public double getLatitude() {
        if (location != null) {
            // Returns the value from the last call when there is no fix yet, which is 0.0 before
            // any fix.
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }
    
    /**
     * Function to get longitude
     * */
    public double getLongitude() {
        // return longitude
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;

    }
    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        // Becomes true once either provider is enabled in startGettingLocation, and nothing in
        // this code sets it back to false.
        return this.canGetLocation;
    }
    
    /**
     * Function to show settings alert dialog
     * On pressing Settings button will launch Settings Options
     * */
    public void showSettingsAlert(){
        // "Yes Please" only opens the location settings, and lookup is not retried when the user
        // returns. "No Thanks" fills the device fields.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        // Setting Dialog Title
        alertDialog.setTitle("Location Services are Off.");
 
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. It might be helpful to provide your location on this report. Do you want to go to Settings menu?");
 
        // On pressing No Thanks button
        alertDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
				getFormVariables();
            }
        });
        
        // On pressing Settings button
        alertDialog.setPositiveButton("Yes Please", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        
        // Showing Alert Message
        alertDialog.show();
    }
	
	/**
	 * Pushes identity, device and app details into the form. SimpleDateFormat with no arguments
	 * uses the default pattern and locale for ICORF_DeviceTime.
	 */
	protected void getFormVariables() {
        long time= System.currentTimeMillis();
        SimpleDateFormat timeNow = new SimpleDateFormat();
        String nowTime = timeNow.format(new Date(time));
        setJSvalue("ICORF_email_address", fetchSettingsEmail());
        setJSvalue("ICORF_EventID", eventIDstring);
        setJSvalue("ICORF_PubGUID", pubGUID);
        setJSvalue("ICORF_EventName", eventName);
        setJSvalue("ICORF_PlanName", pubName);
        setJSvalue("ICORF_DeviceTime", nowTime);
        setJSvalue("ICORF_DeviceOS", "Android");
        // ICORF_DeviceName gets the Android ID, while ICORF_VendorUUID gets the device ID or its
        // Android ID fallback.
        setJSvalue("ICORF_DeviceName", stringAndroidID);
		setJSvalue("ICORF_DeviceModel", stringDeviceModel);
		setJSvalue("ICORF_DeviceVersion", stringVersionField);
		setJSvalue("ICORF_VendorUUID", stringDevice);
		setJSvalue("ICORF_BundleID", stringVersionName);
		setJSvalue("ICORF_AppVersion", stringVersionCode);
		setJSvalue("ICORF_HTMLform", encodedIRData);
	}
	
	/**
	 * Returns INCIDENTSPEC from the first matching row, or null. As a side effect it sets
	 * cancelCountdownSec and getLocationYN, which onLocationChanged and setJSvalue read later.
	 */
	public String fetchReportSpec(int eventID) {
		// Retrieve the incident report spec for this eventID
		String retval = null;
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchReportSpec(eventID);
		if (csr.getCount() > 0 && csr.moveToFirst()) {
			retval = dbAdapter.dbGetString(csr, "INCIDENTSPEC");
			cancelCountdownSec = dbAdapter.dbGetString(csr, "CANCELCOUNTDOWNSEC");
			getLocationYN = dbAdapter.dbGetString(csr, "GETLOCATIONYN");
			
		}
		csr.close();
		dbAdapter.close();
		return retval;
	}
	
	/**
	 * Opens an adapter just for this read and closes it before returning the stored settings
	 * email.
	 */
	public String fetchSettingsEmail() {
		// Retrieve email address from settings
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		String retval = dbAdapter.getSettingsEmail();
		dbAdapter.close();
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.incident_report, menu);
		return true;
	}


	/**
	 * Each call loads two scripts in order: one sets the named field, the other re-sends the
	 * countdown through setVariable. webView.post runs them on the UI thread, so the method can be
	 * called from listener callbacks.
	 */
	public void setJSvalue(String fname, String value) {
		try {
			// JSONObject.quote wraps the text in double quotes and escapes it, so values
			// containing quotes or newlines still form a valid JavaScript string.
			final String js2 = "javascript:set_form_value(" + JSONObject.quote(fname) + "," + JSONObject.quote(value) + "); ";
			// cancelCountdownSec is inserted raw. For example, "30" gives setVariable(30), and a
			// null gives setVariable(null).
			final String js3 = "javascript:(function () { setVariable(" + cancelCountdownSec + ");})()";
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(js2);
					webView.loadUrl(js3);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The real coordinates reach the form only when the spec row's GETLOCATIONYN is exactly "Y".
	 * Any other value, or none, sends "0.0" in every location field.
	 */
	@Override
	public void onLocationChanged(Location location) {
		 stringLat = String.valueOf(location.getLatitude());
		 stringLng = String.valueOf(location.getLongitude());
		 stringAlt = String.valueOf(location.getAltitude());
		 stringAcc = String.valueOf(location.getAccuracy());

		Log.v("incidentReport", "getLocationYN is "+getLocationYN);
		if (getLocationYN != null && getLocationYN.length() > 0) {
			if (getLocationYN.contentEquals("Y")) {
				setJSvalue("ICORF_Longitude", stringLng);
				setJSvalue("ICORF_Latitude", stringLat);
				setJSvalue("ICORF_Altitude", stringAlt);
				setJSvalue("ICORF_HorizAccuracy", stringAcc);
				setJSvalue("ICORF_VertAccuracy", "NONE");
			} else {
				setJSvalue("ICORF_Longitude", "0.0");
				setJSvalue("ICORF_Latitude", "0.0");
				setJSvalue("ICORF_Altitude", "0.0");
				setJSvalue("ICORF_HorizAccuracy", "0.0");
				setJSvalue("ICORF_VertAccuracy", "0.0");
			}
		} else {
			setJSvalue("ICORF_Longitude", "0.0");
			setJSvalue("ICORF_Latitude", "0.0");
			setJSvalue("ICORF_Altitude", "0.0");
			setJSvalue("ICORF_HorizAccuracy", "0.0");
			setJSvalue("ICORF_VertAccuracy", "0.0");
		}

		// Only a fix under 200 m counts. For example, accuracy 150 raises locationCount to 1 and
		// updates stop, while accuracy 500 keeps listening.
		if ( location.getAccuracy() < 200 ) {
			Log.v("incidentReport", "accuracy is less than 200");
			locationCount++;
		}

		// Once one good fix has been counted, any later call also removes the updates.
		if ( locationCount > 0 && locationManager != null) {
			Log.v("incidentReport", "location count is 1, heading to stop GPS");
			stopUsingGPS();
		}
	}

	public boolean checkInternetConnection() {
		// Get Connectivity Manager
		ConnectivityManager con_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Counts as online only when an active network exists and reports both available and
		// connected.
		if (con_manager.getActiveNetworkInfo() != null
				&& con_manager.getActiveNetworkInfo().isAvailable()
				&& con_manager.getActiveNetworkInfo().isConnected())
			return true;
		else
			return false;

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Shows a short toast naming the provider that was turned off.
		Toast.makeText(this, "Disabled provider " + provider,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Shows a short toast naming the provider that was turned on.
		Toast.makeText(this, "Enabled new provider " + provider,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Opens the URL saved in shouldOverrideUrlLoading with whatever app handles ACTION_VIEW, then
	 * clears it.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// User touched the dialog's positive button
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestedURL));
		startActivity(i);
		requestedURL = "";
	}

	/**
	 * Clears the saved URL without opening it.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User touched the dialog's negative button
		requestedURL = "";
	}

	/**
	 * Above document level 1 the normal back stack is used. Otherwise it navigates explicitly to
	 * DocTocActivity or EventDetailActivity, just as btnBackToEvent does, and this activity is not
	 * finished.
	 */
	@Override
	public void onBackPressed(){
		Log.v("incidentReport", "docLevel is "+thisDocLevel);
		if (thisDocLevel > 1 ) {
			super.onBackPressed();
		} else {
			if (fromDocToc == true) {
				Intent intent = new Intent(IncidentReportActivity.this, DocTocActivity.class);
				intent.putExtra("PubGUID", pubGUID);
				startActivity(intent);
				fromDocToc = false;
			} else {
				Intent intent = new Intent(IncidentReportActivity.this, EventDetailActivity.class);
				String eventIDstring = Integer.toString(eventID);
				intent.putExtra("EventID", eventIDstring);
				intent.putExtra("PubGUID", pubGUID);
				intent.putExtra("eventName", eventName);
				intent.putExtra("PubTitle", pubName);
				Log.v("Going to EventDetail", eventIDstring + ", " + pubGUID + ", " + eventName + ", " + pubName);
				startActivity(intent);
			}
			Log.v("fromDocToc is ", Boolean.toString(fromDocToc));
		}
	}
	

}
