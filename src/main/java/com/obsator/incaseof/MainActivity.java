/*
 * Runs the start screen and the plan download loop. onCreate brings the database up to date and
 * encrypts it once, shows the installed plans, and may redirect to login. It then handles a deep
 * link or push extras and starts a check-in. Its public methods feed downloads in from outside.
 * Each download runs in DownloadPlanTask, and the downloading set keeps one plan from downloading
 * twice at once. A successful download rereads the list and may start the next check-in; a
 * rejected password sends the user back to the password screen.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenor.pinlock.AppLockManager;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.obsator.incaseofcrisis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The plan list: opens the database, shows the installed plans and the app banner, checks in with
 * the backend and downloads the plans that are added, updated or assigned.
 */
public class MainActivity extends Activity {

	/** Set until the user has passed the login screen once. */
	static boolean noPlansYet = true;
	/**
	 * Never filled in this class. checkForPendingUserAuthDownloads drains it and sets it back to
	 * null, so each plan is requested once.
	 */
	ArrayList<PublicationRequest> pendingUserAuthPlans;
	/**
	 * Only read here, for the log line in checkForPendingPINNeededDownloads.
	 */
	int pubNeedPINCount = 0;

	/**
	 * Request codes for onActivityResult, which routes each sub-screen's result by its code.
	 */
	static final int REQUEST_ADD_PLAN = 1;
	static final int REQUEST_PASSWORD = 2;
	static final int REQUEST_PIN = 3;

	/**
	 * Lower-cased GUIDs of plans with a download in progress. downloadPlan adds them and
	 * onPostExecute removes them, so GUIDs that differ only in case count as the same plan.
	 */
	private final Set<String> downloading = new HashSet<String>();
	/** The user-list plans of the last check-in that have not downloaded yet. */
	private final Set<String> userListDownloads = new HashSet<String>();
	/**
	 * Parallel to the list rows: index n is the GUID of row n, which the item click relies on.
	 */
	private final List<String> planGUIDs = new ArrayList<String>();
	private String appBannerHTML = "";
	private ListView planList;
	private TextView appBanner;
	public ImageButton btnAlarm;
	public ImageButton btnFlashlight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		dbAdapter.checkLatestDBversion();
		Cursor csr = dbAdapter.isDataEncrypted();
		// An empty settings cursor counts as not encrypted, so a fresh database is encrypted once
		// here and then flagged Y.
		boolean encrypted = csr.getCount() > 0 && "Y".equals(dbAdapter.dbGetString(csr, InCaseOfDbAdapter.ISENCRYPTEDYN));
		csr.close();
		if (!encrypted) {
			dbAdapter.encryptPublication();
			dbAdapter.setDataEncrypted("Y");
		}
		String email = dbAdapter.getSettingsEmail();
		dbAdapter.close();

		appBanner = (TextView) findViewById(R.id.appBanner);
		planList = (ListView) findViewById(R.id.planList);
		showPlans();
		// Goes to login only when there are no plans, no saved email, and noPlansYet is still set.
		// finish and return skip the rest of the setup.
		if (planGUIDs.isEmpty() && noPlansYet && email.length() == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written before the guide starts, so the guide appears only the first time,
		// even if the user leaves it at once.
		if (!prefs.getBoolean("howToUseShown", false)) {
			prefs.edit().putBoolean("howToUseShown", true).apply();
			startActivity(new Intent(this, HowToUseActivity.class));
		}

		Typeface Lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		TextView appName = (TextView) findViewById(R.id.appName);
		appName.setTypeface(Lato);
		appName.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(MainActivity.this, DatabaseDebugActivity.class));
				return true;
			}
		});

		btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
		btnAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.btnAddPlan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result; onActivityResult takes the chosen PublicationRequest from
				// it.
				startActivityForResult(new Intent(MainActivity.this, AddPubActivity.class), REQUEST_ADD_PLAN);
			}
		});

		findViewById(R.id.btnPanic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PanicActivity.class));
			}
		});
		findViewById(R.id.btnAttachments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AttachmentActivity.class));
			}
		});

		appBanner.setTypeface(Lato);
		planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPlan(planGUIDs.get(position), null);
			}
		});

		Uri link = getIntent().getData();
		if (link != null && "openplan".equals(link.getHost())) {
			openInstalledPlan(link.getQueryParameter("pg"), link.getQueryParameter("ev"));
		}
		// a push message: show it, and open its plan when the plan is installed
		String msgbody = getIntent().getStringExtra("msgbody");
		if (msgbody != null) {
			new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("msgtitle")).setMessage(msgbody)
					.setPositiveButton(android.R.string.ok, null).show();
		}
		// A missing PubGUID extra is null, which matches no installed plan, so nothing opens.
		openInstalledPlan(getIntent().getStringExtra("PubGUID"), null);

		// Runs on every creation, after the plan list is filled.
		new ICCcheckin(this).checkInWithServer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The buttons stay null when onCreate returned early for the login redirect, because they
		// are wired only after that return.
		if (btnAlarm != null) {
			ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);
			btnAlarm.setBackgroundResource(ICOflashlight.sirenAlarmOn ? R.drawable.megaphone_on : R.drawable.megaphone_off);
		}
		if (btnFlashlight != null) {
			if (ICOflashlight.hasTorchMode()) {
				ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
				btnFlashlight.setBackgroundResource(ICOflashlight.isLightOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
			} else {
				btnFlashlight.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		// Releases the light and siren while the screen is in the background; onResume restores
		// them from the flags.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.releaseSirenAlarm();
		super.onPause();
	}

	/** Opens the plan that a link or a push message names, when it is installed. */
	private void openInstalledPlan(String pubGUID, String eventNo) {
		for (String installed : planGUIDs) {
			// Compares case-insensitively but opens the plan with the stored spelling; a null GUID
			// matches nothing.
			if (installed.equalsIgnoreCase(pubGUID)) {
				openPlan(installed, eventNo);
			}
		}
	}

	private void openPlan(String pubGUID, String eventNo) {
		Intent intent = new Intent(this, DocTocActivity.class);
		intent.putExtra("PubGUID", pubGUID);
		intent.putExtra("ev", eventNo);
		// Passes on the banner as it was at the last showPlans.
		intent.putExtra("appBannerHTML", appBannerHTML);
		startActivity(intent);
	}

	/**
	 * Fills the list with the installed plans, in sequence order, shows the app banner, and shows
	 * the alert and attachment buttons when a plan has alerts or attachments.
	 */
	void showPlans() {
		final List<String> titles = new ArrayList<String>();
		final List<String> images = new ArrayList<String>();
		planGUIDs.clear();
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchAllPubsNoLibs();
		// Each row adds to the three lists in step, so the same index gives the GUID, title and
		// image of one plan.
		while (csr.moveToNext()) {
			planGUIDs.add(dbAdapter.dbGetString(csr, "PUBGUID"));
			titles.add(dbAdapter.dbGetString(csr, "PUBTITLE"));
			images.add(dbAdapter.dbGetString(csr, "IMAGEDATA"));
		}
		csr.close();
		appBannerHTML = "";
		csr = dbAdapter.getAppBanner();
		if (csr.getCount() > 0) {
			appBannerHTML = dbAdapter.dbGetString(csr, InCaseOfDbAdapter.APPBANNER);
		}
		csr.close();
		boolean alerts = false;
		csr = dbAdapter.specialEventsByEventType("A");
		while (csr.moveToNext()) {
			// The alert button shows only when some type A event has a description longer than 60
			// characters; shorter ones don't count.
			alerts |= dbAdapter.dbGetString(csr, "EVENTDESCRIPTION").length() > 60;
		}
		csr.close();
		csr = dbAdapter.getAllAttachments();
		boolean attachments = csr.getCount() > 0;
		csr.close();
		dbAdapter.close();
		findViewById(R.id.btnPanic).setVisibility(alerts ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnAttachments).setVisibility(attachments ? View.VISIBLE : View.GONE);

		planList.setAdapter(new ArrayAdapter<String>(this, R.layout.main_plan_row, R.id.planTitle, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// IMAGEDATA holds Base64, and it is decoded on every getView, including for
				// recycled rows.
				byte[] image = Base64.decode(images.get(position), Base64.DEFAULT);
				((ImageView) row.findViewById(R.id.planImage)).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				return row;
			}
		});
		appBanner.setText(Html.fromHtml(appBannerHTML));
		appBanner.setVisibility(appBannerHTML.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sub-screen is ignored, including the PIN screen, so no check-in follows it.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PIN) {
			new ICCcheckin(this).checkInWithServer();
		} else if (requestCode == REQUEST_ADD_PLAN || requestCode == REQUEST_PASSWORD) {
			PublicationRequest pubReq = (PublicationRequest) data.getSerializableExtra("PublicationRequest");
			// A plan from the add screen with auth type password goes to the password screen
			// first; a result from the password screen downloads directly.
			if (requestCode == REQUEST_ADD_PLAN && needsPassword(pubReq)) {
				askPassword(pubReq);
			} else {
				downloadPlan(pubReq);
			}
		}
	}

	private static boolean needsPassword(PublicationRequest pubReq) {
		// Case-insensitive, and safe on a null auth type because the literal is the receiver.
		return "password".equalsIgnoreCase(pubReq.getAuthType());
	}

	private void askPassword(PublicationRequest pubReq) {
		Intent intent = new Intent(this, PasswordActivity.class);
		intent.putExtra("PublicationRequest", pubReq);
		startActivityForResult(intent, REQUEST_PASSWORD);
	}

	/**
	 * Re-reads the list, then downloads the plans marked UpdateAvailable and the pending library
	 * plans with their stored passwords and references.
	 */
	public void refreshListing(String from) {
		Log.v("MainActivity", "refreshListing " + from);
		showPlans();
		List<PublicationRequest> requests = new ArrayList<PublicationRequest>();
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		Cursor csr = dbAdapter.fetchLoadingPubs();
		if (csr.getCount() > 0) {
			do {
				requests.add(storedRequest(dbAdapter, csr));
			} while (csr.moveToNext());
		}
		csr.close();
		csr = dbAdapter.fetchAllPubsNeedingUpdate();
		while (csr.moveToNext()) {
			// Each plan needing an update is looked up again by GUID, so its stored auth type,
			// password and reference fields go into the request.
			Cursor pub = dbAdapter.fetchPubByPubGUID(dbAdapter.dbGetString(csr, "PUBGUID"));
			requests.add(storedRequest(dbAdapter, pub));
			pub.close();
		}
		csr.close();
		dbAdapter.close();
		for (PublicationRequest pubReq : requests) {
			// Every request built here is sent as an update.
			pubReq.setUpdateType("update");
			downloadPlan(pubReq);
		}
	}

	/**
	 * Copies one plan row's stored download credentials into a new request; the cursor must
	 * already be on that row.
	 */
	private static PublicationRequest storedRequest(InCaseOfDbAdapter dbAdapter, Cursor csr) {
		PublicationRequest pubReq = new PublicationRequest();
		pubReq.setPubGUID(dbAdapter.dbGetString(csr, "PUBGUID"));
		pubReq.setPubTitle(dbAdapter.dbGetString(csr, "PUBTITLE"));
		pubReq.setAuthType(dbAdapter.dbGetString(csr, "AUTHTYPE"));
		pubReq.setPassword(dbAdapter.dbGetString(csr, "PASSWORD"));
		pubReq.setPlanRefGUID(dbAdapter.dbGetString(csr, InCaseOfDbAdapter.REFGUID));
		pubReq.setPlanRefPass(dbAdapter.dbGetString(csr, InCaseOfDbAdapter.REFPASS));
		return pubReq;
	}

	/** Downloads each plan of the user list that the last check-in sent. */
	public void checkForPendingUserAuthDownloads(String from) {
		Log.v("MainActivity", "checkForPendingUserAuthDownloads " + from);
		if (pendingUserAuthPlans != null) {
			for (PublicationRequest pubReq : pendingUserAuthPlans) {
				// Recorded before the download starts, so onPostExecute can tell when the last
				// plan of this batch has succeeded.
				userListDownloads.add(pubReq.getPubGUID().toLowerCase());
				downloadPlan(pubReq);
			}
			pendingUserAuthPlans = null;
		}
	}

	/** Plans wait for a PIN on this device: asks the user to set one, then checks in again. */
	public void checkForPendingPINNeededDownloads(String from) {
		Log.v("MainActivity", "checkForPendingPINNeededDownloads " + from + ": " + pubNeedPINCount);
		// Does nothing when a PIN is already set. Otherwise it opens PIN setup, and a RESULT_OK
		// from it makes onActivityResult check in again. enableDefaultAppLock must have run, since
		// the current lock is used directly.
		if (!AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
			Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
			intent.putExtra("type", SettingsActivity.ENABLE_PASSLOCK);
			intent.putExtra("data", "none");
			startActivityForResult(intent, REQUEST_PIN);
		}
	}

	/** Asks the user about a poll, then opens its page. */
	public void askAboutPoll(final String pollGuid, final String title) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(R.string.poll_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
						// Opens the poll view page for this poll's GUID, with no post data.
						intent.putExtra("urlLoad", getString(R.string.WEBHOST) + getString(R.string.pollView) + "?PV_GUID=" + pollGuid);
						intent.putExtra("titleLoad", title);
						intent.putExtra("postData", "none");
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	void downloadPlan(PublicationRequest pubReq) {
		// Set.add returns false for a GUID already in progress, so a repeat request is dropped.
		// For example, refreshListing and a user-list pass asking for the same plan together start
		// only one task.
		if (downloading.add(pubReq.getPubGUID().toLowerCase())) {
			new DownloadPlanTask().execute(pubReq);
		}
	}

	private static String enc(String value) throws IOException {
		// Null values are sent as empty parameters.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/** Downloads a plan's XML from the backend export to a temp file and saves it. */
	private class DownloadPlanTask extends AsyncTask<PublicationRequest, Void, PublicationRequest> {

		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes.
		 */
		private String statusMessage;

		@Override
		protected PublicationRequest doInBackground(PublicationRequest... requests) {
			PublicationRequest pubReq = requests[0];
			PubWebExtractor extractor = new PubWebExtractor(MainActivity.this);
			try {
				InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(MainActivity.this);
				dbAdapter.open();
				// The POST body combines the plan's own credentials, the account settings, and
				// whether a PIN is set on this device, with each value URL-encoded.
				String body = "PubGUID=" + enc(pubReq.getPubGUID()) + "&AuthType=" + enc(pubReq.getAuthType())
						+ "&Password=" + enc(pubReq.getPassword()) + "&RefGUID=" + enc(pubReq.getRefGUID())
						+ "&RefPass=" + enc(pubReq.getRefPass()) + "&email_address=" + enc(dbAdapter.getSettingsEmail())
						+ "&acctPassword=" + enc(dbAdapter.getSettingsPw()) + "&appDevGUID=" + enc(dbAdapter.getSettingsAppDevGUID())
						+ "&hasPINset=" + (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() ? "Y" : "N");
				dbAdapter.close();

				HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.WEBHOST) + "/AppBackend/PubExport/").openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// The response goes to a temp file in the cache directory because ParseAndSavePub
				// takes a path; after parsing, the file is deleted.
				File tmp = File.createTempFile("pub", ".xml", getCacheDir());
				InputStream in = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					fos.write(buffer, 0, n);
				}
				fos.close();
				in.close();
				extractor.ParseAndSavePub(pubReq, tmp.getPath());
				tmp.delete();
			} catch (IOException e) {
				Log.v("MainActivity", "download failed: " + e.getMessage());
				// Any network or file error becomes NETWORK_FAIL; otherwise the status is whatever
				// ParseAndSavePub left in the request.
				pubReq.setSaveStatus(PubWebExtractor.SAVE_STATUS.NETWORK_FAIL);
			}
			// Looked up on the background thread while the extractor is still open.
			statusMessage = extractor.getStatusMessage(pubReq.getSaveStatus());
			extractor.close();
			return pubReq;
		}

		@Override
		protected void onPostExecute(PublicationRequest pubReq) {
			// Cleared first, so a retry from askPassword or refreshListing is not dropped as a
			// duplicate.
			downloading.remove(pubReq.getPubGUID().toLowerCase());
			Toast.makeText(MainActivity.this, pubReq.getPubTitle() + ": " + statusMessage, Toast.LENGTH_LONG).show();
			if (pubReq.getSaveStatus() == PubWebExtractor.SAVE_STATUS.SUCCESS) {
				refreshListing("plan downloaded");
				// the check-in that sent user-list plans left its PIN count and polls to the next one
				if (userListDownloads.remove(pubReq.getPubGUID().toLowerCase()) && userListDownloads.isEmpty()) {
					new ICCcheckin(MainActivity.this).checkInWithServer();
				}
			} else if (pubReq.getSaveStatus() == PubWebExtractor.SAVE_STATUS.PASSWORD_FAIL && needsPassword(pubReq)) {
				// A rejected password on a password-type plan reopens the password screen, and its
				// result starts the download again.
				askPassword(pubReq);
			}
		}
	}
}
