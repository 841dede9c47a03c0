/*
 * Renders one event as HTML in a WebView and routes every link the page contains. onCreate reads
 * the event and plan identifiers from the intent extras. eventPage then queries the database,
 * fills the placeholder comments of the eventdetail.html template with the name, description,
 * contacts and link bar, and returns the page. Every navigation is caught by the WebViewClient and
 * sent to openLink, which starts in-app screens for the icoc- schemes and otherwise opens
 * ConfirmActionDialog. requestedURL holds the pending outside link between openLink and the dialog
 * callbacks, which dial or view it and then clear it.
 */
package com.obsator.incaseof;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obsator.incaseofcrisis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * One event of a plan: its name and description, its contacts or responder HTML, and links to its
 * diagram, report form and live form. Calls, texts, emails and web links are confirmed first.
 */
public class EventDetailActivity extends FragmentActivity implements ConfirmActionDialog.ConfirmDialogListener {

	private WebView webView;
	public ImageButton btnAlarm;
	public ImageButton btnFlashlight;
	private String pubGUID;
	private String pubTitle;
	private String eventName;
	private String customMenu;
	private int eventID;
	private String pubID;
	private int docLevel;
	/**
	 * Starts empty and goes back to empty after either dialog button, so it holds a URL only while
	 * a confirmation is pending.
	 */
	private String requestedURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_event_detail);

		Bundle extras = getIntent().getExtras();
		// EventID arrives as a string and is parsed here; a missing or non-numeric value throws
		// before any view is wired.
		eventID = Integer.parseInt(extras.getString("EventID"));
		eventName = extras.getString("eventName");
		pubGUID = extras.getString("PubGUID");
		pubTitle = extras.getString("PubTitle");
		customMenu = extras.getString("customMenu");
		docLevel = extras.getInt("docLevel");
		// Only this one topBarColor value recolours the bar; any other or missing value keeps the
		// layout's colour.
		if ("ICCOrange".equals(extras.getString("topBarColor"))) {
			findViewById(R.id.topBar).setBackgroundColor(Color.rgb(0xF5, 0x7C, 0x00));
		}

		btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
		btnAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the shared siren state, then reads the flag back to pick the icon, so
				// the icon follows the state ICOflashlight reports.
				ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);
				btnAlarm.setBackgroundResource(ICOflashlight.sirenAlarmOn ? R.drawable.megaphone_on : R.drawable.megaphone_off);
			}
		});
		btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
		btnFlashlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);
				btnFlashlight.setBackgroundResource(ICOflashlight.isLightOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
			}
		});
		findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventDetailActivity.this, SettingsActivity.class);
				intent.putExtra("PubGUID", pubGUID);
				startActivity(intent);
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		webView = (WebView) findViewById(R.id.webViewEvent);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading any link itself; openLink decides
				// what happens to every link.
				openLink(url);
				return true;
			}
		});
		// With the asset base URL, relative references in the page resolve against the app's
		// assets. eventPage runs here synchronously, so the database is read on the UI thread.
		webView.loadDataWithBaseURL("file:///android_asset/", eventPage(), "text/html", "UTF-8", null);
		TextView title = (TextView) findViewById(R.id.appName);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf"));
		// Set after eventPage, because eventPage fills eventName from the database when no extra
		// supplied it.
		title.setText(eventName);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the remembered siren and light states on return, since onPause releases both.
		ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
		btnAlarm.setBackgroundResource(ICOflashlight.sirenAlarmOn ? R.drawable.megaphone_on : R.drawable.megaphone_off);
		if (ICOflashlight.hasTorchMode()) {
			ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
			btnFlashlight.setBackgroundResource(ICOflashlight.isLightOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
		} else {
			// On devices without torch mode, the flashlight button is hidden.
			btnFlashlight.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// Releases the light and siren whenever the screen leaves the foreground; onResume turns
		// them back on from the flags.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}

	/** The event's page, built from the eventdetail.html asset. */
	private String eventPage() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchPubEventInfo(eventID);
		// Only the first row of the event query is used; every later dbGetString on csr reads from
		// that row.
		csr.moveToFirst();
		if (eventName == null) {
			eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
		}
		pubID = dbAdapter.dbGetString(csr, "RELEVENTTOPUB");
		// When the screen is opened without a plan GUID, the plan is looked up through the event's
		// RELEVENTTOPUB id, which must parse as a long.
		if (pubGUID == null) {
			Cursor pub = dbAdapter.fetchPubByPubID(Long.parseLong(pubID));
			pubGUID = dbAdapter.dbGetString(pub, "PUBGUID");
			pub.close();
		}
		String description = dbAdapter.dbGetString(csr, "EVENTDESCRIPTION");
		String contacts = dbAdapter.dbGetString(csr, "RESPONDERHTML");
		byte[] contactList = dbAdapter.getEncryptedBlob(csr, "CONTACTLIST");
		// Stored responder HTML takes priority; the encrypted contact list is turned into markup
		// only when that HTML is empty.
		if (contacts.length() == 0 && contactList != null) {
			StringBuilder sb = new StringBuilder();
			@SuppressWarnings("unchecked")
			List<Map<String, String>> maps = (List<Map<String, String>>) IcocUtil.deserializeObject(contactList);
			for (Map<String, String> c : maps) {
				String address = text(c, "commNumOrAddr");
				// Picks the link scheme from the address. Anything containing @ becomes mailto,
				// anything starting with http is left as it is, and everything else is treated as
				// a phone number, so 12345 becomes tel:12345.
				String scheme = address.contains("@") ? "mailto:" : address.startsWith("http") ? "" : "tel:";
				// Every field goes through text, so contact values are HTML-escaped and missing
				// keys become empty strings.
				sb.append("<div class='contact'><b>").append(text(c, "responderName")).append("</b> ")
						.append(text(c, "responderTitle")).append("<br>").append(text(c, "responderOrganization"))
						.append("<br>").append(text(c, "commMethodDescr")).append(": <a href='").append(scheme)
						.append(address).append("'>").append(address).append("</a><br><i>")
						.append(text(c, "instructions")).append("</i></div>");
			}
			contacts = sb.toString();
		}

		StringBuilder links = new StringBuilder();
		String diagramType = dbAdapter.dbGetString(csr, "DIAGRAMTYPE");
		// PDF diagrams get the icoc-pdf scheme and all other types get icoc-diagram, both carrying
		// the event id. An empty label falls back to Diagram.
		if (diagramType.length() > 0) {
			String label = dbAdapter.dbGetString(csr, "DIAGRAMLABEL");
			links.append("<a href='").append(diagramType.equalsIgnoreCase("pdf") ? "icoc-pdf:" : "icoc-diagram:")
					.append(eventID).append("'>").append(label.length() > 0 ? TextUtils.htmlEncode(label) : "Diagram").append("</a>");
		}
		Cursor spec = dbAdapter.fetchReportSpec(eventID);
		// The report link appears only when the event has at least one report spec row.
		if (spec.getCount() > 0) {
			links.append("<a href='icoc-report:").append(eventID).append("'>Report</a>");
		}
		spec.close();
		String formGUID = dbAdapter.dbGetString(csr, "FORMGUID");
		if (formGUID.length() > 0) {
			links.append("<a href='icoc-form:").append(formGUID).append("'>Open the form</a>");
		}
		csr.close();
		dbAdapter.close();

		// Only the event name is escaped here; the description and the contacts markup go in as
		// HTML. Each replace swaps every occurrence of its placeholder.
		return new IcocUtil(this).getHTMLwrapper("eventdetail.html")
				.replace("<!-- eventname -->", TextUtils.htmlEncode(eventName))
				.replace("<!-- description -->", description)
				.replace("<!-- contacts -->", contacts)
				.replace("<!-- links -->", links.toString());
	}

	/**
	 * Null-safe lookup that returns the value HTML-escaped, or an empty string when the key is
	 * absent.
	 */
	private static String text(Map<String, String> contact, String key) {
		String value = contact.get(key);
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private void openLink(String url) {
		// Checks the schemes in a fixed order, and the first prefix that matches wins. Anything
		// that matches none of these icoc- prefixes falls through to the confirmation dialog.
		if (url.startsWith("icoc-diagram:")) {
			Intent intent = new Intent(this, DiagaramActivity.class);
			intent.putExtra("EventID", Integer.toString(eventID));
			intent.putExtra("PubGUID", pubGUID);
			intent.putExtra("PubTitle", pubTitle);
			intent.putExtra("customMenu", customMenu);
			intent.putExtra("docLevel", docLevel);
			startActivity(intent);
		} else if (url.startsWith("icoc-pdf:")) {
			viewPDF();
		} else if (url.startsWith("icoc-report:")) {
			Intent intent = new Intent(this, IncidentReportActivity.class);
			intent.putExtra("eventID", Integer.toString(eventID));
			intent.putExtra("pubGUID", pubGUID);
			intent.putExtra("eventName", eventName);
			intent.putExtra("planName", pubTitle);
			intent.putExtra("docLevel", docLevel);
			startActivity(intent);
		} else if (url.startsWith("icoc-form:")) {
			Intent intent = new Intent(this, LiveFormActivity.class);
			// The form GUID is everything after the prefix, so icoc-form:abc gives abc.
			intent.putExtra("formGUID", url.substring("icoc-form:".length()));
			intent.putExtra("pubGUID", pubGUID);
			intent.putExtra("EventID", Integer.toString(eventID));
			intent.putExtra("eventName", eventName);
			startActivity(intent);
		} else if (url.startsWith("icoc-ev:")) {
			InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
			dbAdapter.open();
			// Resolves an event number within the current plan to its EventID. pubID is set by
			// eventPage during onCreate, so this lookup depends on the page having been built.
			Cursor csr = dbAdapter.fetchEventIdByPubId(pubID, url.substring("icoc-ev:".length()));
			Intent intent = new Intent(this, EventDetailActivity.class);
			intent.putExtra("EventID", dbAdapter.dbGetString(csr, "EVENTID"));
			intent.putExtra("PubGUID", pubGUID);
			intent.putExtra("PubTitle", pubTitle);
			csr.close();
			dbAdapter.close();
			startActivity(intent);
		} else if (url.startsWith("icoc-plan:") || url.startsWith("icoc-plev:")) {
			// Both prefixes are ten characters long, so one substring length serves both. The rest
			// is split on ?, so icoc-plan:G?5 opens openplan?pg=G&ev=5, while icoc-plan:G gives
			// only pg=G.
			String[] params = url.substring("icoc-plan:".length()).split("\\?");
			Intent intent = new Intent(this, MainActivity.class);
			intent.setData(Uri.parse(getString(R.string.urlScheme) + "//openplan?pg=" + params[0]
					+ (params.length > 1 ? "&ev=" + params[1] : "")));
			startActivity(intent);
		} else {
			int colon = url.indexOf(':');
			// A URL with no colon, or with a colon at index 0, gets an empty scheme and so the
			// website title.
			String scheme = colon > 0 ? url.substring(0, colon).toLowerCase() : "";
			String title = scheme.equals("tel") ? "Confirm Call" : scheme.equals("sms") ? "Confirm Text"
					: scheme.equals("mailto") ? "Confirm Email" : "Confirm Website Visit";
			String address = scheme.startsWith("http") ? url : Uri.decode(url.substring(colon + 1));
			// Stored so the dialog callback knows what to open; tapping a second link before
			// answering replaces it.
			requestedURL = url;
			ConfirmActionDialog.newInstance(this, title, address).show(getSupportFragmentManager(), "ConfirmDialog");
		}
	}

	/** Hands the event's PDF diagram to a viewer through the FileProvider. */
	private void viewPDF() {
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		byte[] pdf = dbAdapter.getDiagramPDF(eventID);
		dbAdapter.close();
		try {
			// Always writes to the same cache file name, so each view overwrites the previous
			// diagram. The FileProvider authority used below is the package name.
			File file = new File(getCacheDir(), "icoDiagram.pdf");
			FileOutputStream out = new FileOutputStream(file);
			out.write(pdf);
			out.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), file), "application/pdf");
			// This flag is what gives the viewer read access to this one URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "A PDF viewer could not be located on this device.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Phone links open the dialer with the number filled in instead of placing the call; every
		// other scheme goes to ACTION_VIEW.
		String action = requestedURL.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
		startActivity(new Intent(action, Uri.parse(requestedURL)));
		requestedURL = "";
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Cancel only forgets the pending link.
		requestedURL = "";
	}
}
