/*
 * Builds an HTML dump of the database schema and table contents from an assets wrapper and shows
 * it in a WebView. A button calls setAllPubVersionZero on the database and then closes the screen.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obsator.incaseofcrisis.R;

import java.util.regex.Matcher;

public class DatabaseDebugActivity extends Activity {

	private WebView webView;
	private Button  zeroBtn;
    private IcocUtil icocutil;
    
	@Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_database_debug);
        icocutil = new IcocUtil(getApplicationContext());
        
		webView = (WebView) findViewById(R.id.webViewDBdebug);
		zeroBtn = (Button) findViewById(R.id.btnSetVerToZero);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning true cancels every navigation, so links in the page never leave the
				// dump.
				return true;
			}
		});
		
		zeroBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	               
	               InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(DatabaseDebugActivity.this);
		           dbAdapter.open();
		           // The screen closes right after this, so the dump it showed is never refreshed.
		           dbAdapter.setAllPubVersionZero();
		           dbAdapter.close();
		           
		           finish();
	           }
	        });
			 
        
	     String html = icocutil.getHTMLwrapper("dbdebug.html");
	        	
	     InCaseOfDbAdapter mDbAdapter = new InCaseOfDbAdapter(this);  	
	     mDbAdapter.open(); 	
	        	    	
	     // The dump replaces only the first "<!-- dbdebug -->" marker; quoteReplacement stops any
	     // $ or \ in the data from being read as a group reference.
	     html = html.replaceFirst("<!-- dbdebug -->", Matcher.quoteReplacement(mDbAdapter.dbDisplayAllDBSchema() + mDbAdapter.dbDisplayAllTables(10, 40)));
	        
	     mDbAdapter.close();
	        	
         webView.setBackgroundColor(0xFFDFDF00);
		 webView.getSettings().setJavaScriptEnabled(true);
		 // The asset base URL lets relative links in the wrapper resolve to files under the app's
		 // assets.
		 webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it is present.
       
        getMenuInflater().inflate(R.menu.activity_database_debug, menu);

        return true;
    }
}
