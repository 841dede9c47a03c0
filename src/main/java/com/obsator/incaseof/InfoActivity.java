/*
 * Shows an information page built from a bundled HTML asset, with siren, light and back buttons
 * above it. onCreate reads the asset and fills one placeholder comment with version and build
 * text. When the launching intent carries a PubGUID, it fills a second placeholder with an
 * ownership block read from the database, then loads the result into the WebView. Siren and light
 * state live in static fields of ICOflashlight: onPause releases both outputs, and onResume
 * reapplies the stored flags and redraws the icons. Links in the page are intercepted: mailto
 * opens a send intent, and http addresses load in the same WebView.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obsator.incaseofcrisis.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InfoActivity extends Activity {
	
	public ImageButton btnAlarm;
	public ImageButton btnFlashlight;
	public ImageButton btnBack;

	@Override
	public void onPause() {
		// Both outputs are released whenever the screen leaves the foreground; onResume relies on
		// ICOflashlight.sirenAlarmOn and isLightOn to switch them back on.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		if (btnAlarm != null) {
			// Reapplies the remembered flag instead of toggling it, then picks the icon that
			// matches it.
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			if ( ICOflashlight.sirenAlarmOn )
			{
				btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
			}
			else
			{
				btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
			}
		}

		if (btnFlashlight != null) {
			// Without torch mode the light button is hidden rather than restored.
			if (ICOflashlight.hasTorchMode()) {
				ICOflashlight.setCameraLight( ICOflashlight.isLightOn );
				if ( ICOflashlight.isLightOn )
				{
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
				}
				else
				{
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
				}
			}
			else {
				btnFlashlight.setVisibility(View.GONE);
			}
		}		
	}
	
    private WebView webView;		
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);

		btnAlarm = (ImageButton)findViewById(R.id.btnMegaphone);
		if (btnAlarm != null) {
		
			btnAlarm.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
					// Toggles by passing the negated flag; the icon is chosen after the call, from
					// the value the flag then holds.
					ICOflashlight.setSirenAlarm( !ICOflashlight.sirenAlarmOn );
					if ( ICOflashlight.sirenAlarmOn )
					{
						btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
					}
					else
					{
						btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
					}
			  		
			  }
			});
			
		}

		btnFlashlight = (ImageButton)findViewById(R.id.btnFlashlight);
		if (!ICOflashlight.hasTorchMode()) {
			btnFlashlight.setVisibility(View.GONE);
		}
		else if (btnFlashlight != null) {
		
			btnFlashlight.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
					// Same toggle pattern as the siren, using isLightOn.
					ICOflashlight.setCameraLight( !ICOflashlight.isLightOn );
					if ( ICOflashlight.isLightOn )
					{
						btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
					}
					else
					{
						btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
					}
			  		
			  }
			});
			
		}
		
		

		btnBack = (ImageButton)findViewById(R.id.btnBack);
		//handle button activities
		btnBack.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
				//goto next screen
				Intent intent = new Intent(InfoActivity.this, MainActivity.class);
				// Starts MainActivity as a new activity without finishing this one.
				startActivity(intent);
		  }
		});
       
        
        webView = (WebView) findViewById(R.id.webViewCreateAcct);
        try
        {        	
            InputStream is = this.getAssets().open("InfoPage.html");
            // The whole asset goes into one buffer sized from available(), and is decoded with the
            // platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String sBuf = new String(buffer);
            // Only the first occurrence of the placeholder is replaced; with "<br />" as the
            // separator, the build text spans three lines in the page.
            sBuf = sBuf.replaceFirst("<!-- builddatestring -->", this.versionBuild("<br />"));

            Bundle extras = getIntent().getExtras();
            
        	if(extras !=null)
        	{
        		// The ownership block is added only when a PubGUID extra exists and its stored
        		// value is non-empty; otherwise the placeholder comment stays and renders nothing.
        		String pubGUID = extras.getString("PubGUID");
        		if (pubGUID != null)
        		{
        			String contentOwnership = this.getContentOwnershipFromGUID(pubGUID);
        			if ((contentOwnership != null) && (contentOwnership.length() > 0))
        			{
        				// quoteReplacement stops any $ or backslash in the stored text from being
        				// read as a group reference by replaceFirst.
        				sBuf = sBuf
        		                .replaceFirst(
        		                        "<!-- contentOwnership -->",
        		                        Matcher.quoteReplacement("<div style='width: 70%; margin: 0 auto; padding: .5em;background-color: #2C3539;border: 1px solid #5f5f5f;color: #eeeeee;'>" +
        		                        contentOwnership +
        		                        "</div>"));
        				
        			}
        		}

        	}
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The setting exists from API 16 on, so older devices skip the call.
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);            	
            }
            webView.setBackgroundColor(Color.TRANSPARENT);                    		            	
            // The asset folder as the base URL lets relative links and images in the page resolve
            // against bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", sBuf, "text/html", "UTF-8" , null);        	
    		webView.setWebViewClient(
    			      new WebViewClient() {
 
    			    	@Override
  			             public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    			    		// Returning true means this client handled the URL; any other scheme
    			    		// returns false, and the WebView loads it itself.
    			    		boolean retVal = false;
  			                if (url.startsWith("mailto:")) {
  			                    // The recipient is the rest of the URL after the scheme, trimmed;
  			                    // the body adds version text, device model and Android release.
  			                    String to = url.replaceFirst("mailto:", "").trim();
   			                    Intent i = new Intent(Intent.ACTION_SEND);
   			                    i.setType("text/plain");
   			                 
   			                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
   			                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Request Information");
   			                    i.putExtra(android.content.Intent.EXTRA_TEXT, 
   			                    		"Please send me more information about In Case Of Crisis." +
   			                    		"\nInCaseOfCrisis " + versionBuild("\n") + 
   			                    		"\nDevice " + android.os.Build.MODEL +
   			                    		"\nAndroid " + android.os.Build.VERSION.RELEASE + 
   			                    		"\n\n");
   			                 
   			                    startActivity(i);  			    		

  			                	retVal = true;
  			                }
  			                else if (url.startsWith("http")) 
  			                {
  			                	// Both http and https match this prefix and stay inside this
  			                	// WebView instead of opening a browser.
  			                	view.loadUrl(url);  			                	
  			                	retVal = true;
  			                }
  			                return retVal;

  			            }  			    			
    			       }
    				);        	
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }		
	}
    /**
     * Joins the package version name and code, a build time, and the WEBHOST string, separated by
     * lineSep. The build time is the timestamp of the classes.dex entry inside the installed APK.
     * If the package lookup or the zip read throws, the method returns "n/a".
     */
    private String versionBuild(String lineSep) {
      String retVal = "n/a"; try { 
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
     ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0); 
     ZipFile zf = null; 
     try{ zf = new ZipFile(ai.sourceDir); 
           ZipEntry ze = zf.getEntry("classes.dex"); long time = ze.getTime(); 
           String sBuildDate = java.text.SimpleDateFormat.getInstance().format(new java.util.Date(time));
           Log.v("InfoActivity", "Date of build is: " + sBuildDate); 
           Resources res = getResources();
           String strEnv = res.getString(R.string.WEBHOST);
           // Each marker is appended when the host string contains its key, so both can appear.
           if (strEnv.contains("iccdev")) { sBuildDate += " (dev)"; } 
           if (strEnv.contains("stage")) { sBuildDate += " (stage)"; }  
           retVal = "Version " + pInfo.versionName + " (build " + pInfo.versionCode + ")" + lineSep
                  + "Built " + sBuildDate + lineSep + strEnv; zf.close(); } 
     catch (IOException e){ e.printStackTrace(); } 
     } catch (PackageManager.NameNotFoundException e) {e.printStackTrace(); } return retVal;     
    } 
    
    
    /**
     * Returns the CONTENTOWNERSHIP column of the first publication row matching the GUID, or null
     * when none matches. It opens and closes its own adapter on every call, and runs synchronously
     * on the UI thread from onCreate.
     */
    public String getContentOwnershipFromGUID(String PubGUID){
    	String retval = null;
		
		//open database
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchPubByPubGUID( PubGUID );
		if (csr.getCount() > 0) {
			if (csr.moveToFirst()) {
				retval  = dbAdapter.dbGetString(csr, "CONTENTOWNERSHIP");
			}        	
		}
		csr.close();
		dbAdapter.close();
    	
    	return retval;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_info, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
