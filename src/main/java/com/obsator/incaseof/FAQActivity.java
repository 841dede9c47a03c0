/*
 * Shows the bundled FAQ HTML page in a WebView, under a header with siren and flashlight toggles
 * and a button back to the main screen. The siren and light state lives in static fields of
 * ICOflashlight. onCreate wires the toggles, onResume reapplies the stored state to the hardware
 * and the button images, and onPause releases both, so neither stays on after leaving the screen.
 * The WebView is hidden while a page loads and shown once it finishes.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

@SuppressLint("SetJavaScriptEnabled") public class FAQActivity extends Activity {

	private TextView appName;
	private WebView webView;
	public ImageButton btnFlashlight;
	public ImageButton btnAlarm;
	public ImageButton btnBack;

	// turn off the flashlight and siren when leaving this activity
	@Override
	public void onPause() {
		// Both are released before super.onPause, so the hardware is let go whether this screen is
		// left for another screen or for the background.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}
	
	// restore the megaphone/flashlight state when returning to this activity
	@Override
	public void onResume() {
		super.onResume();

		// siren/'megaphone' button initial state
		if (btnAlarm != null) {
			// Passes the stored flag back in, so the hardware matches it again after onPause
			// released it, and then picks the matching button image.
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			if (ICOflashlight.sirenAlarmOn)
				btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
			else
				btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
		}
		// flashlight initial state
		if (btnFlashlight != null) {
			// Devices without torch mode get the button hidden here as well as in onCreate.
			if (ICOflashlight.hasTorchMode()) {
				ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
				if (ICOflashlight.isLightOn)
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
				else
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
			}
			else
			{
				// hide the button completely
				btnFlashlight.setVisibility(View.GONE);
			}
		}
	}
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_faq);

		appName = (TextView) findViewById(R.id.appName);
		Typeface Lato = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");

		appName.setTypeface(Lato);
		
		btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
		
		if (btnAlarm != null) {
			btnAlarm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the opposite of the current flag, then reads the flag again after the
					// call, so the image shows whatever state setSirenAlarm actually left.
					ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);
					if (ICOflashlight.sirenAlarmOn)
						btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
					else
						btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
				}
			});
		}
		btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
		
		if (!ICOflashlight.hasTorchMode())
		{
			// hide the button when flashlight isn't supported
			btnFlashlight.setVisibility(View.GONE);
		}
		else
		{
			if (btnFlashlight != null) {
				btnFlashlight.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						// Same toggle pattern as the siren: invert, then read isLightOn back to
						// choose the image.
						ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);
						if (ICOflashlight.isLightOn)
							btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
						else
							btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
						
					}
				});
			}
		}
		
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// MainActivity is started without finishing this screen, so the FAQ stays on the
				// back stack.
				Intent intent = new Intent(FAQActivity.this,
						MainActivity.class);
				startActivity(intent);

			}
		});
		
		webView = (WebView) findViewById(R.id.webViewFAQ);
		
		
		// allow access from file URLs on API >= 16
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
	    	// These settings let scripts in faqPage.htm, loaded from a file URL, read the other
	    	// bundled asset files.
	    	webView.getSettings().setAllowUniversalAccessFromFileURLs(true); 
	    	webView.getSettings().setAllowFileAccessFromFileURLs(true);
	    }
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);

	    webView.loadUrl("file:///android_asset/faqPage.htm");
	    
		webView.setWebViewClient(new WebViewClient() 
		{
	     				
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// enable all links
	        	return false;
	        }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// hide the page at first
				view.setVisibility(View.INVISIBLE);
			}
			
	       	@Override
	        public void onPageFinished(WebView view, String url) 
	        {
	        	// enable the page as it's ready for viewing
	        	view.setVisibility(View.VISIBLE);
	            super.onPageFinished(view, url);
	        }
	        
		});
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.faq, menu);
		return true;
	}

}
