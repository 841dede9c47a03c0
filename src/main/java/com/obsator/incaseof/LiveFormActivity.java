/*
 * Shows an event's live form as a backend page in a JavaScript-enabled WebView, titled with the
 * event name. The form, plan and event identifiers go straight from the intent extras into the
 * query string.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

/**
 * An event's live form: the form's page on the backend, in a WebView, with a back button.
 */
public class LiveFormActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_live_form);

		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.appName)).setText(extras.getString("eventName"));
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webViewLiveForm);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links and redirects inside this WebView instead of handing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient());
		// Each identifier is percent-encoded on its own, so characters such as & or = in a value
		// cannot split the query string.
		webView.loadUrl(getString(R.string.WEBHOST) + "/AppBackend/LiveForm/?formGUID=" + Uri.encode(extras.getString("formGUID"))
				+ "&pubGUID=" + Uri.encode(extras.getString("pubGUID")) + "&EventID=" + Uri.encode(extras.getString("EventID")));
	}
}
