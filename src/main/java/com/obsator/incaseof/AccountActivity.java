/*
 * Shows the account web page from the configured host in a WebView and links that page to the
 * local settings database. onCreate first wires the siren and flashlight buttons to
 * ICOflashlight's static state, then builds the URL and loads it. The WebViewClient hides the view
 * while each page loads. When a page finishes, it injects JavaScript that calls
 * JavaScriptInterface to store the email together with either the password or the device guid. The
 * static isAuthUser flag, read from the launching intent, decides whether stored credentials are
 * prefilled or wiped and whether the account page closes itself. Every way out of the screen
 * starts MainActivity with a restart extra.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.obsator.incaseofcrisis.R;

public class AccountActivity extends Activity {

	/**
	 * Static, so every instance shares it, and the page-finished callback reads it long after
	 * onCreate has set it from the authFlag extra.
	 */
	public static Boolean isAuthUser;
	private ImageButton btnBackToPlans;
	public ImageButton btnFlashlight;
	public ImageButton btnAlarm;
	private RelativeLayout addPubWaitingLayout;
	private WebView webView;
	/**
	 * Built once in onCreate from the WEBHOST string, the fixed path and the optional custom
	 * parameter.
	 */
	private String url;
	private TextView appName;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // this line should go
														// above
		setContentView(R.layout.activity_account);
		
		appName = (TextView) findViewById(R.id.appName);
		Typeface Lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		appName.setTypeface(Lato);
		
		// getBoolean returns false when authFlag is absent, so only a launch that explicitly
		// passes true counts as authenticated.
		Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
        	isAuthUser = extras.getBoolean("authFlag");
        } else {
        	isAuthUser = false;
        }
		
		// set btnAlarm onclick listener
		btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
		if (btnAlarm != null) {
			// The click passes the negation of the shared flag to ICOflashlight. It then reads the
			// flag again to pick the icon, so the icon matches whatever state the setter actually
			// left.
			btnAlarm.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);
					
					if (ICOflashlight.sirenAlarmOn) {
						btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
					} else {
						btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
					}

				}
			});
		} 
		
		btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
		// Without torch mode the button is hidden and never gets a click listener.
		if (!ICOflashlight.hasTorchMode()) {
			btnFlashlight.setVisibility(View.GONE);
			
		} else {
				
			if (btnFlashlight != null) {
			
				btnFlashlight.setOnClickListener(new View.OnClickListener() {
	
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
		}
		
		
		// set up the listener for the back to plans button
		btnBackToPlans = (ImageButton) findViewById(R.id.btnBackToPlan);
		Log.v("AccountActivity", "found the back to plans button");

		if (btnBackToPlans != null) {
			btnBackToPlans.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// dismiss the activity so it can be reopened from scratch
					
					Log.v("AccountActivity", "clicking the back arrow");
					
    				// Before finishing, this starts MainActivity with restart and authFlag set to
    				// true, so the user lands on the start screen as an authenticated user.
    				// onBackPressed and the passcode-success path send the same extras.
    				Intent intent = new Intent(AccountActivity.this,
    					MainActivity.class);
    				intent.putExtra("restart", true);
    				intent.putExtra("authFlag", true);
    				startActivity(intent);
    					
					// MainActivity is started above, so the back press skips this class's own start
					AccountActivity.super.onBackPressed();
					AccountActivity.this.finish();

				}
			});
		}
		addPubWaitingLayout = (RelativeLayout) findViewById(R.id.addpubwaitinglayout);
		webView = (WebView) findViewById(R.id.webViewAccount);
		// JavaScript must be enabled both for the injected javascript: URLs below and for the page
		// to call icocInterface.
		webView.getSettings().setJavaScriptEnabled(true);
		// don't save form data entered in the web view
		webView.getSettings().setSaveFormData(false);
		// No cache, plus removing every cookie just below, means each launch fetches the account
		// page fresh and without any earlier web session.
		webView.getSettings().setCacheMode(
				android.webkit.WebSettings.LOAD_NO_CACHE);

		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		webView.setBackgroundColor(Color.TRANSPARENT);

		Resources res = getResources();

		// Read in the wrapper name from local resources
		String custom = res.getString(R.string.appaccount_wrapper);
		
		// For example, if appaccount_wrapper is "x", url becomes WEBHOST +
		// "/AppAccount/Default.aspx?appVersion=39&custom=x". appVersion is fixed at 39 in both
		// branches.
		if (custom != null) {
			url = res.getString(R.string.WEBHOST) // WEBHOST
					+ "/AppAccount/Default.aspx?appVersion=39&custom=" + custom;
		} else {
			url = res.getString(R.string.WEBHOST) // WEBHOST
					+ "/AppAccount/Default.aspx?appVersion=39";
		}

		webView.loadUrl(url);

		webView.setWebChromeClient(new WebChromeClient() {
		});
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(
				this);
		// Page scripts reach JavaScriptInterface under the name icocInterface, which is the name
		// the injected scripts below call.
		webView.addJavascriptInterface(myJavaScriptInterface, "icocInterface");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}

		// Every page start hides the view and every finish shows it again, so a half-loaded page
		// is never visible.
		webView.setWebViewClient(new WebViewClient() {

			// This is called when the page starts loading
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// We initially set the webview to Invisible and wait for
				// onPageFinished()
				view.setVisibility(View.INVISIBLE);
			}

			// This runs for every page, and the URL suffix picks which script is injected:
			// Default.aspx gets the SSO capture, login.aspx and login39.aspx get the login capture
			// and prefill. The cleanup at the end runs for all pages.
			@Override
			public void onPageFinished(WebView view, String url) {
				// Since the webpage has finished loading, show it
				view.setVisibility(View.VISIBLE);

				// code below meant only for account page - when are on
				// the account page, we detect that the
				// hidden fields exist, then get the email and appdevguid
				// from the screen and store in settings on phone

				if (url.endsWith("Default.aspx")) {

					// The script reads the hidden AppDevGUID and AppDevEmail fields of the first
					// form and passes them to storeSSO in the order (email, guid). Nothing runs if
					// the page has no form.
					String askJavascriptCallback = "javascript: (function() { "
							+ "  var f1 = document.forms[0];"
							+ "if (f1) {     "
							+ "        var t1=document.getElementById('AppDevGUID'); "
							+ "            var t2=document.getElementById('AppDevEmail'); "
							+ "            var t3=document.getElementById('AppAuthBy'); "
							+ "	         icocInterface.storeSSO(t2.value,t1.value);	  "
							+ "            		} })()";

					// Loading a javascript: URL evaluates the script inside the current page
					// instead of navigating away.
					webView.loadUrl(askJavascriptCallback);
					
					// An unauthenticated user visits this page only so the SSO values can be
					// captured. The activity then closes and MainActivity restarts without
					// authFlag.
					if (!isAuthUser) {
						// the view is destroyed with the screen, after the callback above has run
						finish();
	    				Intent intent = new Intent(AccountActivity.this,
    					MainActivity.class);
    				intent.putExtra("restart", true);
    				startActivity(intent);
					}
				}

				// code below meant only for login page - when the user
				// clicks the login button, we detect that, then get the
				// email and password textboxes from the screen and store
				// in settings on phone

				if (url.endsWith("login.aspx")||url.endsWith("login39.aspx")) {

					// Instead of reading the fields now, the script replaces the form's onsubmit
					// handler. storeAuth therefore receives what the user typed at the moment the
					// login form is submitted.
					String askJavascriptCallback = "javascript: (function() { "
							+ "  var f1 = document.forms[0];"
							+ "if (f1) {    f1.onsubmit = function() {   "
							+ "        var t1=document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); "
							+ "            var t2=document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); "
							+ "	         icocInterface.storeAuth(t1.value,t2.value);	  "
							+ "            		} ;    } })()";

					webView.loadUrl(askJavascriptCallback);

					// if they have a stored login email and/or password in
					// the database, display it on the screen
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(AccountActivity.this);
					dbAdapter.open();
					
					String email = null;
					String pw = null;
					
					// An authenticated user gets the stored email and password written into the
					// page. Otherwise the stored values are overwritten with empty strings, and
					// email and pw stay null, so nothing is prefilled.
					if (isAuthUser) {
						email = dbAdapter.getSettingsEmail();
						pw = dbAdapter.getSettingsPw();
					} else {
						dbAdapter.loadSettingsEmail("");
						dbAdapter.loadSettingsPw("");
					}

					// A null or empty value skips the injection, leaving the page's own field
					// content untouched.
					if (email != null) {
						if (email.length() > 0) {
							Log.v("AccountActivity", "Found an email!!");
							// quote the value as a JavaScript string literal
							String setUNvalue = "javascript:(function() { var v1 = document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); if (v1) {v1.value = "
									+ JSONObject.quote(email) + ";}})();";
							webView.loadUrl(setUNvalue);
						}
					}

					if (pw != null) {
						if (pw.length() > 0) {
							Log.v("AccountActivity", "Found a password!!");
							String setUPvalue = "javascript:(function() { var v2 = document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); if (v2) {v2.value = "
									+ JSONObject.quote(pw) + ";}})();";
							webView.loadUrl(setUPvalue);
						}
					}
					dbAdapter.close();
				}

				// make sure to call this in order for the browsers
				// history to work correct
				super.onPageFinished(view, url);

				// hide the loading progress dialog
				addPubWaitingLayout.setVisibility(View.GONE);
				
				// After every finished page, the WebView database files, the form data and the
				// cache (including disk files) are cleared.
				clearWebViewCache();
				webView.clearFormData();
				webView.clearCache(true);
			}
		});

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Only request code 111 is handled. RESULT_OK returns to the start screen as
		// authenticated. RESULT_FIRST_USER wipes the account settings through logoutAccount and
		// opens LoginActivity. Any other code or result does nothing.
		if (requestCode == 111) {
			
			if (resultCode == RESULT_OK) {
		        // restart the main activity so app goes to start screen
        		Intent intent = new Intent(AccountActivity.this,
				MainActivity.class);
        		intent.putExtra("restart", true);
        		intent.putExtra("authFlag", true);
        		startActivity(intent);
        	}
			if (resultCode == RESULT_FIRST_USER) {
		        // make a toast message
		        Toast.makeText(this, "Passcode verify failed", Toast.LENGTH_LONG).show();
		        
		        // if the passcode verification failed, then show the login screen
			    logoutAccount();
    			Intent intent = new Intent(AccountActivity.this, LoginActivity.class);
    			intent.putExtra("authFlag", true);
    			startActivity(intent);
			}
		}
		
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The current shared flags are passed back to the setters after onPause's release calls.
		// Each icon is then chosen from the flag as it stands after the setter.
		if (btnAlarm != null) {
			
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			
			if (ICOflashlight.sirenAlarmOn) {
				btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
			} else {
				btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
			}
		}
		
		if (btnFlashlight != null) {
		
			if (ICOflashlight.hasTorchMode()) {
				
				ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
	        	
	        	if (ICOflashlight.isLightOn) {
	        		btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
	        	} else {
	        		btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
	        	}
			}
			else {
				btnFlashlight.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onPause() {
		// The camera light and siren are released whenever the screen leaves the foreground,
		// before the superclass call.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass call so its resources go with the
		// activity.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account, menu);
		return true;
	}

	/**
	 * Deletes the WebView database files by name. Any exception is only printed, so the
	 * page-finished callback that calls this keeps going.
	 */
	public void clearWebViewCache() {
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
    /**
     * Sends the same restart and authFlag extras as the back arrow button, so both ways out lead
     * to the same authenticated start screen.
     */
    @Override
    public void onBackPressed() {
		// restart the main activity so app goes to start screen
		Intent intent = new Intent(AccountActivity.this,
				MainActivity.class);
		intent.putExtra("restart", true);
		intent.putExtra("authFlag", true);
		startActivity(intent);
    	
        super.onBackPressed();
        
        finish();
    }

	// class that handles accessing the web page controls
	final class JavaScriptInterface {
		/**
		 * The activity that created the bridge; it is used only to open InCaseOfDbAdapter.
		 */
		Context mContext;

		JavaScriptInterface(Context c) {
			this.mContext = c;
		}

		/**
		 * Called by the page's injected onsubmit handler, on the WebView's JavaScript bridge
		 * thread rather than the UI thread. Each call opens, writes and closes its own adapter,
		 * and the injected script ignores the returned string.
		 */
		@JavascriptInterface
		public String storeAuth(String email, String password) {
			// store the login email and password in the settings
			InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(
					this.mContext);
			dbAdapter.open();
			dbAdapter.loadSettingsEmail(email);
			dbAdapter.loadSettingsPw(password);
			dbAdapter.close();
			return "storeAuth okay";
		}

		/**
		 * Receives (email, guid) from the Default.aspx script and passes them to the adapter's
		 * email and device-guid setters. The stored password is not touched, and the return value
		 * is the same string as storeAuth's.
		 */
		@JavascriptInterface
		public String storeSSO(String email, String appDevGUID) {
			// store the email and device guid in the settings
			InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(
					this.mContext);
			dbAdapter.open();
			dbAdapter.loadSettingsEmail(email);
			dbAdapter.loadSettingDevGuid(appDevGUID);
			dbAdapter.close();
			return "storeAuth okay";
		}
	}
	
	/**
	 * Deletes the account settings and blanks the app banner. It then reads the password back only
	 * to log whether it is now null or empty.
	 */
	public void logoutAccount() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(
				this);
		dbAdapter.open();
		dbAdapter.deleteAcctSettings();
		
		// remove the app banner
		dbAdapter.updateAppBanner("");

		// make sure the email/password is gone from the database
		String check = dbAdapter.getSettingsPw();
		Log.v("acct email", "password cleared: " + (check == null || check.length() == 0));
		dbAdapter.close();
	}
}
