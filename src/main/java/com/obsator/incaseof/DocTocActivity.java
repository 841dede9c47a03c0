/*
 * Shows one plan's menu as an HTML page in a WebView and turns taps on its links into app
 * navigation. onCreate reads the launching extras, loads the plan's colours, layout and menu list
 * through getPlanInfo, builds the list rows with getPlanTOC and the banner with getPlanBanner, and
 * fills placeholders in the eventlist.html asset before loading it. The WebViewClient catches
 * every link: icoc and menu schemes start other activities or a nested copy of this activity one
 * docLevel deeper, poll links open WebViewActivity with stored settings, and any other scheme
 * waits for ConfirmActionDialog to call back. getPlanInfo must run first, because getPlanTOC,
 * getPlanBanner and eventAltTitle read the fields it fills.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsator.incaseofcrisis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;


@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class DocTocActivity extends FragmentActivity implements ConfirmActionDialog.ConfirmDialogListener{

	/**
	 * Holds the generated menu page; every link in it is routed through the WebViewClient set up
	 * in onCreate, which never lets the view follow a link itself.
	 */
	private WebView webView;
	private String borderColor = "";
	private String textColor = "";
	private String muteColor = "";
	private String pubTitle = "";
	/**
	 * Comma-separated event IDs such as "12,15,20"; when non-empty, getPlanTOC lists only these
	 * events, in this order, instead of every available event of the plan.
	 */
	private String customMenu = "";
	/**
	 * The plan's numeric ID kept as text, set by getPlanInfo; getPlanTOC, getEventID lookups and
	 * eventAltTitle depend on it, and eventAltTitle parses it with Integer.parseInt.
	 */
	private String PubID = "";
	/**
	 * GUID of the plan on show, taken from the "PubGUID" extra and passed on to almost every
	 * activity this page starts.
	 */
	private String MyPubGUID = "";
	private String gradientBGFlag = "";
	private String colorBox = "";
	private String watermarkPosition = "";
	private String watermarkType = "";
	/**
	 * ret, dbl and dbc are copied from the launching extras untouched and handed back to
	 * MainActivity by onBackPressed when leaving the top level.
	 */
	private String ret = "";
	private String dbc = "";
	private String dbl = "";
	/**
	 * Effective layout name; "Linear" picks custom-linear.css, drops the ellipsis script and
	 * changes the border rules, and any other value gets the grid styling.
	 */
	private String layout = ""; 
	/**
	 * Requested layout from the extras; "Grid" and "Linear" force that layout, while null, empty,
	 * "Default" or any other value fall back to the plan's LAYOUT column.
	 */
	private String layoutMethod = "";
	private String htmlContent = "";
	private String bannerImageData = "";
	private String action = "";
	private String bannerImageType = "";
	private String imageHeight = "";
	private String imageWidth = "";
	private String watermarkData;
	/**
	 * Overwritten by getPlanTOC for every row it writes and by the icoc tap handler, so after
	 * loading it holds the last listed event's name; poll links use it as a title fallback.
	 */
	private String eventName = "";
	private String appBannerHTML = "";
	/**
	 * Depth of nested menu pages, 1 for the page opened from outside; menu links start the next
	 * page with this value plus one.
	 */
	private int thisDocLevel = 1; 
	private String bannerTextColor = "";
	private String bannerBgColor = "";
	/**
	 * Custom colours arrive either from the extras or from the suffix of a menu link; getPlanInfo
	 * uses each one instead of the plan's colour only when it is non-empty.
	 */
	private String custTextColor = "";
	private String custMuteColor = "";
	private String custOutlineColor = "";
	private String altPubTitle = "";
	/**
	 * Plan banner's SHOWONSUBMENUSYN value; a value of "N" hides the banner on pages deeper than
	 * level 1.
	 */
	private String showOnSubMenus = "";
	/**
	 * Holds the link the user tapped between showing the confirm dialog and its positive or
	 * negative callback, which then opens or clears it.
	 */
	private String requestedURL;
	private RelativeLayout docTocWaitingLayout;
	/**
	 * Set in onCreate and used as the FileProvider authority in displayPDF, so it must be filled
	 * before any PDF is shown.
	 */
	public static String PACKAGE_NAME;
	/**
	 * specEventName and specEventID describe the single panic event found in onCreate; the panic
	 * button passes them only when non-empty.
	 */
	private String specEventName = "";
	private String specEventID = "";
	/**
	 * attachEventID and attachDiagType come from the first attachment row and are used when the
	 * plan has exactly one attachment.
	 */
	private String attachEventID = "";
	private String attachDiagType = "";
	private TextView txtAppName;

	private ImageButton btnBackToPlans;
	public ImageButton btnAlarm;
	public ImageButton btnFlashlight;
	private ImageButton btnPanic;
	private ImageButton btnAttach;
	/**
	 * Stays 0 when no plan row matches MyPubGUID, which keeps the panic button hidden.
	 */
	private int myPubId;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doc_toc);
		// Must be set before displayPDF runs, since the FileProvider lookup uses it as its
		// authority.
		PACKAGE_NAME = getApplicationContext().getPackageName();
		docTocWaitingLayout = (RelativeLayout)findViewById(R.id.doctocwaitinglayout);
		webView = (WebView)findViewById(R.id.webViewDocToc);
		txtAppName = (TextView)findViewById(R.id.appName);
		// The font is loaded from assets each time the activity is created and applied only to the
		// title bar text.
		Typeface Lato = Typeface.createFromAsset(this.getAssets(), "fonts/Lato-Regular.ttf");		
		txtAppName.setTypeface(Lato);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)	{
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if (url.startsWith("icoc:"))			{
					// For "icoc:42" the substring is "42"; Integer.parseInt throws on anything
					// that is not a plain integer.
					String eventID = url.substring(5);
					
					//open EventDetailActivity - or diagram/PDF 	
					int EventID = Integer.parseInt(eventID);
					InCaseOfDbAdapter dbAdapter2 = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapter2.open();
					Cursor csr2 = dbAdapter2.fetchPubEventInfo(EventID);
					if(csr2 != null)	{
						Log.v("eventDetail", "cursor is NOT null");
						if(csr2.getCount() > 0)	{
							Log.v("eventDetail", "cursor is more than one");
							if(csr2.moveToFirst())	{
								eventName = dbAdapter2.dbGetString(csr2, "EVENTNAME");
								//does it have html content?
								boolean hasEventText = false;
								boolean hasContacts = false;
								boolean hasFormGuid = false;
								if(dbAdapter2.dbGetString(csr2, "EVENTDESCRIPTION").length() > 0) hasEventText = true;
								// Responder HTML counts as contact content; only when it is absent
								// is the serialized CONTACTLIST blob checked for entries.
								if (hasResponderHTML(EventID))	{
									hasContacts = true;
								}	else {
									hasContacts = hasEventCont(dbAdapter2.getEncryptedBlob(csr2, "CONTACTLIST"));
								}
								if(dbAdapter2.dbGetString(csr2, "FORMGUID").length() > 0) hasFormGuid = true;
								if (! hasEventText && ! hasContacts)	{
									// A diagram together with a report spec goes to
									// EventDetailActivity, a diagram alone opens the PDF or
									// DiagaramActivity, and a report spec alone opens
									// IncidentReportActivity.
									if(dbAdapter2.dbGetString(csr2, "DIAGRAMTYPE").length() > 0 && hasReportSpec(EventID))	{
										Intent intent2 = new Intent(DocTocActivity.this, EventDetailActivity.class);
										intent2.putExtra("EventID", eventID);
										intent2.putExtra("eventName", eventName);
										intent2.putExtra("PubGUID", MyPubGUID);
										intent2.putExtra("PubTitle", pubTitle);
										intent2.putExtra("docLevel", thisDocLevel);
										intent2.putExtra("customMenu", customMenu);
										DocTocActivity.this.startActivity(intent2);
									}	else if(dbAdapter2.dbGetString(csr2, "DIAGRAMTYPE").length() > 0)	{
										// The DIAGRAMTYPE match is case-insensitive, so "PDF" and
										// "pdf" both take the PDF route.
										if(dbAdapter2.dbGetString(csr2, "DIAGRAMTYPE").toLowerCase().equals("pdf"))	{
											//open PDF
											displayPDF(EventID);
										}	else {
											Intent intent2 = new Intent(DocTocActivity.this, DiagaramActivity.class);
											intent2.putExtra("EventID", eventID);
											intent2.putExtra("diagramGoto", "backtoDocToc");
											intent2.putExtra("PubGUID", MyPubGUID);
											intent2.putExtra("PubTitle", pubTitle);
											intent2.putExtra("customMenu", customMenu);
											intent2.putExtra("docLevel", thisDocLevel);
											DocTocActivity.this.startActivity(intent2);
										}
									}	else if(hasReportSpec(EventID))	{
										//open IncidentReportActivity
										Intent intent2 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
										String eventIDstring = Integer.toString(EventID);
										intent2.putExtra("eventID", eventIDstring);
										intent2.putExtra("pubGUID", MyPubGUID);
										intent2.putExtra("eventName", eventName);
										intent2.putExtra("planName", pubTitle);
										intent2.putExtra("docLevel", thisDocLevel);
										intent2.putExtra("fromDocToc", true);
										DocTocActivity.this.startActivity(intent2);
									}	else if(hasFormGuid){
										String formGUID = dbAdapter2.dbGetString(csr2, "FORMGUID");
										// The plan GUID for the form is read from the event's own
										// RELEVENTTOPUB plan rather than MyPubGUID; the value must
										// be a numeric string or Long.parseLong throws.
										long pubID = Long.parseLong(dbAdapter2.dbGetString(csr2, "RELEVENTTOPUB"));
										Cursor csr3 = dbAdapter2.fetchPubByPubID(pubID);
										String pubGUID = dbAdapter2.dbGetString(csr3, "PUBGUID");
										csr3.close();
										Intent intent2 = new Intent(DocTocActivity.this, LiveFormActivity.class);
										intent2.putExtra("formGUID", formGUID);
										intent2.putExtra("pubGUID", pubGUID);
										intent2.putExtra("EventID", eventID);
										intent2.putExtra("fromDocToc", true);
										Log.v("DocToc", "sending to liveForm: " + formGUID + " and " + pubGUID);
										intent2.putExtra("eventName", eventName);
										dbAdapter2.close();
										DocTocActivity.this.startActivity(intent2);
									}	else {
										//go on to EventDetailActivity
										Intent intent2 = new Intent(DocTocActivity.this, EventDetailActivity.class);
										intent2.putExtra("EventID", eventID);
										intent2.putExtra("eventName", eventName);
										intent2.putExtra("PubGUID", MyPubGUID);
										intent2.putExtra("PubTitle", pubTitle);
										intent2.putExtra("docLevel", thisDocLevel);
										intent2.putExtra("customMenu", customMenu);
										Log.v("Going to EventDetail", eventID + ", " + eventName + ", " + MyPubGUID + ", " + pubTitle);
										DocTocActivity.this.startActivity(intent2);
									}
								}	else {
									//go to EventDetailActivity to show HTML or Toolbar
									Intent intent2 = new Intent(DocTocActivity.this, EventDetailActivity.class);
									intent2.putExtra("EventID", eventID);
									intent2.putExtra("eventName", eventName);
									intent2.putExtra("PubGUID", MyPubGUID);
									intent2.putExtra("PubTitle", pubTitle);
									intent2.putExtra("docLevel", thisDocLevel);
									intent2.putExtra("customMenu", customMenu);
									Log.v("Going to EventDetail", eventID + ", " + eventName + ", " + MyPubGUID + ", " + pubTitle);
									DocTocActivity.this.startActivity(intent2);
								}
							} //moveToFirst
						}	//cursor count > 0
					}	//cursor not null
					csr2.close();
					dbAdapter2.close();
				}	else if (url.startsWith("icoc-ev:")) {
					// For "icoc-ev:3" the sequence "3" is resolved to an event ID by its place in
					// the current plan through getEventID.
					String seqNo = url.substring(8);
					String eventID = getEventID(PubID, seqNo);
					if (eventID.length() == 0) return true;	// no event at that place in the plan
					// Only reached with a non-empty ID, so the parse sees the EVENTID text read
					// from the database.
					int intEventID = Integer.parseInt(eventID);
					String eventName = getEventName(intEventID);
					Intent intent3 = new Intent(DocTocActivity.this, EventDetailActivity.class);
					intent3.putExtra("EventID", eventID);
					intent3.putExtra("eventName", eventName);
					intent3.putExtra("PubGUID", MyPubGUID);
					intent3.putExtra("PubTitle", pubTitle);
					DocTocActivity.this.startActivity(intent3);
				}	else if (url.startsWith("icoc-ir:")) {
					// Same sequence lookup as icoc-ev, then the event's form GUID decides the
					// target: a non-empty GUID opens LiveFormActivity, while no row, a null or an
					// empty GUID all open IncidentReportActivity.
					String seqNo = url.substring(8);
					String eventID = getEventID(PubID, seqNo);
					if (eventID.length() == 0) return true;	// no event at that place in the plan
					int intEventID = Integer.parseInt(eventID);
					String eventName = getEventName(intEventID);
					InCaseOfDbAdapter dbAdapter3 = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapter3.open();
					Cursor csr3 = dbAdapter3.fetchEventFormGuid(intEventID);
					if(csr3.getCount() > 0){
						if(csr3.moveToFirst()){
							String formGUID = dbAdapter3.dbGetString(csr3, "FORMGUID");
							if(formGUID != null)	{
								if(formGUID.length() > 0)	{
									// The form's plan GUID comes from the event's RELEVENTTOPUB
									// plan, not from MyPubGUID.
									long pubID = Long.parseLong(dbAdapter3.dbGetString(csr3, "RELEVENTTOPUB"));
									Cursor csr4 = dbAdapter3.fetchPubByPubID(pubID);
									String pubGUID = dbAdapter3.dbGetString(csr4, "PUBGUID");
									csr4.close();
									Intent intent4 = new Intent(DocTocActivity.this, LiveFormActivity.class);
									intent4.putExtra("formGUID", formGUID);
									intent4.putExtra("pubGUID", pubGUID);
									intent4.putExtra("EventID", eventID);
									intent4.putExtra("fromDocToc", true);
									Log.v("DocToc", "sending to liveForm: " + formGUID + " and " + pubGUID);
									intent4.putExtra("eventName", eventName);
									dbAdapter3.close();
									DocTocActivity.this.startActivity(intent4);
								}	else {
									Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
									intent4.putExtra("eventID", eventID);
									intent4.putExtra("pubGUID", MyPubGUID);
									intent4.putExtra("planName", pubTitle);
									intent4.putExtra("eventName", eventName);
									intent4.putExtra("fromDocToc", true);
									intent4.putExtra("docLevel", thisDocLevel);
									DocTocActivity.this.startActivity(intent4);
								}	
							}	else {
								Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
								intent4.putExtra("eventID", eventID);
								intent4.putExtra("pubGUID", MyPubGUID);
								intent4.putExtra("planName", pubTitle);
								intent4.putExtra("eventName", eventName);
								intent4.putExtra("fromDocToc", true);
								intent4.putExtra("docLevel", thisDocLevel);
								DocTocActivity.this.startActivity(intent4);
							}
						}	else {
							Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
							intent4.putExtra("eventID", eventID);
							intent4.putExtra("pubGUID", MyPubGUID);
							intent4.putExtra("planName", pubTitle);
							intent4.putExtra("eventName", eventName);
							intent4.putExtra("fromDocToc", true);
							intent4.putExtra("docLevel", thisDocLevel);
							DocTocActivity.this.startActivity(intent4);
						}
						
					}	else {
						Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
						intent4.putExtra("eventID", eventID);
						intent4.putExtra("pubGUID", MyPubGUID);
						intent4.putExtra("planName", pubTitle);
						intent4.putExtra("eventName", eventName);
						intent4.putExtra("fromDocToc", true);
						intent4.putExtra("docLevel", thisDocLevel);
						DocTocActivity.this.startActivity(intent4);
					}
					csr3.close();
					dbAdapter3.close();
				}	else if (url.startsWith("icoc-irev:")) {
					//the event ID follows the "icoc-irev:" prefix
					String seqNo = url.substring(10);
					// No sequence lookup here; getPlanTOC writes these links for custom menus
					// after resolving the sequence itself, so the suffix is already an event ID
					// that must parse as an integer.
					int intEventID = Integer.parseInt(seqNo);
					String eventName = getEventName(intEventID);
					InCaseOfDbAdapter dbAdapter3 = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapter3.open();
					Cursor csr3 = dbAdapter3.fetchEventFormGuid(intEventID);
					if(csr3.getCount() > 0){
						if(csr3.moveToFirst()){
							String formGUID = dbAdapter3.dbGetString(csr3, "FORMGUID");
							if(formGUID != null)	{
								if(formGUID.length() > 0)	{
									// As in the icoc-ir branch, the form's plan GUID is read from
									// the event's RELEVENTTOPUB plan.
									long pubID = Long.parseLong(dbAdapter3.dbGetString(csr3, "RELEVENTTOPUB"));
									Cursor csr4 = dbAdapter3.fetchPubByPubID(pubID);
									String pubGUID = dbAdapter3.dbGetString(csr4, "PUBGUID");
									csr4.close();
									Intent intent4 = new Intent(DocTocActivity.this, LiveFormActivity.class);
									intent4.putExtra("formGUID", formGUID);
									intent4.putExtra("pubGUID", pubGUID);
									intent4.putExtra("EventID", seqNo);
									intent4.putExtra("fromDocToc", true);
									Log.v("DocToc", "sending to liveForm: " + formGUID + " and " + pubGUID);
									intent4.putExtra("eventName", eventName);
									dbAdapter3.close();
									DocTocActivity.this.startActivity(intent4);
								}	else {
									Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
									intent4.putExtra("eventID", seqNo);
									intent4.putExtra("pubGUID", MyPubGUID);
									intent4.putExtra("planName", pubTitle);
									intent4.putExtra("eventName", eventName);
									intent4.putExtra("fromDocToc", true);
									intent4.putExtra("docLevel", thisDocLevel);
									DocTocActivity.this.startActivity(intent4);
								}	
							}	else {
								Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
								intent4.putExtra("eventID", seqNo);
								intent4.putExtra("pubGUID", MyPubGUID);
								intent4.putExtra("planName", pubTitle);
								intent4.putExtra("eventName", eventName);
								intent4.putExtra("fromDocToc", true);
								intent4.putExtra("docLevel", thisDocLevel);
								DocTocActivity.this.startActivity(intent4);
							}
						}	else {
							Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
							intent4.putExtra("eventID", seqNo);
							intent4.putExtra("pubGUID", MyPubGUID);
							intent4.putExtra("planName", pubTitle);
							intent4.putExtra("eventName", eventName);
							intent4.putExtra("fromDocToc", true);
							intent4.putExtra("docLevel", thisDocLevel);
							DocTocActivity.this.startActivity(intent4);
						}
						
					}	else {
						Intent intent4 = new Intent(DocTocActivity.this, IncidentReportActivity.class);
						intent4.putExtra("eventID", seqNo);
						intent4.putExtra("pubGUID", MyPubGUID);
						intent4.putExtra("planName", pubTitle);
						intent4.putExtra("eventName", eventName);
						intent4.putExtra("fromDocToc", true);
						intent4.putExtra("docLevel", thisDocLevel);
						DocTocActivity.this.startActivity(intent4);
					}
				}	else if (url.startsWith("icoc-plan:"))		{
					// Re-routes to MainActivity through the app's own URL scheme; "icoc-plan:7"
					// becomes the urlScheme string followed by "//openplan?pg=7".
					String pg = url.substring(10);
					Intent intent5 = new Intent(DocTocActivity.this, MainActivity.class);
					
					StringBuilder sbURL = new StringBuilder();
					String urlScheme = getResources().getString(R.string.urlScheme);
					sbURL.append(urlScheme);
					sbURL.append("//open" + "plan?");
					sbURL.append("pg=");
					sbURL.append(pg);
					
					
					Uri data = Uri.parse(sbURL.toString());
					intent5.setData(data);
					DocTocActivity.this.startActivity(intent5);
				}	else if (url.startsWith("icoc-plev:"))		{
					String splitUrl = url.substring(10);
					// The link must hold a "?" between page and event, otherwise params[1] is out
					// of range; "icoc-plev:7?3" gives pg "7" and ev "3", forwarded as
					// "...//openplan?pg=7&ev=3".
					String[] params = splitUrl.split("\\?");
					String pg = params[0];
					String ev = params[1];
					Intent intent5 = new Intent(DocTocActivity.this, MainActivity.class);
					
					StringBuilder sbURL = new StringBuilder();
					String urlScheme = getResources().getString(R.string.urlScheme);
					sbURL.append(urlScheme);
					sbURL.append("//open" + "plan?");
					sbURL.append("pg=");
					sbURL.append(pg);
					sbURL.append("&ev=");
					sbURL.append(ev);
					
					
					Uri data = Uri.parse(sbURL.toString());
					intent5.setData(data);
					DocTocActivity.this.startActivity(intent5);
				}	else if (url.startsWith("market://"))		{
					// Store links are handed to the system with ACTION_VIEW without a confirmation
					// dialog.
					Uri uri = Uri.parse(url);
					Intent intent5 = new Intent( Intent.ACTION_VIEW , uri );
					DocTocActivity.this.startActivity(intent5);
				}	else if (url.startsWith("menu:"))		{
					// Opens a nested copy of this activity with its own event list and the default
					// layout method, so the plan's LAYOUT column is used there.
					Intent intent5 = new Intent(DocTocActivity.this, DocTocActivity.class);
					String eventList = url.substring(5);
					// "menu:12,15;#fff;#ccc;#000" gives the list "12,15", text "#fff", mute "#ccc"
					// and outline "#000"; parts left out keep the values these fields already had,
					// since each is only assigned when present.
					String[] colorList = eventList.split(";");
					if(colorList.length > 0){
						eventList = colorList[0];
						if(colorList.length > 1){
							custTextColor = colorList[1];
							if(colorList.length > 2){
								custMuteColor = colorList[2];
								if(colorList.length > 3){
									custOutlineColor = colorList[3];
								}
							}
						}
					}
					// The nested page's title is the name of the event whose ALTACTION equals this
					// whole link, or "custom menu" when none matches.
					String myAltTitle = eventAltTitle(url);
					intent5.putExtra("PubGUID", MyPubGUID);
					intent5.putExtra("eventList", eventList);
					intent5.putExtra("altTitle", myAltTitle);
					intent5.putExtra("layoutMethod", "Default");
					intent5.putExtra("custTextColor", custTextColor);
					intent5.putExtra("custMuteColor", custMuteColor);
					intent5.putExtra("custOutlineColor", custOutlineColor);
					// Raising the level makes onBackPressed in the nested page simply finish, and
					// lets the banner follow SHOWONSUBMENUSYN there.
					intent5.putExtra("docLevel", thisDocLevel + 1);
					DocTocActivity.this.startActivity(intent5);
				}	else if (url.startsWith("menug:"))		{
					// Same as the menu branch but the nested page is forced to the Grid layout;
					// the prefix is six characters long, hence substring(6).
					Intent intent6 = new Intent(DocTocActivity.this, DocTocActivity.class);
					String eventList = url.substring(6);
					Log.v("EventList is", eventList);
					String[] colorList = eventList.split(";");
					if(colorList.length > 0){
						eventList = colorList[0];
						if(colorList.length > 1){
							custTextColor = colorList[1];
							if(colorList.length > 2){
								custMuteColor = colorList[2];
								if(colorList.length > 3){
									custOutlineColor = colorList[3];
								}
							}
						}
					}
					String myAltTitle = eventAltTitle(url);
					intent6.putExtra("PubGUID", MyPubGUID);
					intent6.putExtra("eventList", eventList);
					intent6.putExtra("altTitle", myAltTitle);
					intent6.putExtra("layoutMethod", "Grid");
					intent6.putExtra("custTextColor", custTextColor);
					intent6.putExtra("custMuteColor", custMuteColor);
					intent6.putExtra("custOutlineColor", custOutlineColor);
					intent6.putExtra("docLevel", thisDocLevel + 1);
					DocTocActivity.this.startActivity(intent6);
				}	else if (url.startsWith("menul:"))		{
					// Same as the menu branch but the nested page is forced to the Linear layout.
					Intent intent7 = new Intent(DocTocActivity.this, DocTocActivity.class);
					String eventList = url.substring(6);
					Log.v("EventList is", eventList);
					String[] colorList = eventList.split(";");
					if(colorList.length > 0){
						eventList = colorList[0];
						if(colorList.length > 1){
							custTextColor = colorList[1];
							if(colorList.length > 2){
								custMuteColor = colorList[2];
								if(colorList.length > 3){
									custOutlineColor = colorList[3];
								}
							}
						}
					}
					String myAltTitle = eventAltTitle(url);
					intent7.putExtra("PubGUID", MyPubGUID);
					intent7.putExtra("eventList", eventList);
					intent7.putExtra("altTitle", myAltTitle);
					intent7.putExtra("layoutMethod", "Linear");
					intent7.putExtra("custTextColor", custTextColor);
					intent7.putExtra("custMuteColor", custMuteColor);
					intent7.putExtra("custOutlineColor", custOutlineColor);
					intent7.putExtra("docLevel", thisDocLevel + 1);
					DocTocActivity.this.startActivity(intent7);
				}	else if (url.startsWith("poll-start"))		{
					// Reads email, password and device GUID from the settings row; with no
					// settings row they stay empty strings and the page still opens.
					InCaseOfDbAdapter dbAdapterCall = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapterCall.open();
					String em = "";
					String pw = "";
					String adg = "";
					Cursor csrCall = dbAdapterCall.fetchSettings();
					if(csrCall != null)	{
						if(csrCall.getCount() > 0)	{
							if(csrCall.moveToFirst())	{
								em = dbAdapterCall.getSettingsEmail();
								pw = dbAdapterCall.getSettingsPw();
								adg = dbAdapterCall.getSettingsAppDevGUID();
							}
						}
						csrCall.close();
					}
					dbAdapterCall.close();
					StringBuilder sbURL = new StringBuilder();
					// The address is WEBHOST plus pollStart with PS_GUID, em and adg parameters;
					// each value is URL-encoded first.
					sbURL.append(getString(R.string.WEBHOST) + getString(R.string.pollStart));
					sbURL.append("?PS_GUID=" + MyPubGUID);
					try	{
						// UTF-8 is a charset every Java runtime must support, so these catch
						// blocks are not expected to run.
						em = URLEncoder.encode(em, "UTF-8");
						pw = URLEncoder.encode(pw, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&em=" + em);
					try	{
						adg = URLEncoder.encode(adg, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&adg=" + adg);
					Log.v("DocTocActivity", "webhost is " + getString(R.string.WEBHOST) + getString(R.string.pollStart));
					Intent i10 = new Intent(DocTocActivity.this, WebViewActivity.class);
					i10.putExtra("urlLoad", sbURL.toString());
                    // the password goes in the posted body, not in the address
                    i10.putExtra("postData", "pw=" + pw);
                    // The page title is the plan title, or the last event name held in eventName
                    // when the plan title is empty.
                    if(pubTitle.length() > 0)	{
                    	i10.putExtra("titleLoad", pubTitle);
                    } else {
                    	i10.putExtra("titleLoad", eventName);
                    }
                    DocTocActivity.this.startActivity(i10);
				}	else if (url.startsWith("poll-manage"))	{
					// Same flow as poll-start, but against the pollManage path with a PM_GUID
					// parameter.
					InCaseOfDbAdapter dbAdapterCall = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapterCall.open();
					String em = "";
					String pw = "";
					String adg = "";
					Cursor csrCall = dbAdapterCall.fetchSettings();
					if(csrCall != null)	{
						if(csrCall.getCount() > 0)	{
							if(csrCall.moveToFirst())	{
								em = dbAdapterCall.getSettingsEmail();
								pw = dbAdapterCall.getSettingsPw();
								adg = dbAdapterCall.getSettingsAppDevGUID();
							}
						}
						csrCall.close();
					}
					dbAdapterCall.close();
					StringBuilder sbURL = new StringBuilder();
					sbURL.append(getString(R.string.WEBHOST) + getString(R.string.pollManage));
					sbURL.append("?PM_GUID=" + MyPubGUID);
					try	{
						em = URLEncoder.encode(em, "UTF-8");
						pw = URLEncoder.encode(pw, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&em=" + em);
					try	{
						adg = URLEncoder.encode(adg, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&adg=" + adg);
					Log.v("DocTocActivity", "webhost is " + getString(R.string.WEBHOST) + getString(R.string.pollManage));
					Intent i10 = new Intent(DocTocActivity.this, WebViewActivity.class);
					i10.putExtra("urlLoad", sbURL.toString());
                    // the password goes in the posted body, not in the address
                    i10.putExtra("postData", "pw=" + pw);
                    if(pubTitle.length() > 0)	{
                    	i10.putExtra("titleLoad", pubTitle);
                    } else {
                    	i10.putExtra("titleLoad", eventName);
                    }
                    DocTocActivity.this.startActivity(i10);
				}	else if (url.startsWith("poll-view"))		{
					// Same flow as poll-start, but against the pollView path with a PV_GUID
					// parameter.
					InCaseOfDbAdapter dbAdapterCall = new InCaseOfDbAdapter(DocTocActivity.this);
					dbAdapterCall.open();
					String em = "";
					String pw = "";
					String adg = "";
					Cursor csrCall = dbAdapterCall.fetchSettings();
					if(csrCall != null)	{
						if(csrCall.getCount() > 0)	{
							if(csrCall.moveToFirst())	{
								em = dbAdapterCall.getSettingsEmail();
								pw = dbAdapterCall.getSettingsPw();
								adg = dbAdapterCall.getSettingsAppDevGUID();
							}
						}
						csrCall.close();
					}
					dbAdapterCall.close();
					StringBuilder sbURL = new StringBuilder();
					sbURL.append(getString(R.string.WEBHOST) + getString(R.string.pollView));
					sbURL.append("?PV_GUID=" + MyPubGUID);
					try	{
						em = URLEncoder.encode(em, "UTF-8");
						pw = URLEncoder.encode(pw, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&em=" + em);
					try	{
						adg = URLEncoder.encode(adg, "UTF-8");
					}	catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sbURL.append("&adg=" + adg);
					Log.v("DocTocActivity", "webhost is " + getString(R.string.WEBHOST) + getString(R.string.pollView));
					Intent i10 = new Intent(DocTocActivity.this, WebViewActivity.class);
					i10.putExtra("urlLoad", sbURL.toString());
                    // the password goes in the posted body, not in the address
                    i10.putExtra("postData", "pw=" + pw);
                    if(pubTitle.length() > 0)	{
                    	i10.putExtra("titleLoad", pubTitle);
                    } else {
                    	i10.putExtra("titleLoad", eventName);
                    }
                    DocTocActivity.this.startActivity(i10);
				}	else if (url.length() > 4)	{   // maybe another scheme ok to launch in device
					// Any other link longer than four characters with a colon after its first
					// character is shown to the user for confirmation before anything opens.
					int colon_ofst = url.indexOf(":");
					if(colon_ofst > 0 && colon_ofst < url.length())	{
						String reqScheme = url.substring(0, colon_ofst).toLowerCase();
						String aTitle = "Please confirm " + reqScheme;
						// The text shown is the part after the colon with %20 turned into spaces,
						// for example "tel:555%201234" shows "555 1234"; web links show the whole
						// URL instead.
						String addr = url.substring(colon_ofst+1).replace("%20", " ");

						if(reqScheme.equals("sms")) aTitle = "Confirm Text";
						if(reqScheme.equals("mailto")) aTitle = "Confirm Email";
						if(reqScheme.equals("tel")) aTitle = "Confirm Call";
						if(reqScheme.equals("http"))	{
							aTitle = "Confirm Website Visit";
							addr = url;
						}
						if(reqScheme.equals("https"))	{
							aTitle = "Confirm Secure Website Visit";
							addr = url;
						}
						// The raw link is kept so onDialogPositiveClick opens exactly what was
						// tapped, not the text shown in the dialog.
						requestedURL = url;
						DialogFragment dialog = ConfirmActionDialog.newInstance(DocTocActivity.this, aTitle, addr);
				        dialog.show(getSupportFragmentManager(), "ConfirmDialog");
					}
				}
				return true;
			}
            @Override
            public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
            // The page stays hidden while loading and is shown, with the waiting overlay removed,
            // only when onPageFinished fires.
            view.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
                docTocWaitingLayout.setVisibility(View.GONE);
            }
		});
		// All loading and button wiring below runs only when extras are present.
		Bundle extras = getIntent().getExtras();
		if (extras != null)	{
			String pubGUID = extras.getString("PubGUID");
			String eventNo = extras.getString("ev");
			appBannerHTML = extras.getString("appBannerHTML");
			Log.v("DocTocActivity", "Bundle: eventNo is " + eventNo);
			ret = extras.getString("ret");
			dbl = extras.getString("dbl");
			dbc = extras.getString("dbc");
			customMenu = extras.getString("eventList");
			altPubTitle = extras.getString("altTitle");
			layoutMethod = extras.getString("layoutMethod");
			custOutlineColor = extras.getString("custOutlineColor");
			custMuteColor = extras.getString("custMuteColor");
			custTextColor = extras.getString("custTextColor");
			// getInt returns 0 when the extra is missing, and then thisDocLevel keeps its starting
			// value of 1.
			int docLevel = extras.getInt("docLevel");
			if(docLevel > 0){
				thisDocLevel = docLevel;
				Log.v("docToc", "doc level is " + thisDocLevel);
			}
			// "ev" is a 1-based position among the plan's available events; for "3" the cursor
			// moves to the first row and steps twice, then that event's detail opens on top of
			// this page. If the plan has fewer events than the position, nothing opens.
			if(eventNo != null && eventNo.length() > 0)	{
				int eventNoInt = Integer.parseInt(eventNo);
				if (eventNoInt > 0)	{
					InCaseOfDbAdapter dbAdapter2 = new InCaseOfDbAdapter(this);
					dbAdapter2.open();
					Cursor csr = dbAdapter2.fetchPubByPubGUID(pubGUID);
					String pubId = dbAdapter2.dbGetString(csr, "PUBID");
						if(pubId.length() > 0)	{
						int pubIdInt = Integer.parseInt(pubId);
						csr.close();
						if(pubIdInt > 0){
							csr = dbAdapter2.fetchAvailEvents(Integer.parseInt(pubId));
							csr.moveToFirst();
							if(csr.getCount() >= eventNoInt)	{
								while(eventNoInt > 1	&&	!csr.isAfterLast()) {
									eventNoInt--;
									csr.moveToNext();
								}
								String eventID = dbAdapter2.dbGetString(csr, "EVENTID");
								String pubTitle = dbAdapter2.dbGetString(csr, "PUBTITLE");
								Intent intent2 = new Intent(DocTocActivity.this, EventDetailActivity.class);
								intent2.putExtra("EventID", eventID);
								intent2.putExtra("PubGUID", pubGUID);
								intent2.putExtra("PubTitle", pubTitle);
								intent2.putExtra("customMenu", customMenu);
								intent2.putExtra("ret", ret);
								DocTocActivity.this.startActivity(intent2);
							}
						}
					}
					csr.close();
					dbAdapter2.close();
				}
			}
			// Set before getPlanInfo and the button listeners, which all read MyPubGUID.
			MyPubGUID = pubGUID;
			// getPlanInfo overwrites customMenu with the plan's CUSTOMMENU, so the list passed in
			// by a menu link is saved here and restored afterwards to keep the nested page's own
			// list.
			String saveCustomMenu = customMenu;
			if (getPlanInfo(pubGUID))	{
				try {
					if(saveCustomMenu != null && saveCustomMenu.length() > 0) {
						customMenu = saveCustomMenu;
					}
					// The template is read whole using available() as its size; its HTML comment
					// placeholders are replaced further down.
					InputStream is = getAssets().open("eventlist.html");
					int size = is.available();		
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();	
					String sBuf = new String(buffer);
					// Runs after getPlanInfo because it reads customMenu, PubID and borderColor
					// set there.
					String planList = getPlanTOC(PubID);
					txtAppName.setText(pubTitle);
					StringBuilder sbStyle = new StringBuilder();
					sbStyle.append("<style>");
					sbStyle.append("div#toc {");
					// Watermark position "T" tiles the image, "C" centres it fixed over the mute
					// colour and "S" stretches it to 100% both ways; any other position adds no
					// background.
					if(watermarkData != null && watermarkPosition != null && watermarkData.length() > 0)	{
						if(watermarkPosition.equalsIgnoreCase("T"))	{
							sbStyle.append("background-image: url(data:image/"+watermarkType+";base64,"+watermarkData+");");
						}
						if(watermarkPosition.equalsIgnoreCase("C"))	{
							sbStyle.append("background: "+muteColor+" url(data:image/"+watermarkType+";base64,"+watermarkData+") no-repeat fixed center;");
						}
						if(watermarkPosition.equalsIgnoreCase("S"))	{
							sbStyle.append("background: url(data:image/"+watermarkType+";base64,"+watermarkData+"); background-size: 100% 100%;");
						}
					}	else {
						    // Without a watermark the background is a diagonal gradient from the
						    // darkened mute colour to the plain mute colour between 40% and 60%
						    // and back, unless GRADIENTBGFLAG is "N", which gives a flat mute
						    // colour.
						    boolean gFlag = true;
						    if(gradientBGFlag != null && gradientBGFlag.equalsIgnoreCase("N")) gFlag = false;
							if(gFlag)	{
								sbStyle.append("background-image: -webkit-gradient(");
									sbStyle.append("linear, left top, right bottom, ");
									sbStyle.append("from("+ColorByDarkeningColor(muteColor)+"), ");
									sbStyle.append("color-stop(0.4, "+muteColor+"), ");
									sbStyle.append("color-stop(0.6, "+muteColor+"), ");
									sbStyle.append("to("+ColorByDarkeningColor(muteColor)+")");
								sbStyle.append(");");
							}	else {
								sbStyle.append("background: "+muteColor+";");
							}
					}
					sbStyle.append("}");

					sbStyle.append(".my-page .ui-listview li > .ui-btn { ");
					String myColorBox = colorBox;
					// Linear rows take their border colour from COLORBOX unless it is empty or
					// starts with "none", then from borderColor; other layouts use COLORBOX or no
					// border at all.
					if(layout.equalsIgnoreCase("Linear")){
						if(myColorBox.length() > 0)	{
							if(myColorBox.startsWith("none")){
								sbStyle.append("text-shadow: none; border-color: "+borderColor);
							}	else {
								sbStyle.append("text-shadow: none; border-color: "+myColorBox);
							}
						}	else {
							sbStyle.append("text-shadow: none; border-color: "+borderColor);
						}
					}	else	{
						if(myColorBox.length() > 0 && !myColorBox.startsWith("none"))	{
							sbStyle.append("text-shadow: none; border-color: "+myColorBox);
						}	else {
							sbStyle.append("text-shadow: none; border: none");
						}
					}
					sbStyle.append(";}");
					sbStyle.append(".my-page .ui-listview p { color: "+textColor+";}");
					sbStyle.append("</style>");
					StringBuilder sbLayout = new StringBuilder();
					
					// Only the exact string "Linear" picks the linear stylesheet and skips the
					// ellipsis script.
					if(layout.equals("Linear"))	{
						sbLayout.append("<link href=\"css/custom-linear.css\" rel=\"stylesheet\" />");
					}	else	{
						sbLayout.append("<link href=\"css/custom.css\" rel=\"stylesheet\" />");
					}
					StringBuilder sbScript = new StringBuilder();
					if(layout.equals("Linear"))	{
						Log.v("DocTocActivity", "Linear layout doesn't need Ellipsis script for long title names");
					}	else	{
						sbScript.append("<script src='scripts/jquery.ellipsis.min.js'></script>");
						Log.v("DocTocActivity", "Ellipsis script in to truncate long title names");
					}
					String bannerContent = "";
					// The banner record is read again here to check SHOWONSUBMENUSYN; on level 1
					// the banner always shows, on deeper levels it is left out when that flag is
					// "N".
					if(getPlanBanner(pubGUID) != "nobanner")	{
						//start banner
						InCaseOfDbAdapter dBAdapter3 = new InCaseOfDbAdapter(DocTocActivity.this);
						dBAdapter3.open();
						Cursor csr3 = dBAdapter3.fetchPubBannerByPubGUID(pubGUID);
						if(csr3 != null)	{
							if(csr3.getCount() > 0)	{
								if(csr3.moveToFirst())	{
									showOnSubMenus = dBAdapter3.dbGetString(csr3, "SHOWONSUBMENUSYN");
									Log.v("DocTocActivity", "DocLevel is: " + thisDocLevel);
									if(thisDocLevel > 1)	{
										if(showOnSubMenus.equalsIgnoreCase("N")){
											bannerContent = "";
										} else {
											bannerContent = getPlanBanner(pubGUID);
										}
									}	else {
										bannerContent = getPlanBanner(pubGUID);
									}
								}
							}
						}
						csr3.close();
						dBAdapter3.close();
					}
					// Matcher.quoteReplacement is needed because replaceFirst treats "$" and "\"
					// in the replacement as group references and escapes; each placeholder is
					// replaced at its first occurrence only.
					sBuf = sBuf.replaceFirst("<!-- eventlist -->", Matcher.quoteReplacement(planList))
							   .replaceFirst("<!-- style -->", Matcher.quoteReplacement(sbStyle.toString()))
							   .replaceFirst("<!-- banner -->", Matcher.quoteReplacement(bannerContent))
							   .replaceFirst("<!-- script -->", Matcher.quoteReplacement(sbScript.toString()))
							   .replaceFirst("<!-- layout -->", Matcher.quoteReplacement(sbLayout.toString()));
					// JavaScript is needed for the scripts the template and sbScript pull in.
					webView.getSettings().setJavaScriptEnabled(true);
					
					 // The asset base URL lets the relative css/ and scripts/ paths in the
					 // template resolve to files in the app's assets.
					 webView.loadDataWithBaseURL("file:///android_asset/", sBuf, "text/html", "UTF-8", null);
					
				}	catch (IOException e1) {
					e1.printStackTrace();
				}
			}	else	{
				//oops - plan not found
				StringBuilder sbfail = new StringBuilder();
				// Shown when getPlanInfo finds no plan row for the GUID.
				sbfail.append("<br/><br/>Requested Crisis Plan no longer on this device.");
				webView.loadDataWithBaseURL("file:///android_asset/", sbfail.toString(), "text/html", "UTF-8", null);
			}
			btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
			if(btnAlarm != null)	{
				btnAlarm.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v)	{
						// The button image follows ICOflashlight.sirenAlarmOn as it stands after
						// the toggle call, so it shows the state actually reached.
						ICOflashlight.setSirenAlarm(! ICOflashlight.sirenAlarmOn);
						if(ICOflashlight.sirenAlarmOn)	{
							btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
						}	else {
							btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
						}
					}
				});
			}
			btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
			// Devices without torch mode never see the flashlight button.
			if(!ICOflashlight.hasTorchMode()){
				btnFlashlight.setVisibility(ImageButton.GONE);
			} else if(btnFlashlight != null)	{
				btnFlashlight.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v)	{
						ICOflashlight.setCameraLight( ! ICOflashlight.isLightOn);
						if(ICOflashlight.isLightOn)	{
							btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
						}	else {
							btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
						}
					}
				});
			}
			ImageButton infoBtn = (ImageButton)findViewById(R.id.info_button);
			if(infoBtn != null)	{
				infoBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v)	{
						Intent pres = new Intent(DocTocActivity.this, SettingsActivity.class);
						pres.putExtra("PubGUID", MyPubGUID);
						DocTocActivity.this.startActivity(pres);
						}
				});
			}
			btnBackToPlans = (ImageButton)findViewById(R.id.btnBackToPlans);
			if(btnBackToPlans != null)	{
				btnBackToPlans.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The back button first steps back through WebView history and only leaves
						// the page when there is none.
						if(webView.canGoBack()){
							webView.goBack();
						}	else	{
							onBackPressed();
						}
					}
				});
			}
			// A second database pass decides the panic and attachment buttons; dbA2 stays open
			// until the end of onCreate.
			InCaseOfDbAdapter dbA2 = new InCaseOfDbAdapter(this);
			dbA2.open();
			Log.v("DocTocActivity", "MyPubGUID is " + MyPubGUID);
			Cursor csr11 = dbA2.fetchPubByPubGUID(MyPubGUID);
			if(csr11 != null)	{
				if(csr11.getCount() > 0)	{
					if(csr11.moveToFirst())	{
						String specPubId = dbA2.dbGetString(csr11, "PUBID");
						// Only set when a plan row is found, otherwise myPubId keeps its default
						// of 0.
						myPubId = Integer.parseInt(specPubId); 
						Log.v("DocTocActivity", "PubID from " + MyPubGUID + " is " + specPubId + 
								" and the Integer is " + myPubId);
					}
				}
			}
			csr11.close();
			// turn panic button on or off (before showing form)
			btnPanic = (ImageButton)findViewById(R.id.btnPanic);
			if(myPubId > 0)	{
				// The panic button shows only when exactly one "A" panic event exists and its
				// description is longer than 60 characters; zero or several such events hide it.
				Cursor csr2 = dbA2.anyPanicEvents(myPubId, "A");
				if(csr2.getCount() == 1)	{
					//found only 1 - on - unless it's blank
					if(dbA2.dbGetString(csr2, "EVENTDESCRIPTION").length() > 60)	{
						specEventName = dbA2.dbGetString(csr2, "EVENTNAME");
						specEventID = dbA2.dbGetString(csr2, "EVENTID");
						btnPanic.setVisibility(ImageButton.VISIBLE);
						Log.v("DocTocActivity", "panic is visible");
					}	else {
						//panic event is blank - not valid
						btnPanic.setVisibility(ImageButton.GONE);
						Log.v("DocTocActivity", "Panic Event is BLANK, panic is NOT visible");
					}
				}	else {
					btnPanic.setVisibility(ImageButton.GONE);
					Log.v("DocTocActivity", "No Panic Event available, panic is NOT visible");
				}
				csr2.close();
			}	else {
				btnPanic.setVisibility(ImageButton.GONE);
				Log.v("DocTocActivity", "PubId is 0, panic is NOT visible");
			}
			if(btnPanic != null)	{
				btnPanic.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Opens the panic event with the title "Alert" and the orange top bar; IDs
						// and names are added only when found in onCreate.
						Intent intent2 = new Intent(DocTocActivity.this, EventDetailActivity.class);
						if (specEventID.length() > 0)	intent2.putExtra("EventID", specEventID);
						if (specEventName.length() > 0)	intent2.putExtra("eventName", specEventName);
						intent2.putExtra("PubGUID", MyPubGUID);
						intent2.putExtra("PubTitle", "Alert");
						intent2.putExtra("topBarColor", "ICCOrange");
						Log.v("DocTocActivity", "Going to EventDetail with an alert:  " + specEventID + ", " + specEventName);
						DocTocActivity.this.startActivity(intent2);
					}
				});
			}
			// turn planAttachments button on or off (before showing form)
			btnAttach = (ImageButton)findViewById(R.id.btnAttachments);
			// The attachment count is captured once for the click listener below; the button is
			// shown only when it is above zero and the first row can be read.
			Cursor csr3 = dbA2.getPlanAttachments(myPubId);
			int attEvt = csr3.getCount();
			Log.v("DocTocActivity", "Found "+attEvt+" attachments in this plan");
			if(csr3 != null)	{
				if(attEvt > 0)	{
					if(csr3.moveToFirst())	{
						btnAttach.setVisibility(ImageButton.VISIBLE);
						attachEventID = dbA2.dbGetString(csr3, "EVENTID");
						attachDiagType = dbA2.dbGetString(csr3, "DIAGRAMTYPE");
						Log.v("DocTocActivity", "Found some attachments, turn button on");
					}	else {
						btnAttach.setVisibility(ImageButton.GONE);
						Log.v("DocTocActivity", "NO attachments found, button stays off");
					}
				}	else {
					btnAttach.setVisibility(ImageButton.GONE);
					Log.v("DocTocActivity", "cursor is null, button stays off");
				}
			}
			csr3.close();
			if(btnAttach != null)	{
				btnAttach.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// One attachment opens directly as a PDF or a diagram, several open the
						// AttachmentActivity list for this plan, and none shows a short toast.
						if (attEvt == 1)	{
							int aEventId = Integer.parseInt(attachEventID);
							if (attachDiagType.equalsIgnoreCase("PDF"))	{
								displayPDF(aEventId);
							} else	{
								Intent i4 = new Intent(DocTocActivity.this, DiagaramActivity.class);
								i4.putExtra("EventID", attachEventID);
								DocTocActivity.this.startActivity(i4);
							}
						} else if (attEvt > 1)	{
							Intent i5 = new Intent(DocTocActivity.this, AttachmentActivity.class);
							i5.putExtra("PubId", myPubId);
							DocTocActivity.this.startActivity(i5);
						} else {
							
								Toast.makeText(DocTocActivity.this, getText(R.string.noAttachEvents), Toast.LENGTH_SHORT).show();
							
						}
					}
				});
			}
			dbA2.close();
		}
	}

	/**
	 * onPause releases the siren and the camera light, so the stored on/off state is applied again
	 * here and the button images are set to match it.
	 */
	@Override public void onResume(){
		super.onResume();
		//set alarm and torch buttons
		if(btnAlarm != null)	{
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			if(ICOflashlight.sirenAlarmOn)	{
				btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
			}	else {
				btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
			}
		}
		if(btnFlashlight != null)	{
			if(ICOflashlight.hasTorchMode())	{
				ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
				if(ICOflashlight.isLightOn)	{
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
				}	else {
					btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
				}
			}	else {
				btnFlashlight.setVisibility(ImageButton.GONE);
			}
		}
	}
	/**
	 * Releases the camera light and the siren whenever the page leaves the foreground; onResume
	 * restores them from the stored flags.
	 */
	@Override public void onPause(){
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}
	
	/**
	 * Scales each RGB channel by 0.7 and truncates, so "#808080" gives 128 * 0.7 = 89.6, then 89 =
	 * 0x59, returning "#595959". The zero alpha is dropped by the 0xFFFFFF mask, so the result is
	 * always six hex digits. Color.parseColor throws IllegalArgumentException on text it cannot
	 * parse, such as an empty mute colour.
	 */
	private String ColorByDarkeningColor(String origColor) {
	    int clr = Color.parseColor(origColor);
	    int r = (int) (Color.red(clr) * 0.7);
	    int g = (int) (Color.green(clr) * 0.7);
	    int b = (int) (Color.blue(clr) * 0.7);
	    int dclr = Color.argb(0, r&0xFF, g&0xFF, b&0xFF);
	    return String.format("#%06X", (0xFFFFFF & dclr));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_doc_toc, menu);
		return true;
	}
	
	/**
	 * Returns true only when a plan row exists for the GUID, and then fills the colour, watermark,
	 * title, PubID, layout and customMenu fields that the page builders read; with no row nothing
	 * is changed.
	 */
	boolean getPlanInfo(String PubGUID)	{
		boolean retval = false;
		InCaseOfDbAdapter dbAdapter1 = new InCaseOfDbAdapter(this);
		dbAdapter1.open();
		Cursor csr = dbAdapter1.fetchPubByPubGUID(PubGUID);
		if(csr.getCount() > 0)	{
			if(csr.moveToFirst())	{
				// Each custom colour wins only when non-null and non-empty; otherwise the plan's
				// own column is used.
				if(custOutlineColor != null){
					if(custOutlineColor.length() > 0){
						borderColor = custOutlineColor;
					}	else	{
						borderColor = dbAdapter1.dbGetString(csr, "BORDERCOLOR");
					}
				}	else	{
					borderColor = dbAdapter1.dbGetString(csr, "BORDERCOLOR");
				}
				if(custMuteColor != null){
					if(custMuteColor.length() > 0){
						muteColor = custMuteColor;
					}	else	{
						muteColor = dbAdapter1.dbGetString(csr, "MUTECOLOR");
					}
				}	else	{
					muteColor = dbAdapter1.dbGetString(csr, "MUTECOLOR");
				}
				if(custTextColor != null){
					if(custTextColor.length() > 0){
						textColor = custTextColor;
					}	else	{
						textColor = dbAdapter1.dbGetString(csr, "TEXTCOLOR");
					}
				}	else	{
					textColor = dbAdapter1.dbGetString(csr, "TEXTCOLOR");
				}
				
				colorBox = dbAdapter1.dbGetString(csr, "COLORBOX");
				gradientBGFlag = dbAdapter1.dbGetString(csr, "GRADIENTBGFLAG");
				watermarkPosition  = dbAdapter1.dbGetString(csr, "WATERMARKPOSITION");
				watermarkType  = dbAdapter1.dbGetString(csr, "WATERMARKTYPE");
				watermarkData = dbAdapter1.dbGetString(csr, "WATERMARKDATA");
				//only take the plan title when none is set yet
				if(pubTitle == null)	{
					pubTitle = dbAdapter1.dbGetString(csr, "PUBTITLE");
				}
				if(pubTitle.length() == 0)	{
					pubTitle = dbAdapter1.dbGetString(csr, "PUBTITLE");
				}
				PubID = dbAdapter1.dbGetString(csr, "PUBID");
				// For example layoutMethod "Grid" gives "Grid", while null, empty, "Default" or an
				// unknown value all give the plan's LAYOUT column.
				if(layoutMethod != null){
					if(layoutMethod.length() > 0){
						if(layoutMethod.equalsIgnoreCase("Default")){
							layout = dbAdapter1.dbGetString(csr, "LAYOUT");
						}	else	{
							if(layoutMethod.equalsIgnoreCase("Grid")){
								layout = "Grid";
							}	else	{
								if(layoutMethod.equalsIgnoreCase("Linear")){
									layout = "Linear";
								}	else	{
									layout = dbAdapter1.dbGetString(csr, "LAYOUT");
								}							
							}
						}
					}	else	{
						layout = dbAdapter1.dbGetString(csr, "LAYOUT");
					}						
				}	else	{
					layout = dbAdapter1.dbGetString(csr, "LAYOUT");
				}
				 // Always replaced with the plan's list; onCreate restores a list passed in by a
				 // menu link.
				 customMenu = dbAdapter1.dbGetString(csr, "CUSTOMMENU");
				retval = true;
			}	
		}	else	{
			retval = false;
		}
		csr.close();
		dbAdapter1.close();
		return retval;
	}
	
	/**
	 * Builds a jQuery Mobile style listview where each row is a link, an image and the event name;
	 * it is the HTML that replaces the eventlist placeholder.
	 */
	String getPlanTOC(String pubId)	{
		
		StringBuilder sb = new StringBuilder();
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		int intPubId = -1;
		try	{
			intPubId = Integer.parseInt(pubId);
		}	catch (NumberFormatException e)	{
			// A non-numeric plan ID yields only the text "Incorrect Number Format" and no list.
			sb.append("Incorrect Number Format");
			e.printStackTrace();
		}
		if(intPubId > -1)	{
			// Custom menu route: rows follow the order of the IDs, and each entry must be numeric
			// or Integer.parseInt throws.
			if(customMenu.length() > 0 )	{
				//customMenu is comma separated
				sb.append("<ul data-role=\"listview\" data-inset=\"true\">");
				String[] eventIDs = customMenu.split(",");
				for (String s: eventIDs)	{
					int eventInt = Integer.parseInt(s);
					Cursor csr = dbAdapter.fetchAvailEventsbyEventId(eventInt);
					if(csr.getCount() > 0)	{
						// moveToNext from before the first row visits every row returned for that
						// event ID.
						while (csr.moveToNext()){
							String eventType = dbAdapter.dbGetString(csr, "EVENTTYPE");
							Log.v("DocTocActivity","EventType is " + eventType);
							// Rows of type "A" are left out of the list; the attachments button in
							// onCreate is how they are reached.
							if(eventType.contentEquals("A"))	{
								//do nothing: it's attachment event and Attachment Events should not be in custom menu
							}	else {
								sb.append("<li>");
								String altAction = dbAdapter.dbGetString(csr, "ALTACTION");
								// An ALTACTION longer than five characters becomes the link; an
								// icoc-ir action such as "icoc-ir:4" is rewritten to "icoc-irev:"
								// plus the ID of the event at sequence 4 in this plan, so the tap
								// handler needs no further lookup.
								if(altAction.length() > 5)	{
									if(dbAdapter.dbGetString(csr, "ALTACTION").contains("icoc-ir"))	{
										String seqNo = altAction.substring(8);
										String eventID = getEventID(PubID, seqNo);
										String icocIrev = "icoc-irev:" + eventID;
										Log.v("docToc", "new IR link: " + icocIrev);
										sb.append("<a href=\""+ icocIrev+"\">");
									}	else	sb.append("<a href=\""+ dbAdapter.dbGetString(csr, "ALTACTION")+"\">");
								}	else	{
									// Without an alternative action the link is "icoc:" plus the
									// event ID, handled by the first branch of the link handler.
									sb.append("<a href=\"icoc:"+ dbAdapter.dbGetString(csr, "EVENTID")+"\">");
								}	
								// When both IMAGEDATA and X_IMAGEDATA are shorter than five
								// characters the row shows the blank icon from resources;
								// otherwise IMAGEDATA is inlined as a base64 data URI with its
								// lower-cased IMAGETYPE.
								if(dbAdapter.dbGetString(csr, "IMAGEDATA").length() < 5 && dbAdapter.dbGetString(csr, "X_IMAGEDATA").length() < 5)	{
									sb.append("<div class=\"gridImg\">");
									sb.append("<img class=\"eventImg\" style=\"border: 2px solid "+borderColor+";\" src=\"file:///android_res/drawable/blank_icon.png\" alt=\""+"no image"+"\" />");
									sb.append("</div>");
								}	else	{
									sb.append("<div class=\"gridImg\"><img class=\"eventImg\" style=\"border: 2px solid "+borderColor+";\" src=\"data:image/"+dbAdapter.dbGetString(csr, "IMAGETYPE").toLowerCase(Locale.getDefault())+";base64,"+dbAdapter.dbGetString(csr, "IMAGEDATA")+"\" /></div>");
								}
								sb.append("<p class=\"ul-li-aside\">");
								eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
								sb.append(eventName);
								sb.append("</p>");
								sb.append("</a>");
								sb.append("</li>");
							}
						}	}
				csr.close();
				}
				sb.append("</ul>");
			}	else {
				// Full plan route: every available event is listed, ALTACTION links are used as
				// stored, and no list element is written when the plan has no events.
				Cursor csr = dbAdapter.fetchAvailEvents(Integer.parseInt(pubId));
				if(csr.getCount() > 0)	{
					sb.append("<ul data-role=\"listview\" data-inset=\"true\">");
					while (csr.moveToNext()){
						String eventType = dbAdapter.dbGetString(csr, "EVENTTYPE");
						Log.v("DocTocActivity","EventType is " + eventType);
						if(eventType.contentEquals("A"))	{
							//do nothing: it's attachment event ---- Attachment rows should not turn into menu rows
						}	else {
							sb.append("<li>");
							String altAction = dbAdapter.dbGetString(csr, "ALTACTION");
							if(altAction.length() > 5)	{
								sb.append("<a href=\""+ dbAdapter.dbGetString(csr, "ALTACTION")+"\">");
							}	else	{
								sb.append("<a href=\"icoc:"+ dbAdapter.dbGetString(csr, "EVENTID")+"\">");
							}
							if(dbAdapter.dbGetString(csr, "IMAGEDATA").length() < 5 && dbAdapter.dbGetString(csr, "X_IMAGEDATA").length() < 5)	{
								sb.append("<div class=\"gridImg\">");
								sb.append("<img class=\"eventImg\" style=\"border: 2px solid "+borderColor+";\" src=\"file:///android_res/drawable/blank_icon.png\" alt=\""+"no image"+"\" />");
								sb.append("</div>");
							}	else	{
								sb.append("<div class=\"gridImg\"><img class=\"eventImg\" style=\"border: 2px solid "+borderColor+";\" src=\"data:image/"+dbAdapter.dbGetString(csr, "IMAGETYPE").toLowerCase(Locale.getDefault())+";base64,"+dbAdapter.dbGetString(csr, "IMAGEDATA")+"\" /></div>");
							}
							sb.append("<p class=\"ul-li-aside\">");
							eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
							sb.append(eventName);
							sb.append("</p>");
							sb.append("</a>");
							sb.append("</li>");
						}
					}
					sb.append("</ul>");		
				}
				csr.close();
			}
		}
		dbAdapter.close();		
		return sb.toString();
	} 
	
	/**
	 * Returns "nobanner" or a styled div; the plan's banner GUID selects a banner record, whose
	 * text wins over its image and which is wrapped in a link when ACTION is longer than five
	 * characters. It also leaves the banner fields set, and without a banner GUID falls back to
	 * the appBannerHTML extra.
	 */
	String getPlanBanner(String PubGUID)	{
		String retval = "nobanner";
		String bannerGUID = "";
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchPubBannerByPubGUID(PubGUID);
		if(csr.getCount() > 0){
			if(csr.moveToFirst()){
				bannerGUID = dbAdapter.dbGetString(csr, "BANNERGUID");
			}
		}
		csr.close();
		if(!bannerGUID.isEmpty()){
			Cursor csr2 = dbAdapter.getBannerFromPubBanner(bannerGUID);
			if(csr2.getCount() > 0){
				if(csr2.moveToFirst()){
					StringBuilder sbBanner = new StringBuilder();
					action = dbAdapter.dbGetString(csr2, "ACTION");
					htmlContent = dbAdapter.dbGetString(csr2, "HTMLCONTENT");
					bannerImageData = dbAdapter.dbGetString(csr2, "IMAGEDATA");
					imageHeight = dbAdapter.dbGetString(csr2, "IMAGEHEIGHT");
					imageWidth = dbAdapter.dbGetString(csr2,  "IMAGEWIDTH");
					bannerImageType = dbAdapter.dbGetString(csr2, "IMAGETYPE");
					bannerTextColor = dbAdapter.dbGetString(csr2, "BANNERTEXTCOLOR");
					bannerBgColor = dbAdapter.dbGetString(csr2, "BANNERBGCOLOR");
					//Test and then build the banner TEXT or IMAGE
					if(!htmlContent.isEmpty() || !bannerImageData.isEmpty()){
						sbBanner.append("<div class='iccBanner' style=' ");
						sbBanner.append("border: 1px solid " + borderColor + "; ");
						// Banner text and background colours fall back to the plan's text and mute
						// colours when the banner's own are empty.
						if (bannerTextColor.length()>0){
							sbBanner.append("color: " + bannerTextColor + ";");
						}else{
							sbBanner.append("color: " + textColor + ";");
						}
						if (bannerBgColor.length()>0){
							sbBanner.append("background: " + bannerBgColor + ";");
						}else{
							sbBanner.append("background: " + muteColor + ";");
						}
						
						sbBanner.append("'>");
						if(action != "none" && action.length() > 5){
							sbBanner.append("<a href='" + action + "'>");
						}
						if(!htmlContent.isEmpty()){
							sbBanner.append("<p>" + htmlContent + "</p>");
						}	else {
							// The image is written only when type, data, height and width were all
							// read as non-null.
							if(bannerImageData != null && bannerImageType != null && imageHeight != null && imageWidth != null){
								sbBanner.append("<img src=\"data:image/");
								sbBanner.append(bannerImageType + ";base64,"
										+ bannerImageData + "\" />");
							}
						}
						if(action != "none" && action.length() > 5){
							sbBanner.append("</a>");
						}
						sbBanner.append("</div>");
						retval = sbBanner.toString();
					}
				}
			}
			csr2.close();
		} else {
			//if appBannerHTML is not empty, use contents
			if(appBannerHTML != null && appBannerHTML.length() > 0)	{
				String sB1 = "border: 1px solid " + borderColor + "; ";
				String sB2 = "color: " + textColor + ";";
				String sB3 = "background: " + muteColor + ";";
				 retval =  "<div class='iccBanner' style=' " + sB1 + sB2 + sB3 +"'>"+ appBannerHTML +"</div>";
			}
		}
		dbAdapter.close();
		return retval;
	}
	
	/**
	 * Returns the ID of the event at the given sequence in the plan, or an empty string when there
	 * is none; callers check the length before parsing.
	 */
	public String getEventID (String PubID, String sequence)	{
		String retval = "";
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		//find an eventId using PubID and sequence
		Cursor csr = dbAdapter.fetchEventIdByPubId(PubID, sequence);
		if(csr.getCount() > 0)	{
			if(csr.moveToFirst())	{
				retval = dbAdapter.dbGetString(csr, "EVENTID");
			}
		}
		csr.close();
		dbAdapter.close();
		return retval;
	}
	
	/**
	 * Returns the event's name, or an empty string when the event is not found.
	 */
	public String getEventName (int EventID)	{
		String retval = "";
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchPubEventInfo(EventID);
		if(csr.getCount() > 0)	{
			if(csr.moveToFirst())	{
				retval = dbAdapter.dbGetString(csr, "EVENTNAME");
			}
		}
		csr.close();
		dbAdapter.close();
		return retval;
	}
	
	/**
	 * Scans every available event of the current plan and returns the name of the last one whose
	 * ALTACTION equals the link ignoring case; without a non-empty match the result stays "custom
	 * menu". PubID must already be set by getPlanInfo.
	 */
	public String eventAltTitle (String selAltAction)	{
		String retval = "custom menu";
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Integer pubInt = Integer.parseInt(PubID); 
		Cursor csr = dbAdapter.fetchAvailEvents(pubInt);
		if(csr.getCount() > 0)	{
			if(csr.moveToFirst())	{
				do {
					String altAction = dbAdapter.dbGetString(csr, "ALTACTION");
					if(altAction.equalsIgnoreCase(selAltAction)){
						String altEventName = dbAdapter.dbGetString(csr, "EVENTNAME");
						if(altEventName.length() > 0){
							retval = altEventName;
						}
					}
				}  while (csr.moveToNext());
			}
		}
		csr.close();
		dbAdapter.close();
		return retval;
	}
	
	/**
	 * True only when the event's RESPONDERHTML is neither null nor empty; the icoc handler treats
	 * that as having contacts.
	 */
	private boolean hasResponderHTML (int EventID)	{
        boolean retval = false;
        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();
        Cursor csr = dbAdapter.fetchPubEventInfo(EventID);
        if (csr.getCount() > 0){
        	if(csr.moveToFirst()){
        		if(dbAdapter.dbGetString(csr, "RESPONDERHTML") == null || dbAdapter.dbGetString(csr, "RESPONDERHTML").isEmpty()) {
        			retval = false;
        		} else {
        			retval = true;
        		}
        	}
        }
        csr.close();
        dbAdapter.close();
        return retval;
	}
	
	/**
	 * Deserializes the contact list blob and returns true when it holds at least one entry; a null
	 * blob gives false.
	 */
	private boolean hasEventCont (byte[] contactListByte)	{
        boolean retval = false;
        ArrayList<Map<String,String>> contactListArray;
        //contactListByte is handled by caller 
        if (contactListByte != null) {
                contactListArray = (ArrayList<Map<String, String>>) IcocUtil.deserializeObject(contactListByte);
                ListIterator<Map<String,String>> contactListItr = contactListArray.listIterator();
                if (contactListItr.hasNext()){
                	retval = true;
                }
        } else {
                retval = false;
        }
        return retval;
	}
	
	/**
	 * True when any report spec row exists for the event.
	 */
	private boolean hasReportSpec(int EventID)	{
        boolean retval = false;
        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();
        Cursor csr = dbAdapter.fetchReportSpec(EventID);
        if(csr != null){
                if (csr.getCount() > 0){
                        retval = true;
                }
        }
        csr.close();
        dbAdapter.close();
        Log.v("eventDetail", "returning from hasReportSpec");
        return retval;
	}

	/**
	 * Writes the event's PDF bytes to icoDiagram.pdf in the cache directory, overwriting the
	 * previous one, then offers it to a viewer through a FileProvider URI under the PACKAGE_NAME
	 * authority. A missing viewer shows a dialog, and a write error shows a toast.
	 */
	private void displayPDF(int EventID)	{
	        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
	        dbAdapter.open();
	        byte[] diagramData = dbAdapter.getDiagramPDF(EventID);
	        try{
	                File myFile;
	                String cacheDir = getCacheDir().getPath();
	                myFile = new File(cacheDir + "/icoDiagram.pdf");
	                myFile.createNewFile(); 
	                FileOutputStream fOut = new FileOutputStream(myFile);
	                try {
	                        fOut.write(diagramData);
	                } finally {
	                        fOut.close();
	                }

	                if(myFile.exists()){
	                        // The FileProvider URI lets the viewer read a file in this app's
	                        // private cache; the provider must be declared with the package name
	                        // as its authority.
	                        Uri path = FileProvider.getUriForFile(this, PACKAGE_NAME, myFile);
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        intent.setDataAndType(path, "application/pdf");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                        try {       
	                                startActivity(intent);
	                        }        catch(ActivityNotFoundException e) {   
	                                //msg for no PDF handler
	                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                                 
	                                builder.setTitle("No PDF Viewer Installed");
	                                builder.setMessage("A PDF viewer could not be located on this device.");
	
	                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	
	                                    @Override
	                                    public void onClick(DialogInterface dialog, int which) {
	                                    }
	                                };
	                                builder.setPositiveButton("OK", listener);
	                                AlertDialog dlg = builder.create();
	                                dlg.show();
	                        }
	                }
	        }
	        catch(IOException e){
	                e.printStackTrace();
	                Toast.makeText(this, "The PDF could not be saved on this device.", Toast.LENGTH_LONG).show();
	        }
	        dbAdapter.close();
	}
	
	/**
	 * Opens the link kept in requestedURL with ACTION_VIEW once the user confirms, then clears it
	 * so it cannot be reopened.
	 */
	@Override  public void onDialogPositiveClick(DialogFragment dialog)	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestedURL));
		startActivity(i);
		requestedURL = "";
	}
	/**
	 * Declining only clears the stored link; nothing is opened.
	 */
	@Override  public void onDialogNegativeClick(DialogFragment dialog)	{
		requestedURL = "";
	}
	
	/**
	 * Nested pages just finish and return to their parent. At level 1 a focused WebView with
	 * history steps back, otherwise MainActivity is started with the ret, dbc, dbl and
	 * appBannerHTML values that came in, and this page finishes.
	 */
	@Override
    public void onBackPressed()	{
		String DocLevel = Integer.toString(thisDocLevel);
		Log.v("thisDocLevel", DocLevel);
		if(thisDocLevel > 1){
			super.onBackPressed();
		} else {
			if (webView.isFocused() && webView.canGoBack()){
				webView.goBack();
			}
			else {
				Intent intent = new Intent(this, MainActivity.class);
				if(ret != null)	intent.putExtra("ret", ret);
				if(dbc != null)	intent.putExtra("dbc", dbc);
				if(dbl != null)	intent.putExtra("dbl", dbl);
				if(appBannerHTML != null)	intent.putExtra("appBannerHTML", appBannerHTML);
				startActivity(intent);
				super.onBackPressed();
			}
		}
    }
}
