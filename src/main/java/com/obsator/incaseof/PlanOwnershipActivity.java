/*
 * Shows a plan's content-ownership page in a WebView. The page is built from an HTML asset whose
 * comment placeholders are replaced with the plan's stored ownership text, organisation name,
 * title and image, looked up by the PubGUID passed in the launching intent. Each lookup helper
 * opens its own database adapter, queries the publication row by GUID and closes it again, so
 * building the page makes five separate queries. The screen also carries siren and flashlight
 * toggles that drive the shared ICOflashlight state: onPause releases both, and onResume switches
 * them back on from ICOflashlight's flags and redraws the button icons.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.obsator.incaseofcrisis.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

public class PlanOwnershipActivity extends Activity {

	private WebView webView;
	public ImageButton btnAlarm;
	public ImageButton btnFlashlight;
	/**
	 * Empty until onCreate reads the intent; becomes null if the extras hold no PubGUID key.
	 */
	public String PubGUID = "";
    
	@Override
	public void onPause() {
	  // Releases the camera light and the siren whenever the screen leaves the foreground;
	  // onResume then re-applies ICOflashlight's own on/off flags.
	  ICOflashlight.releaseCameraLight();
	  ICOflashlight.releaseSirenAlarm();
	  super.onPause();
	}
 
	@Override
	public void onResume() {
	  super.onResume();
 
	  if(btnAlarm != null) {
		  ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
		  if(ICOflashlight.sirenAlarmOn)
			  btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
		  else
			  btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
	  }
	  if(btnFlashlight != null) {
		  // Devices without torch mode lose the button here as well as in onCreate.
		  if(ICOflashlight.hasTorchMode()) {
			  ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
			  if(ICOflashlight.isLightOn)
				  btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
			  else
				  btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
		  } else {
			 btnFlashlight.setVisibility(View.GONE);
		  }
	  }
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plan_ownership);
		
		btnAlarm = (ImageButton)findViewById(R.id.btnMegaphone);
		if(btnAlarm != null) {
			btnAlarm.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles from the shared flag, then redraws from the flag read back
					// afterwards, so the icon shows ICOflashlight's resulting state.
					ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);
					if(ICOflashlight.sirenAlarmOn)
						  btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
					  else
						  btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
				}
			});
		}
		btnFlashlight = (ImageButton)findViewById(R.id.btnFlashlight);
		if(!ICOflashlight.hasTorchMode()) //hide it if you do not have a flashlight
			btnFlashlight.setVisibility(View.GONE);
		else {
			if(btnFlashlight != null) {
				btnFlashlight.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);
						if(ICOflashlight.isLightOn)
							  btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
						  else
							  btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
					}
				});
			}
		}
		webView = (WebView)findViewById(R.id.webViewPlanOwn);
		
		//available API 16+ so make sure it is before the load occurs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Set before any load, because these settings affect only pages loaded afterwards.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
                
		//enable this so that the JavaScript can run on the page.
		webView.getSettings().setJavaScriptEnabled(true);

        // available() sizes the buffer and a single read fills it; the bytes are decoded with the
        // platform's default charset.
        InputStream is;
        try {
            is = getAssets().open("PlanOwnership.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String sBuf = new String(buffer);
                
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                PubGUID = extras.getString("PubGUID");

                if (PubGUID != null) {

                    // Each helper returns null when no publication row matches the GUID.
                    String contentOwnership = getContentOwnershipFromGUID(PubGUID);
                    String pubTitle = getPlanTitleFromGUID(PubGUID);
                    String orgName = getOrgNameFromGUID(PubGUID);
                    String imageData = getPlanImageFromGUID(PubGUID);
                    String imageType = getPlanImgTypeFromGUID(PubGUID);

                    // fill the placeholders of the asset page with the plan's data
                    if ((contentOwnership != null) && (contentOwnership.length() > 0)) {
                        // Matcher.quoteReplacement is needed because replaceFirst treats $ and
                        // backslash in the replacement as group references and escapes; a title
                        // such as "Plan $1" would otherwise fail or pull in matched text. Only the
                        // first occurrence of each placeholder is replaced. The ownership text
                        // goes in as markup unescaped, while the organisation name and title are
                        // HTML-escaped first.
                        sBuf = sBuf.replaceFirst("<!-- contentownership -->", Matcher.quoteReplacement(contentOwnership));
                        sBuf = sBuf.replaceFirst("<!-- orgname -->", Matcher.quoteReplacement(TextUtils.htmlEncode(orgName)));
                        sBuf = sBuf.replaceFirst("<!-- plantitle -->", Matcher.quoteReplacement(TextUtils.htmlEncode(pubTitle)));
                        // Builds an inline data URI so the image needs no separate file; for
                        // example, image type png gives src="data:image/png;base64,<stored data>".
                        String img = "<img style='display:block; margin:0 auto;' src=\"data:image/"
                                + TextUtils.htmlEncode(imageType) + ";"
                                + "base64,"
                                + TextUtils.htmlEncode(imageData) + "\" />";
                        sBuf = sBuf.replaceFirst("<!-- planimage -->", img);
                    }

                }
                // The asset base URL lets relative links, styles and scripts in the page resolve
                // against the app's asset folder.
                webView.loadDataWithBaseURL("file:///android_asset/", sBuf, "text/html", "UTF-8", null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}//end oncreate

    /**
     * Opens the adapter, fetches the row by GUID, reads the CONTENTOWNERSHIP column from the first
     * row, then closes both the cursor and the adapter. The other four helpers follow the same
     * pattern with a different column.
     */
    public String getContentOwnershipFromGUID(String PubGUID) {

        String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if ((csr.getCount() > 0) && csr.moveToFirst()) {
            retval = dbA.dbGetString(csr, "CONTENTOWNERSHIP");
        }
        csr.close();
        dbA.close();
        
        return retval;
        
    }

    public String getPlanTitleFromGUID(String PubGUID) {

    	String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if ((csr.getCount() > 0) && csr.moveToFirst()) {
            retval = dbA.dbGetString(csr, "PUBTITLE");
        }
        csr.close();
        dbA.close();
        
        return retval;
    }

    public String getOrgNameFromGUID(String PubGUID) {
    	
    	String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if ((csr.getCount() > 0) && csr.moveToFirst()) {
            retval = dbA.dbGetString(csr, "ORGNAME");
        }
        csr.close();
        dbA.close();
        
        return retval;
    }

    public String getPlanImageFromGUID(String PubGUID) {
    	
    	String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if ((csr.getCount() > 0) && csr.moveToFirst()) {
            retval = dbA.dbGetString(csr, "IMAGEDATA");
        }
        csr.close();
        dbA.close();
        
        return retval;
    }

    public String getPlanImgTypeFromGUID(String PubGUID) {
    	
    	String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if ((csr.getCount() > 0) && csr.moveToFirst()) {
            retval = dbA.dbGetString(csr, "IMAGEFORMAT");
        }
        csr.close();
        dbA.close();
        
        return retval;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.plan_ownership, menu);
		return true;
	}
	
}
