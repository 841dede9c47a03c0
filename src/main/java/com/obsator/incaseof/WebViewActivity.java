/*
 * Shows a web page with a title, both taken from the "urlLoad", "titleLoad" and "postData" intent
 * extras. With no post data (null, empty or "none" in any case) the URL loads directly. Otherwise
 * PostDataAsyncTask sends the data as a form-encoded POST on a background thread, and
 * onPostExecute loads the returned HTML with the URL as base so that relative links resolve
 * against it. A WebViewClient hides the view while a page loads and, when it finishes, shows it
 * and removes the addingWebView layout.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebViewActivity extends Activity {

	public ImageButton btnBacktoSettings;
	
	private String urlLoad;
	private String titleLoad;
	private String postData;

	private TextView webViewTitle;
	private WebView webView;
	private RelativeLayout addingWebView;

	// Expects two parameters: p[0] is the target URL and p[1] the request body.
	private class PostDataAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... p) {
			String result = "";
			int bytesRead = 0;

			// post the data to the page's address
			try {
				String targetURL = p[0];
				URL url = new URL(targetURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The header carries the body length in bytes of the default encoding.
				String contentLength = Integer.toString(p[1].getBytes().length);
				connection.setRequestProperty("Content-Length", contentLength);
				connection.setRequestProperty("Content-Language", "en-US");

				// Caching is turned off, and both input and output are enabled so the request can
				// send a body and read the reply.
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(p[1]);
				wr.flush();
				wr.close();

				StringBuilder response = new StringBuilder();
				InputStream in = connection.getInputStream();
				if (in != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					String line;
					// Lines are joined without their line breaks, so a reply of "a\nb" becomes
					// "ab".
					while ((line = rd.readLine()) != null) {
						response.append(line);
						// The running byte total is used only for logging.
						bytesRead += line.getBytes().length;
						Log.v("bytesRead",Integer.toString(bytesRead));
					}
					rd.close();
					result = response.toString();
				} 

			} catch (IOException e) {
				// On any I/O failure this message becomes the page content that onPostExecute
				// shows.
				result = "Unable to retrieve web page. URL may be invalid.";
				e.printStackTrace();
			}

			return result;

		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// load after post
			webView.setBackgroundColor(0x00FFFFFF);
			// Using urlLoad as the base URL lets relative links and resources in the returned HTML
			// resolve as if it had been loaded from that address.
			webView.loadDataWithBaseURL(urlLoad, result, "text/html", "utf-8", null);
		}
	}

	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_view);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			urlLoad = extras.getString("urlLoad");
			titleLoad = extras.getString("titleLoad");
			postData = extras.getString("postData");
		}

		
		btnBacktoSettings = (ImageButton) findViewById(R.id.btnBackToSettings);
		if(btnBacktoSettings != null){
			btnBacktoSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calls onBackPressed and then finish, so the activity closes either way.
					onBackPressed();
					finish();
				}
			});
		}

		addingWebView = (RelativeLayout) findViewById(R.id.addingWebView);
		
		webViewTitle = (TextView) findViewById(R.id.webViewTitle);
		webView = (WebView) findViewById(R.id.webView1);
		// These file-URL settings are applied only on API 16 and later, where the methods exist.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
	   }
		webViewTitle.setText(titleLoad);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Checking for null first keeps equalsIgnoreCase and isEmpty from running on null; for
		// example "NONE" loads the URL directly.
		if (postData == null || postData.equalsIgnoreCase("none") || postData.isEmpty()){
			webView.loadUrl(urlLoad);
		} else {
			if(postData != null){
				PostDataAsyncTask mTask = new PostDataAsyncTask();
				String[] params = {urlLoad, postData};
				mTask.execute(params);
			}
		}
		webView.setWebChromeClient(new WebChromeClient(){ }); 
		webView.setWebViewClient(new WebViewClient(){
			   @Override
			   public void onPageStarted(WebView view, String url, Bitmap icon) {
			        // The page stays hidden while it loads, and onPageFinished shows it again.
			        view.setVisibility(View.INVISIBLE); 
			   }       
			   
			   @Override
			   public void onPageFinished(WebView view, String url) {   
			        view.setVisibility(View.VISIBLE);
			        super.onPageFinished(view, url);
			        // The addingWebView layout is removed after the first finished page and stays
			        // gone for later ones.
			        addingWebView.setVisibility(View.GONE);
			   }
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_view, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

}
