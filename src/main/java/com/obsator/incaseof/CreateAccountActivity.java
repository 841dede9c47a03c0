/*
 * Shows the backend's account-creation page in a WebView, with siren and flashlight buttons and a
 * button back to MainActivity. The siren and flashlight state lives in ICOflashlight's static
 * flags, which both the click handlers and the resume logic read and change. While the page
 * navigates, the WebViewClient reads the email and password inputs and saves them to the settings
 * table. When a page ending in login.aspx finishes loading, it writes those saved values back into
 * the same inputs. A waiting overlay stays up until the first page finishes.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obsator.incaseofcrisis.R;

public class CreateAccountActivity extends Activity {
	
	public ImageButton btnAlarm, btnFlashlight, btnBackToMain;

	private WebView webView;
	private String url;
	RelativeLayout waitingForServer;
	
	@Override
	public void onPause(){
		// Turns off the camera light and the siren whenever the screen leaves the foreground;
		// onResume then restores them from the isLightOn and sirenAlarmOn flags.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}
    
	@Override
	public void onResume(){
		
		super.onResume();

		// Reapplies the stored siren flag and picks the matching megaphone image, so after a pause
		// the button agrees with the device.
		if (btnAlarm != null){
	        ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
	        if (ICOflashlight.sirenAlarmOn){
	        	btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
	        } else {
	        	btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
	        }
		}
		
		if (btnFlashlight != null){
			// Without torch mode the flashlight button is hidden instead of showing a state it
			// cannot control.
			if (ICOflashlight.hasTorchMode()){
		        ICOflashlight.setCameraLight(ICOflashlight.isLightOn);  
		        if (ICOflashlight.isLightOn){
		        	btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
		        } else {
		        	btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
		        } 	
			} else {
				btnFlashlight.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_account);
        
        btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
        
        if (btnAlarm != null){
	        btnAlarm.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
		            // Toggles from the current flag, then picks the image from the flag as it
		            // stands after the call.
		            ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);
		            if (ICOflashlight.sirenAlarmOn){
		            	btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
		            } else {
		            	btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
		            }
	            }
	        });
        }

        btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
        if (!ICOflashlight.hasTorchMode()) {
        	btnFlashlight.setVisibility(View.GONE);
        } else if (btnFlashlight != null){
	        btnFlashlight.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
        		ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);
	            if (ICOflashlight.isLightOn){
	            	btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
	            } else {
	            	btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
	            }
	        }
        });
		}  	
        
		btnBackToMain = (ImageButton) findViewById(R.id.btnBackToMain);
		if (btnBackToMain != null){
			btnBackToMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("AccountActivity", "clicking the back arrow");
					// Starts MainActivity with the restart and authFlag extras set to true, then
					// closes this screen.
					Intent main = new Intent(CreateAccountActivity.this, MainActivity.class);
					main.putExtra("restart", true);
					main.putExtra("authFlag", true);
					startActivity(main);
					onBackPressed();
					finish();
				}
			});
		}

        waitingForServer = (RelativeLayout)findViewById(R.id.waitingForServer);
        
        webView = (WebView) findViewById(R.id.webViewCreateAcct);
        
        // JavaScript is needed both by the page and by the scripts this activity injects to read
        // and fill its inputs.
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
       
		webView.setBackgroundColor(Color.TRANSPARENT);
		
        Resources res = getResources();
        String custom = res.getString(R.string.appaccount_wrapper);
        // The appaccount_wrapper resource becomes the custom query parameter, i.e. WEBHOST +
        // "/appaccount/newacct.aspx?custom=" + that value.
        if (custom != null){
        	url = res.getString(R.string.WEBHOST) + "/appaccount/newacct.aspx?custom=" + custom;
        } else {
        	url = res.getString(R.string.WEBHOST) + "/appaccount/newacct.aspx";
        }
		       
        webView.loadUrl(url);
        
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				
				// evaluateJavascript exists only from API level 19 (KitKat), so on older devices
				// nothing is read and no credentials are saved.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					
					// Each script returns the input's value, or an empty string when the element
					// is missing.
					String getUNvalue = "javascript:(function() { var v1 = document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); var rv1; if (v1) {rv1 = v1.value;} else {rv1 = \"\";} return rv1; })();";
					String getUPvalue = "javascript:(function() { var v2 = document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); var rv2; if (v2) {rv2 = v2.value;} else {rv2 = \"\";} return rv2; })();";
									
					webView.evaluateJavascript(getUNvalue, new ValueCallback<String>() {
					    @Override
	                    public void onReceiveValue(String s) {
							// evaluateJavascript returns its result JSON-encoded, so a string
							// arrives wrapped in double quotes: "\"abc\"" becomes abc, and "\"\""
							// becomes empty and is not stored.
							if (s != null && s.length() > 0){
								/* Sometimes the value comes back wrapped in outer quotes */
								if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
									if (s.length() == 2){
										s = "";
									} else {
										s = s.substring(1, s.length() - 1);
									}
								}
								if (s != null && s.length() > 0){
									InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(CreateAccountActivity.this);
									dbAdapter.open();
									dbAdapter.loadSettingsEmail(s);
									dbAdapter.close();
								}
							}
	                    }
	                });
					
					// Unwraps the value the same way as the email callback and saves a non-empty
					// password with loadSettingsPw.
					webView.evaluateJavascript(getUPvalue, new ValueCallback<String>() {
	                    @Override
	                    public void onReceiveValue(String s) {
	                        if (s != null && s.length() > 0){
	             			   
	             			/* Sometimes the value comes back wrapped in outer quotes */
	             			if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
	             			   if (s.length() == 2){
	             				   s = "";
	             			   } else {
	             				   s = s.substring(1, s.length() - 1);	
	             			   }
	             			}
	             			if (s != null && s.length() > 0 ){
	             				InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(CreateAccountActivity.this);
	             				dbAdapter.open();
	             				dbAdapter.loadSettingsPw(s);
	             				dbAdapter.close();
	             			}
	                       }
	                    }
	                });
				}
				// Returning false lets the WebView load the URL itself; the callbacks above only
				// read values and run later.
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				// The view stays hidden while a page loads, so a half-loaded page is not seen
				// before onPageFinished.
				view.setVisibility(View.INVISIBLE);
				
			}

			@Override
			public void onPageFinished(WebView view, String url){
				view.setVisibility(View.VISIBLE);		
				
				// Only a URL ending in login.aspx triggers the fill, and both saved values must be
				// non-empty or neither is written.
				if (url.endsWith("login.aspx")){
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(CreateAccountActivity.this);
					dbAdapter.open();
					
					String email = dbAdapter.getSettingsEmail();
					String pw = dbAdapter.getSettingsPw();
					
					if (email != null && pw != null && email.length() > 0 && pw.length() > 0){
						// Escape the values so they stay inside the JavaScript string literals
						String safeEmail = email.replace("\\", "\\\\").replace("'", "\\'");
						// Backslashes are doubled first, so the escapes added for quotes are not
						// doubled again, e.g. O'B\c becomes O\'B\\c.
						String safePw = pw.replace("\\", "\\\\").replace("'", "\\'");
						String setUNvalue = "javascript:(function() { var v1 = document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); if (v1) {v1.value = '" + safeEmail + "';}})();";
						String setUPvalue = "javascript:(function() { var v2 = document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); if (v2) {v2.value = '" + safePw + "';}})();";
					
						// Loading a javascript: URL runs the script in the current page instead of
						// navigating; the email script is queued before the password script.
						webView.loadUrl(setUNvalue);
						webView.loadUrl(setUPvalue);
					} 
					
					dbAdapter.close();
				}
				
				super.onPageFinished(view, url);
				// After the first page finishes, the waiting overlay stays hidden for the rest of
				// the screen's life.
				waitingForServer.setVisibility(View.GONE);
			}
		});
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it is present.
       
        getMenuInflater().inflate(R.menu.create_account, menu);

        // Returning true shows the menu inflated from R.menu.create_account.
        return true;
    }
}
