/*
 * Drives SettingsActivity's links and the account, create-account, login, info, FAQ and
 * plan-ownership screens they lead to, along with the flashlight and siren buttons, against
 * TestBackend with the river plan installed. Settings links go to the WebView client as taps, and
 * the next started activity is inspected. Account flows are replayed against the backend with
 * HttpURLConnection and a cookie jar, and the app's client gets the page-finished callbacks a real
 * WebView would send. Stored values are checked through InCaseOfDbAdapter and, for the password,
 * through the raw CGSETTINGS row. Tear-down resets ICOflashlight's static light and siren state
 * and the shadow camera list, because they outlive each test.
 */
package com.obsator.incaseof;

import static com.obsator.incaseof.MainActivityTest.RIVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cytenor.pinlock.AppLockManager;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.obsator.incaseofcrisis.R;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** Settings and the screens it opens; login's buttons; the flashlight and siren on every screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	private InCaseOfDbAdapter db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestBackend.start();
		TestBackend.install("river-flood.xml");
		db = new InCaseOfDbAdapter(app).open();
	}

	@After
	public void tearDown() throws Exception {
		db.close();
		TestBackend.stop();
		// Releases the camera light and clears the static siren and light flags, so the next test
		// starts with both off.
		ICOflashlight.releaseCameraLight();
		ICOflashlight.setSirenAlarm(false);
		ICOflashlight.isLightOn = false;
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * With a PubGUID the settings page gains plan-specific links such as planOwn; with null it
	 * shows only the general ones.
	 */
	private SettingsActivity settings(String pubGUID) {
		Intent i = new Intent(app, SettingsActivity.class);
		if (pubGUID != null) {
			i.putExtra("PubGUID", pubGUID);
		}
		return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
	}

	private static String page(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Unlike PlanReadingTest's tap, this one does not assert that the link was consumed.
	 */
	private static Intent tap(Activity a, int webViewId, String url) {
		WebView web = a.findViewById(webViewId);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Uses the intent's component as given, so intents passed here must already name their
	 * activity class.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void pinEntryFollowsTheLockAndOpensTheRightKeypad() {
		SettingsActivity s = settings(null);
		assertTrue(page(s, R.id.webViewSettings).contains("Set PIN"));
		WebView web = s.findViewById(R.id.webViewSettings);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icoc://passcode");
		Intent keypad = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(PasscodeManagePasswordActivity.class.getName(), keypad.getComponent().getClassName());
		assertEquals(0, keypad.getIntExtra("type", -1));

		// Sets a PIN directly on the shared AppLockManager instance, so the next settings screen
		// sees a lock.
		AppLockManager.getInstance().getCurrentAppLock().setPassword("1357");
		s = settings(null);
		assertTrue(page(s, R.id.webViewSettings).contains("Change PIN"));
		web = s.findViewById(R.id.webViewSettings);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icoc://passcode");
		assertEquals(2, shadowOf(s).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
	}

	@Test
	public void planOwnershipShowsOnlyForAPlanWithOwnership() throws Exception {
		// The "$" in the ownership text must come through literally on the ownership page.
		TestBackend.editPlan("river-flood.xml", "Emergency Management.</ContentOwnership>",
				"Emergency Management. Funded by a $5,000 grant.</ContentOwnership>");
		TestBackend.install("river-flood.xml");
		// Without a PubGUID the settings page must carry no planOwn link.
		assertFalse(page(settings(null), R.id.webViewSettings).contains("icoc://planOwn"));
		SettingsActivity s = settings(RIVER);
		assertTrue(page(s, R.id.webViewSettings).contains("icoc://planOwn"));
		Intent own = tap(s, R.id.webViewSettings, "icoc://planOwn");
		PlanOwnershipActivity shown = open(PlanOwnershipActivity.class, own);
		String page = page(shown, R.id.webViewPlanOwn);
		assertTrue(page.contains("River Flood Plan"));
		assertTrue(page.contains("Harbor County Emergency Management"));
		assertTrue(page.contains("Content owned by Harbor County Emergency Management. Funded by a $5,000 grant."));
		assertFalse(((WebView) shown.findViewById(R.id.webViewPlanOwn)).getSettings().getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void logOffShowsWithAnAccountAndClearsIt() {
		assertFalse(page(settings(null), R.id.webViewSettings).contains("icoc://logout"));
		// Stores an email, password, device GUID and app banner, so the logout link appears and
		// has something to clear.
		db.loadSettingsEmail("pat@example.org");
		db.loadSettingsPw("tidewater7");
		db.loadSettingDevGuid("5c0f7e2a-0d3v-4000-8000-000000000001");
		db.updateAppBanner("Check your plans");
		SettingsActivity s = settings(null);
		assertTrue(page(s, R.id.webViewSettings).contains("icoc://logout"));

		WebView web = s.findViewById(R.id.webViewSettings);
		// the link is handled here, so the WebView does not go on to the app's own address
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icoc://logout"));
		assertEquals("", db.getSettingsEmail());
		assertEquals("", db.getSettingsPw());
		assertEquals("", db.getSettingsAppDevGUID());
		android.database.Cursor banner = db.getAppBanner();
		assertEquals("", db.dbGetString(banner, InCaseOfDbAdapter.APPBANNER));
		banner.close();
		assertFalse(page(s, R.id.webViewSettings).contains("icoc://logout"));
	}

	@Test
	public void aboutShowsVersionBuildAndHost() {
		// The about page must show the version and build, today's date in the short date format,
		// and the backend host.
		Intent about = tap(settings(null), R.id.webViewSettings, "icoc://about");
		String page = page(open(InfoActivity.class, about), R.id.webViewCreateAcct);
		assertTrue(page.contains("Version 3.9 (build 39)"));
		assertTrue(page.contains("Built " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + ","));
		assertTrue(page.contains("http://localhost:8642"));
	}

	@Test
	public void accountPageStoresWhatItsPageHandsOver() throws Exception {
		Intent account = tap(settings(null), R.id.webViewSettings, "icoc://account");
		AccountActivity a = open(AccountActivity.class, account);
		WebView web = a.findViewById(R.id.webViewAccount);
		// The account URL must carry appVersion=39 and custom=shp. The page's "icocInterface"
		// object is then called directly, as page script would call it.
		assertEquals("http://localhost:8642/AppAccount/Default.aspx?appVersion=39&custom=shp", shadowOf(web).getLastLoadedUrl());
		AccountActivity.JavaScriptInterface page = (AccountActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("icocInterface");
		page.storeAuth("pat@example.org", "tidewater7");
		page.storeSSO("pat@example.org", "5c0f7e2a-0d3v-4000-8000-000000000001");
		assertEquals("pat@example.org", db.getSettingsEmail());
		assertEquals("tidewater7", db.getSettingsPw());
		assertEquals("5c0f7e2a-0d3v-4000-8000-000000000001", db.getSettingsAppDevGUID());
	}

	@Test
	public void accountPasswordIsStoredEncryptedAndAnEarlierEncodedOneStillReads() {
		// The plain column must stay empty and the encrypted blob must not hold the password text,
		// yet the adapter reads the password back. A Base64 value in the plain column with a null
		// blob must also read correctly, and after that read the plain column must be emptied.
		db.checkLatestDBversion();
		db.loadSettingsPw("tidewater7");
		// Opened through the helper, bypassing the adapter, so the raw columns can be read and
		// written.
		android.database.sqlite.SQLiteDatabase raw = new InCaseOfDbHelper(app).getWritableDatabase();
		android.database.Cursor row = raw.rawQuery("select ACCTPASSWORD, X_ACCTPASSWORD from CGSETTINGS", null);
		row.moveToFirst();
		assertEquals("", row.getString(0));
		assertFalse(new String(row.getBlob(1), StandardCharsets.ISO_8859_1).contains("tidewater7"));
		row.close();
		assertEquals("tidewater7", db.getSettingsPw());

		// as an earlier version of the app left it
		raw.execSQL("update CGSETTINGS set ACCTPASSWORD = ?, X_ACCTPASSWORD = null",
				new Object[] { android.util.Base64.encodeToString("harbor22".getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT) });
		assertEquals("harbor22", db.getSettingsPw());
		row = raw.rawQuery("select ACCTPASSWORD from CGSETTINGS", null);
		row.moveToFirst();
		assertEquals("", row.getString(0));
		row.close();
		assertEquals("harbor22", db.getSettingsPw());
		raw.close();
	}

	@Test
	public void signInFinishingOnTheAccountPageHandsItOverBeforeTheViewGoes() {
		// A finished load of the account default page must inject the storeSSO hand-over script,
		// start MainActivity and finish the screen. The WebView must survive until the activity is
		// destroyed, so the injected script still has a view to run in.
		org.robolectric.android.controller.ActivityController<AccountActivity> controller =
				Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup();
		AccountActivity a = controller.get();
		WebView web = a.findViewById(R.id.webViewAccount);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:8642/AppAccount/Default.aspx");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("icocInterface.storeSSO"));
		assertFalse(shadowOf(web).wasDestroyCalled());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		controller.destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	/** Loads a page as the account WebView would, following redirects with its cookies, and tells the app's client where it ended. */
	private static String browse(WebView web, String url, String form) throws Exception {
		// Sends a GET, or a POST when a form body is given. HttpURLConnection follows
		// same-protocol redirects by default, getURL then returns the final address, and cookies
		// go through the default CookieHandler that the caller installs.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			page.setDoOutput(true);
			page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
		return html;
	}

	@Test
	@Config(shadows = PlanReadingTest.RecordingWebView.class)
	public void signInStoresTheAccountAndMyAccountFillsItIn() throws Exception {
		String loaded = "";
		try {
			// Runs a wrong and then a correct password, each with a fresh cookie jar and screen.
			// The store calls the page's injected scripts would make are made by hand, and
			// storeSSO only when the app injected it. After the failed login the stored password
			// is expected to be empty.
			for (String password : new String[] { "wrong", "tidewater7" }) {
				CookieHandler.setDefault(new CookieManager());
				AccountActivity a = open(AccountActivity.class, new Intent(app, AccountActivity.class));
				WebView web = a.findViewById(R.id.webViewAccount);
				AccountActivity.JavaScriptInterface page = (AccountActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("icocInterface");
				PlanReadingTest.RecordingWebView.loaded.clear();
				browse(web, shadowOf(web).getLastLoadedUrl(), null);
				assertTrue(String.join("\n", PlanReadingTest.RecordingWebView.loaded).contains("icocInterface.storeAuth"));
				page.storeAuth("pat@example.org", password);
				String html = browse(web, "http://localhost:8642/AppAccount/login.aspx",
						"ctl00_ContentPlaceHolder1_txtEmail=pat%40example.org&ctl00_ContentPlaceHolder1_txtPassword=" + password);
				Matcher devGuid = Pattern.compile("id='AppDevGUID' value='([^']*)'").matcher(html);
				if (devGuid.find() && String.join("\n", PlanReadingTest.RecordingWebView.loaded).contains("icocInterface.storeSSO")) {
					page.storeSSO("pat@example.org", devGuid.group(1));
				}
				assertEquals(password.equals("wrong") ? "" : password, db.getSettingsPw());
			}
			assertEquals("pat@example.org", db.getSettingsEmail());
			assertEquals("5c0f7e2a-0d3v-4000-8000-000000000001", db.getSettingsAppDevGUID());

			CookieHandler.setDefault(new CookieManager());
			AccountActivity mine = open(AccountActivity.class, tap(settings(null), R.id.webViewSettings, "icoc://account"));
			WebView web = mine.findViewById(R.id.webViewAccount);
			PlanReadingTest.RecordingWebView.loaded.clear();
			browse(web, shadowOf(web).getLastLoadedUrl(), null);
			loaded = String.join("\n", PlanReadingTest.RecordingWebView.loaded);
		} finally {
			// Restores the null default CookieHandler so later connections in the JVM do not share
			// this test's cookies.
			CookieHandler.setDefault(null);
		}
		// Opened from settings, my-account must inject script that fills its two fields with the
		// stored email and password.
		assertTrue(loaded.contains("v1.value = \"pat@example.org\""));
		assertTrue(loaded.contains("v2.value = \"tidewater7\""));
	}

	@Test
	public void feedbackAndMoreInformationWriteToTheFeedbackAddress() {
		// The feedback and more-information links must both open a chooser around an ACTION_SEND
		// addressed to the same single feedback address.
		for (String link : new String[] { "icoc://feedback", "icoc://moreInfo" }) {
			Intent chooser = tap(settings(null), R.id.webViewSettings, link);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(new String[] { "support@safeharbor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		}
	}

	@Test
	public void reportWithAPhotoReachesTheBackendAndItsLog() throws Exception {
		// Adds a file input after the ICORF_Where field in the report spec, then reinstalls the
		// plan.
		TestBackend.editPlan("river-flood.xml", "name=\"ICORF_Where\" /&gt;", "name=\"ICORF_Where\" /&gt;&lt;input type=\"file\" name=\"ICORF_Photo\" /&gt;");
		TestBackend.install("river-flood.xml");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String device = String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
		IncidentReportActivity report = open(IncidentReportActivity.class, new Intent(app, IncidentReportActivity.class)
				.putExtra("eventID", "9105").putExtra("pubGUID", RIVER).putExtra("eventName", "Report Flooding"));
		String page = page(report, R.id.webViewIncident);
		assertTrue(page.contains("type=\"file\" name=\"ICORF_Photo\""));

		// the browser posts the form as its enctype says
		Matcher form = Pattern.compile("<form [^>]*?(enctype=\"([^\"]*)\" )?action=\"([^\"]*)\"").matcher(page);
		assertTrue(form.find());
		String[][] fields = { { "ICORF_VendorUUID", device }, { "ICORF_EventName", "Report Flooding" }, { "ICORF_Where", "Main St" } };
		byte[] photo = new byte[2048];
		HttpURLConnection post = (HttpURLConnection) new URL(form.group(3)).openConnection();
		post.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("multipart/form-data".equals(form.group(2))) {
			post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
			for (String[] f : fields) {
				body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"ICORF_Photo\"; filename=\"flood.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(photo);
			body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		} else {
			for (String[] f : fields) {
				body.write((f[0] + "=" + URLEncoder.encode(f[1], "UTF-8") + "&").getBytes(StandardCharsets.UTF_8));
			}
			body.write("ICORF_Photo=flood.jpg".getBytes(StandardCharsets.UTF_8));
		}
		post.getOutputStream().write(body.toByteArray());
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("your report on Report Flooding was received"));

		WebViewActivity log = open(WebViewActivity.class, tap(settings(null), R.id.webViewSettings, "icoc://incident"));
		WebView web = log.findViewById(R.id.webView1);
		// The log page arrives through loadDataWithBaseURL only after a backend request, so the
		// test polls until it does.
		TestBackend.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Report Flooding (), photo flood.jpg, 2048 bytes"));
	}

	@Test
	public void logsPostToTheBackendAndShowItsReply() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Posts a report straight to the backend. The incident-log link must then post VendorUUID
		// with the device id, and the message-log link must post the installed plan's GUID.
		TestBackend.post("/AppBackend/IncidentReport/", "ICORF_VendorUUID=" + device + "&ICORF_EventName=Report+Flooding&ICORF_PlanName=River");
		Intent incident = tap(settings(null), R.id.webViewSettings, "icoc://incident");
		assertEquals("VendorUUID=" + device, incident.getStringExtra("postData"));
		WebViewActivity log = open(WebViewActivity.class, incident);
		WebView web = log.findViewById(R.id.webView1);
		TestBackend.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Report Flooding (River)"));

		Intent messages = tap(settings(null), R.id.webViewSettings, "icoc://msg");
		assertEquals("http://localhost:8642/AppBackend/PushMessageLog/", messages.getStringExtra("urlLoad"));
		assertEquals("PubGUID=" + RIVER, messages.getStringExtra("postData"));
	}

	@Test
	public void otherLinksOpenTheirScreens() {
		// The FAQ comes from a bundled asset, while privacy and terms are passed on as urlLoad to
		// WebViewActivity.
		Intent faq = tap(settings(null), R.id.webViewSettings, "icoc://faq");
		FAQActivity f = open(FAQActivity.class, faq);
		assertEquals("file:///android_asset/faqPage.htm", shadowOf((WebView) f.findViewById(R.id.webViewFAQ)).getLastLoadedUrl());
		assertEquals("https://safeharbor.example/privacy", tap(settings(null), R.id.webViewSettings, "icoc://privacy").getStringExtra("urlLoad"));
		assertEquals("https://safeharbor.example/terms", tap(settings(null), R.id.webViewSettings, "icoc://terms").getStringExtra("urlLoad"));
	}

	@Test
	public void loginButtonsOpenTheirScreens() {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		// The buttons map in order to the expected screens. Privacy and terms both open
		// WebViewActivity, so a second pass tells them apart by their urlLoad.
		int[] buttons = { R.id.btnLogin, R.id.btnCreate, R.id.btnContinue, R.id.btnPrivacy, R.id.btnTerms };
		String[] screens = { AccountActivity.class.getName(), CreateAccountActivity.class.getName(), MainActivity.class.getName(),
				WebViewActivity.class.getName(), WebViewActivity.class.getName() };
		for (int i = 0; i < buttons.length; i++) {
			login.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		}
		login.findViewById(R.id.btnPrivacy).performClick();
		assertEquals("http://localhost:8642/privacy.html", shadowOf(login).getNextStartedActivity().getStringExtra("urlLoad"));
		login.findViewById(R.id.btnTerms).performClick();
		assertEquals("http://localhost:8642/terms.html", shadowOf(login).getNextStartedActivity().getStringExtra("urlLoad"));
	}

	@Test
	@Config(shadows = PlanReadingTest.RecordingWebView.class)
	public void createAccountStoresWhatThePageFieldsHold() {
		// Cleared because the map is static. Loading login.aspx must not be overridden, so the
		// page goes on loading. Each recorded script is answered with a JSON-quoted string as
		// evaluateJavascript would, the email for scripts that mention txtEmail and the password
		// for the rest, and the values must be stored unquoted.
		PlanReadingTest.RecordingWebView.evaluated.clear();
		CreateAccountActivity c = open(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class));
		WebView web = c.findViewById(R.id.webViewCreateAcct);
		assertEquals("http://localhost:8642/appaccount/newacct.aspx?custom=shp", shadowOf(web).getLastLoadedUrl());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8642/AppAccount/login.aspx"));
		for (Map.Entry<String, android.webkit.ValueCallback<String>> script : PlanReadingTest.RecordingWebView.evaluated.entrySet()) {
			script.getValue().onReceiveValue(script.getKey().contains("txtEmail") ? "\"new@example.org\"" : "\"s3cret\"");
		}
		assertEquals("new@example.org", db.getSettingsEmail());
		assertEquals("s3cret", db.getSettingsPw());
	}

	/**
	 * The drawable resource that the button's background was created from, used to tell the on
	 * image from the off image.
	 */
	private static int shownImage(ImageButton button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/** A device with a torch: a back camera with a torch flash mode. */
	private static void torch() {
		// Registers camera 0 as facing back, opens it to declare torch and off as supported flash
		// modes, then releases it so screens can open it.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		camera.release();
	}

	/** The pixels of a view, as drawn, that are close to a colour. */
	private static int pixelsLike(View view, int color) {
		// Counts pixels with alpha above 200 whose summed RGB distance to the colour is below 60.
		// For example, against white, (245,245,245) scores 30 and counts, while (230,230,230)
		// scores 75 and does not.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		int count = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				int p = drawn.getPixel(x, y);
				if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void alertFilesAndLightButtonsShowTheirWords() {
		torch();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(pixelsLike(main.findViewById(R.id.btnPanic), Color.BLACK) > 20);
		assertTrue(pixelsLike(main.findViewById(R.id.btnAttachments), Color.WHITE) > 20);
		ImageButton light = main.findViewById(R.id.btnFlashlight);
		assertTrue(pixelsLike(light, Color.WHITE) > 20);
		light.performClick();
		// Once the light is on, the button is expected to show no white pixels and more than 20
		// black ones.
		assertEquals(0, pixelsLike(light, Color.WHITE));
		assertTrue(pixelsLike(light, Color.BLACK) > 20);
	}

	@Test
	public void sirenSwitchedOnAgainAfterItsToneIsMadeKeepsSounding() throws Exception {
		// Switches the siren on, waits, then switches it on again. The flag must stay set, and the
		// siren must run again for a while without failing.
		ICOflashlight.setSirenAlarm(true);
		Thread.sleep(500);
		TestBackend.idleFor(100);
		ICOflashlight.setSirenAlarm(true);
		assertTrue(ICOflashlight.sirenAlarmOn);
		Thread.sleep(500);
		TestBackend.idleFor(100);
	}

	@Test
	public void flashlightAndSirenOnEveryScreen() {
		torch();

		// Every screen that carries the light and siren buttons, each with the extras it needs to
		// open.
		Intent[] screens = { new Intent(app, MainActivity.class), new Intent(app, SettingsActivity.class),
				new Intent(app, AccountActivity.class), new Intent(app, CreateAccountActivity.class), new Intent(app, InfoActivity.class),
				new Intent(app, FAQActivity.class), new Intent(app, PlanOwnershipActivity.class), new Intent(app, AddPubActivity.class),
				new Intent(app, DocTocActivity.class).putExtra("PubGUID", RIVER),
				new Intent(app, EventDetailActivity.class).putExtra("EventID", "9101").putExtra("PubGUID", RIVER),
				new Intent(app, IncidentReportActivity.class).putExtra("eventID", "9105").putExtra("pubGUID", RIVER)
						.putExtra("eventName", "Report Flooding") };
		// Cleared so MainActivity comes up on its plan list.
		MainActivity.noPlansYet = false;
		for (Intent screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) shadowOf(screen).getIntentClass();
			org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, screen).setup();
			Activity a = controller.get();
			ImageButton light = a.findViewById(R.id.btnFlashlight);
			ImageButton siren = a.findViewById(R.id.btnMegaphone);
			assertEquals(type.getSimpleName(), View.VISIBLE, light.getVisibility());

			// Turning the light on must put camera 0 in torch mode and show the on image, and the
			// siren button behaves the same way.
			light.performClick();
			assertTrue(ICOflashlight.isLightOn);
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
			assertEquals(R.drawable.flashlight_on, shownImage(light));
			siren.performClick();
			assertTrue(ICOflashlight.sirenAlarmOn);
			assertEquals(R.drawable.megaphone_on, shownImage(siren));

			// Pausing must turn the torch off on the camera while the light flag stays set,
			// because the next click after resume clears it and both buttons show their off
			// images.
			controller.pause();
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());
			controller.resume();
			light.performClick();
			assertFalse(ICOflashlight.isLightOn);
			assertEquals(R.drawable.flashlight_off, shownImage(light));
			siren.performClick();
			assertFalse(ICOflashlight.sirenAlarmOn);
			assertEquals(R.drawable.megaphone_off, shownImage(siren));
			controller.pause();
		}

		// With no camera registered, the flashlight button must be GONE.
		ShadowCamera.clearCameraInfo();
		ICOflashlight.releaseCameraLight();
		SettingsActivity noTorch = settings(null);
		assertEquals(View.GONE, noTorch.findViewById(R.id.btnFlashlight).getVisibility());
	}
}
