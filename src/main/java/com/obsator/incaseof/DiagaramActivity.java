/*
 * Shows one event's stored diagram as an inline base64 image inside an HTML wrapper in a WebView,
 * and lets the user zoom it with two fingers. onCreate reads the intent extras, calls imageContent
 * to build an img tag from the database, and puts that tag in place of the wrapper's placeholder.
 * Pinch zoom is applied by injecting a CSS zoom value through JavaScript, and the pinch state
 * lives in static fields, so curZoom carries over between instances until onCreate resets it. The
 * back button and the system back key both use the diagramGoto extra to return to either the
 * document table of contents or the event detail screen, passing the same publication extras
 * along.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obsator.incaseofcrisis.R;

public class DiagaramActivity extends Activity {

	public static boolean transitionFinished = true;
	private WebView webView;
	private ImageButton goBack;
	/**
	 * The default is empty, not null, so when no diagramGoto extra replaces it, onBackPressed
	 * takes the event-detail branch rather than the default back behaviour.
	 */
	public String whereAmIGoing = "";

	String pubGUID = "";
	String pubTitle = "";
	private String customMenu;
	private int thisDocLevel = 0;
	private int eventID;

	IcocUtil icocutil;
	/**
	 * Finger coordinates, rounded to whole pixels: f1 and f2 are the first and second pointer,
	 * x1/y1 hold the position when the pinch starts, and x2/y2 hold the latest position during a
	 * move.
	 */
	static float f1x1;
	static float f1y1;
	static float f1x2;
	static float f1y2;
	static float f2x1;
	static float f2y1;
	static float f2x2;
	static float f2y2;
	
	// distances in screen units, not necessarily actual inches or cm
	float distance1;
	float distance2;
	
	// initial zoom at 100%
	static float curZoom = 1.0f;
	static float tmpZoom = 1.0f;
	
	// touch state definitions
	final int IDLE = 0;
	final int TOUCH = 1;
	final int PINCH = 2;
	final int SCROLL = 3;
	final int DOUBLETAP = 4;
	final int ENDOFPINCH = 5;

	/**
	 * Only TOUCH, PINCH and ENDOFPINCH are ever assigned, and only PINCH is tested, to decide
	 * whether a move scales the page.
	 */
	int touchState;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_diagaram);
		icocutil = new IcocUtil(getApplicationContext());
		
		webView = (WebView) findViewById(R.id.webViewDiagram); 
		
		// no access from file URLs to other origins on API >= 16
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
	    	webView.getSettings().setAllowUniversalAccessFromFileURLs(false); 
	    }
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {

		    	// don't follow any links (we don't want user going anywhere)
		        return true;
		    }});	

		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent evnt) {
				// Masking strips the pointer-index bits, so the POINTER_DOWN and POINTER_UP cases
				// match no matter which finger caused them.
				switch (evnt.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					f1x1 = Math.round(evnt.getX());
					f1y1 = Math.round(evnt.getY());
					touchState = TOUCH;
					break;
				case MotionEvent.ACTION_UP:
					break;
				// Lifting either pinch finger commits the live zoom as the new base, so the next
				// pinch scales from where this one left off.
				case MotionEvent.ACTION_POINTER_UP:
					touchState = ENDOFPINCH;
					curZoom = tmpZoom;
					break;
				// A second finger starts a pinch. Both distances start out equal, so the first
				// move computes its ratio against this starting spread.
				case MotionEvent.ACTION_POINTER_DOWN:
					touchState = PINCH;
					f1x1 = Math.round(evnt.getX(0));
					f1y1 = Math.round(evnt.getY(0));
					f2x1 = Math.round(evnt.getX(1));
					f2y1 = Math.round(evnt.getY(1));
					// calculate pinch distance
					distance1 = makeDistance(f1x1, f1y1, f2x1, f2y1);
					distance2 = distance1;
					break;
				case MotionEvent.ACTION_MOVE:
					// if state is PINCH then handle scaling
					if (touchState == PINCH) {
						f1x2 = Math.round(evnt.getX(0));
						f1y2 = Math.round(evnt.getY(0));
						f2x2 = Math.round(evnt.getX(1));
						f2y2 = Math.round(evnt.getY(1));
						// compute new pinch distance
						distance2 = makeDistance(f1x2, f1y2, f2x2, f2y2);
						float pinchR;
						// A zero distance, with both fingers rounding to the same pixel, would
						// divide by zero or give a zoom of 0, so that move is skipped.
						if (distance1 > 0 & distance2 > 0) {
							// compute scale ratio and new Zoom value
							pinchR = distance2 / distance1;
							tmpZoom = curZoom * pinchR;
							if (tmpZoom > 4.0f)
								tmpZoom = 4.0f;
							else if (tmpZoom < .5f)
								tmpZoom = .5f;
							// modify the scale attribute of the style inside of HTML
							String urlst = "javascript:document.body.style.zoom = "
									+ tmpZoom + "; ";
							((WebView) v).loadUrl(urlst);
						}
					}
					break;
				}
				// Returning false leaves the event to the WebView too, so its own scrolling keeps
				// working alongside the zoom.
				return false;
			}
		});
		
		// get the extra data passed in
		Bundle extras = getIntent().getExtras();
		
		if(extras !=null)
		{	
			// EventID arrives as a string extra and is parsed here; a missing or non-numeric value
			// throws NumberFormatException.
			eventID = Integer.parseInt(extras.getString("EventID"));
			whereAmIGoing = extras.getString("diagramGoto");
			pubGUID = extras.getString("PubGUID");
			pubTitle = extras.getString("PubTitle");
			thisDocLevel = extras.getInt("docLevel");
			customMenu = extras.getString("customMenu");
		
			if (whereAmIGoing != null && whereAmIGoing.length() > 0)
				Log.v("whereAmIGoing",whereAmIGoing);
			
			Log.v("diagaramActivity","extras coming in: "+whereAmIGoing+"\n"+pubGUID+"\n"+pubTitle+"\n"+thisDocLevel+"\n"+customMenu);
			
			String HTMLwrapper = icocutil.getHTMLwrapper("diagram.html");
			
			String imgContent = imageContent(eventID);
			
			webView.getSettings().setJavaScriptEnabled(true);
			
			// The asset base URL lets relative references in the wrapper resolve against the app's
			// bundled assets. replaceFirst fills only the first diagram placeholder.
			webView.loadDataWithBaseURL("file:///android_asset/", HTMLwrapper.replaceFirst("<!-- diagram -->", imgContent), "text/html", "UTF-8", null);
			
			// reset to the default zoom
			curZoom = 1.0f;
		}
		
		goBack = (ImageButton)findViewById(R.id.backToMain);
		if (goBack != null) {
			goBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
					finish();
				}
			});
		}

    }

	/**
	 * Euclidean distance rounded to a whole number: for example, (0,0) to (3,4) gives 5.
	 */
	public static float makeDistance(float x1, float y1, float x2, float y2) {
		float x = (x2 - x1) * (x2 - x1);
		float y = (y2 - y1) * (y2 - y1);
		float dist = Math.round(Math.sqrt(x + y));
		return dist;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_diagaram, menu);
		return true;
	}
    
    /**
     * Returns an empty string when the event has no info row, so the placeholder is simply
     * replaced by nothing. The lowercased diagram type becomes the image MIME subtype, so "PNG"
     * gives data:image/png;base64, followed by the stored data.
     */
    @SuppressLint("DefaultLocale") private String imageContent(int EventID)
    {
    	//get image string
    	String theImage = "";
    	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
    	dbAdapter.open();
    	String dgmData = dbAdapter.getDiagramData(EventID);

    	Cursor csr = dbAdapter.fetchPubEventInfo(EventID);
		if (csr.getCount() > 0) {
			// build an inline image from the diagram type and data
			if (csr.moveToFirst()) {
				String diagramType = dbAdapter.dbGetString(csr, "DIAGRAMTYPE").toLowerCase();
				theImage = "<img src=\"data:image/"+ TextUtils.htmlEncode(diagramType) +";base64,"+ dgmData +"\" />";
			}
		}
		// The cursor is closed whether or not a row was found, and only then is the adapter
		// closed.
		csr.close();
    	
    	dbAdapter.close();
    	return theImage;
    }

	@Override
    public void onBackPressed() {
		// Only the value "backtoDocToc" (in any case) returns to the table of contents; any other
		// non-null value, including empty, opens event detail.
		if (whereAmIGoing != null) {
			if (whereAmIGoing.equalsIgnoreCase("backtoDocToc")) {
				Intent intent = new Intent(this, DocTocActivity.class);
				intent.putExtra("PubGUID", pubGUID);
				intent.putExtra("PubTitle", pubTitle);
				// The table of contents receives the custom menu under the key eventList, while
				// event detail receives it as customMenu.
				intent.putExtra("eventList", customMenu);
				intent.putExtra("docLevel", thisDocLevel);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, EventDetailActivity.class);
				intent.putExtra("PubGUID", pubGUID);
				// EventID is sent back as a string, because that is how this screen parses it on
				// arrival.
				String strEventID = Integer.toString(eventID);
				intent.putExtra("EventID", strEventID);
				intent.putExtra("PubTitle", pubTitle);
				intent.putExtra("customMenu", customMenu);
				intent.putExtra("docLevel", thisDocLevel);
				startActivity(intent);
			}
			finish();
		} else { 
			// if not set, use the default back behaviour
			super.onBackPressed();
		}
	}
    
}
