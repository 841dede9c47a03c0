package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** WebViewActivity posting to the backend and showing its reply. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	static ShadowWebView.LoadDataWithBaseURL open(String path, String post) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		i.putExtra("urlLoad", RuntimeEnvironment.getApplication().getString(R.string.WEBHOST) + path);
		i.putExtra("titleLoad", "Log");
		i.putExtra("postData", post);
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		assertEquals("Log", ((TextView) a.findViewById(R.id.webViewTitle)).getText().toString());
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView1));
		TestBackend.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		return web.getLastLoadDataWithBaseURL();
	}

	@Test
	public void serverDownShowsUnableToRetrieve() throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = open("/AppBackend/PushMessageLog/", "PubGUID=x");
		assertTrue(page.data.startsWith("Unable to retrieve"));
	}
}
