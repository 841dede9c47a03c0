/*
 * Robolectric tests of MainActivity and its helpers against a local backend run by TestBackend:
 * plans are picked through AddPubActivity's WebView, passwords typed into PasswordActivity, and
 * results checked in the plan list, toasts, dialogs and the InCaseOfDbAdapter database. setUp
 * marks the how-to-use screen as shown, clears two static fields, starts the backend and opens the
 * database; tearDown closes both. Results arrive after the activity has started, so tests poll
 * with TestBackend.waitFor and call settle or idleFor before later steps.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenor.pinlock.AppLockManager;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.obsator.incaseofcrisis.R;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The plan list: adding plans, the check-in and what it brings, the database debug screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * GUIDs of plans the backend serves, used to look up stored versions; BANNER is a banner GUID,
	 * kept in capitals.
	 */
	static final String RIVER = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1001";
	static final String CAMPUS = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1002";
	static final String STAFF = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1003";
	static final String BOARD = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1004";
	static final String LIBRARY = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1005";
	static final String BANNER = "B7C1D2E3-0000-4000-8000-00000000B001";

	private Application app;
	private InCaseOfDbAdapter db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("howToUseShown", true).commit();
		// Static fields keep their values from test to test within one run, so they are reset
		// before each test.
		MainActivity.noPlansYet = false;
		SplashActivity._activity = null;
		TestBackend.start();
		db = new InCaseOfDbAdapter(app).open();
		db.checkLatestDBversion();
	}

	@After
	public void tearDown() throws Exception {
		db.close();
		TestBackend.stop();
	}

	/**
	 * Reads titles from the adapter rather than from row views, so rows not yet drawn are counted
	 * too; the cast expects getItem to return the title String.
	 */
	static List<String> listedTitles(Activity main) {
		ListAdapter adapter = ((ListView) main.findViewById(R.id.planList)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add((String) adapter.getItem(i));
		}
		return titles;
	}

	/**
	 * Tests compare against the text "null" for a plan that is no longer stored and "0" after the
	 * debug reset.
	 */
	private String version(String guid) {
		return db.fetchPubVersionByGUID(guid);
	}

	private static void signIn(InCaseOfDbAdapter db) {
		// These credentials match an account in the backend's site.xml, which the
		// accented-password test shows by editing both sides.
		db.loadSettingsEmail("pat@example.org");
		db.loadSettingsPw("tidewater7");
	}

	/** Picks a plan on the add page that the backend serves to AddPubActivity's WebView. */
	private static Intent pickPlan(MainActivity main, String title) throws Exception {
		main.findViewById(R.id.btnAddPlan).performClick();
		// The add button starts AddPubActivity for a result; that intent is replayed into an
		// AddPubActivity built by Robolectric.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		AddPubActivity add = Robolectric.buildActivity(AddPubActivity.class, started.intent).setup().get();
		// Fetches the page the WebView would show, to find the icoc: link whose text is the title.
		String page = TestBackend.post("/AppBackend/ExportOrgTreePub/", "OrgID=1");
		// The title goes into the pattern as is, so it must contain no regex metacharacters.
		Matcher link = Pattern.compile("href=\"(icoc:[^\"]*)\">" + title + "<").matcher(page);
		assertTrue(link.find());
		WebView web = add.findViewById(R.id.webViewAddPub);
		// Hands the link to the WebViewClient as a tap would; true means the client handled the
		// icoc: URL itself, and doing so finishes AddPubActivity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		assertTrue(add.isFinishing());
		// Robolectric does not pass results between the two activities, so AddPubActivity's result
		// intent is delivered to MainActivity here.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		return started.intent;
	}

	private static void enterPassword(MainActivity main, String password) throws Exception {
		// The password screen opens only after the backend replies, so its request is polled for.
		TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PasswordActivity.class.getName(), started.intent.getComponent().getClassName());
		PasswordActivity pw = Robolectric.buildActivity(PasswordActivity.class, started.intent).setup().get();
		((EditText) pw.findViewById(R.id.editTextPassword)).setText(password);
		pw.findViewById(R.id.btnUsePassword).performClick();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pw).getResultIntent());
	}

	@Test
	public void addsAFreePlanAndAPasswordPlan() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		pickPlan(main, "Campus Lockdown Plan");
		// The wrong password comes first, so MainActivity must ask again before the right one is
		// accepted.
		enterPassword(main, "wrong");
		enterPassword(main, "harbor22");
		pickPlan(main, "River Flood Plan");
		TestBackend.waitFor(() -> listedTitles(main).containsAll(List.of("Campus Lockdown Plan", "River Flood Plan")));
		TestBackend.settle();
		assertEquals(2, listedTitles(main).size());

		ListView list = main.findViewById(R.id.planList);
		for (int i = 0; i < 2; i++) {
			// getView builds each row so that its image can be checked to hold a decoded bitmap.
			ImageView image = list.getAdapter().getView(i, null, list).findViewById(R.id.planImage);
			assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		}

		Cursor pub = db.fetchPubByPubGUID(CAMPUS);
		// dbGetString gives back the plain password while the PASSWORD column holds an empty
		// string and X_PASSWORD holds bytes without the password; ISO_8859_1 turns each byte into
		// one char, so contains searches the raw bytes.
		assertEquals("harbor22", db.dbGetString(pub, "PASSWORD"));
		assertEquals("", pub.getString(pub.getColumnIndex("PASSWORD")));
		assertFalse(new String(pub.getBlob(pub.getColumnIndex("X_PASSWORD")), StandardCharsets.ISO_8859_1).contains("harbor22"));
		pub.close();
	}

	@Test
	public void wrongPasswordIsReportedAndAskedAgain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pickPlan(main, "Campus Lockdown Plan");
		enterPassword(main, "wrong");
		// A second PasswordActivity request appears after the incorrect-password toast.
		TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals("Campus Lockdown Plan: Password was incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals(PasswordActivity.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("null", version(CAMPUS));
	}

	@Test
	public void checkInUpdatesRemovesAndBringsUserListPlansAndBanner() throws Exception {
		// Both plans start at version 4; the backend then raises River to 5 and deletes Campus's
		// file, so start-up check-in must update one, remove the other and bring STAFF for the
		// signed-in account.
		TestBackend.install("river-flood.xml");
		TestBackend.install("campus-lockdown.xml");
		signIn(db);
		TestBackend.editPlan("river-flood.xml", "<Version>4</Version>", "<Version>5</Version>");
		Files.delete(TestBackend.dir.resolve("plans/campus-lockdown.xml"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.waitFor(() -> version(RIVER).equals("5") && version(STAFF).equals("1"));
		assertEquals("null", version(CAMPUS));
		TestBackend.waitFor(() -> listedTitles(main).containsAll(List.of("River Flood Plan", "Staff Shelter Plan")));
		assertFalse(listedTitles(main).contains("Campus Lockdown Plan"));
		TestBackend.waitFor(() -> {
			Cursor banner = db.getBannerFromPubBanner(BANNER);
			boolean stored = banner.getCount() == 1;
			banner.close();
			return stored;
		});
	}

	@Test
	public void secondCheckInOffersThePollAndAsksForAPinForTheLockedPlan() throws Exception {
		TestBackend.install("river-flood.xml");
		TestBackend.install("staff-shelter.xml");
		signIn(db);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// After check-in both the poll dialog and a PIN request of type 0 appear.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Shelter readiness check", shadowOf(poll).getTitle().toString());
		ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PasscodeManagePasswordActivity.class.getName(), pin.intent.getComponent().getClassName());
		assertEquals(0, pin.intent.getIntExtra("type", -1));

		poll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the positive button's work 50 ms to start WebViewActivity before it is read.
		TestBackend.idleFor(50);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("urlLoad").endsWith("/AppBackend/PollView/?PV_GUID=9e4d2b10-0000-4000-8000-00000000a001"));

		// A PIN stored before the PIN screen returns RESULT_OK is followed by the Board Continuity
		// Plan appearing in the list.
		AppLockManager.getInstance().getCurrentAppLock().setPassword("2468");
		shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent());
		TestBackend.waitFor(() -> listedTitles(main).contains("Board Continuity Plan"));
	}

	@Test
	public void planWhoseGuidHasCapitalsGetsItsUpdates() throws Exception {
		// The plan file's GUID is rewritten in capitals before install, so stored and served GUIDs
		// are both capitals; the bumps 4 to 5 and then 5 to 6 must each be applied.
		String guid = RIVER.toUpperCase();
		TestBackend.editPlan("river-flood.xml", RIVER, guid);
		TestBackend.install("river-flood.xml");
		TestBackend.editPlan("river-flood.xml", "<Version>4</Version>", "<Version>5</Version>");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.waitFor(() -> version(guid).equals("5"));
		TestBackend.settle();
		TestBackend.editPlan("river-flood.xml", "<Version>5</Version>", "<Version>6</Version>");
		// The second bump is picked up by calling checkVersions directly rather than restarting
		// the activity.
		new OutdatedPubChecker(main).checkVersions();
		TestBackend.waitFor(() -> version(guid).equals("6"));
	}

	@Test
	public void libraryPlanGetsItsUpdates() throws Exception {
		TestBackend.install("campus-lockdown.xml");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for event 9501 to be stored before the backend is edited.
		TestBackend.waitFor(() -> {
			Cursor event = db.fetchPubEventInfo(9501);
			boolean arrived = event.getCount() == 1;
			event.close();
			return arrived;
		});
		TestBackend.settle();

		// Raising shared-contacts.xml from 1 to 2 must bring LIBRARY to version 2 with
		// UPDATEAVAILABLE back at N and no password toast.
		TestBackend.editPlan("shared-contacts.xml", "<Version>1</Version>", "<Version>2</Version>");
		new ICCcheckin(main).checkInWithServer();
		TestBackend.waitFor(() -> version(LIBRARY).equals("2"));
		TestBackend.settle();
		Cursor lib = db.fetchPubByPubGUID(LIBRARY);
		assertEquals("N", db.dbGetString(lib, "UPDATEAVAILABLE"));
		lib.close();
		assertFalse(ShadowToast.getTextOfLatestToast().contains("Password was incorrect"));
	}

	@Test
	public void signingInBringsTheUserListPlanThenAsksForAPinAndOffersThePoll() throws Exception {
		signIn(db);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.waitFor(() -> version(STAFF).equals("1") && shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PasscodeManagePasswordActivity.class.getName(), pin.intent.getComponent().getClassName());
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Shelter readiness check", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		AppLockManager.getInstance().getCurrentAppLock().setPassword("2468");
		shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent());
		TestBackend.waitFor(() -> version(BOARD).equals("1"));
	}

	@Test
	public void appBannerWithdrawnOnTheBackendLeavesTheList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView banner = main.findViewById(R.id.appBanner);
		TestBackend.waitFor(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("Check your plans before storm season.", banner.getText().toString());
		TestBackend.settle();

		Path site = TestBackend.dir.resolve("site.xml");
		// Removes every site.xml line that mentions AppBanner, after which a new check-in must
		// hide the banner view.
		Files.write(site, Files.readAllLines(site).stream().filter(l -> !l.contains("AppBanner")).collect(Collectors.toList()));
		new ICCcheckin(main).checkInWithServer();
		TestBackend.waitFor(() -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void startEncryptsPlansStoredBeforeEncryption() throws Exception {
		// With the backend stopped only local start-up work touches the database.
		TestBackend.stop();
		// Rows are written through InCaseOfDbHelper into the plain text columns, bypassing the
		// adapter.
		SQLiteDatabase raw = new InCaseOfDbHelper(app).getWritableDatabase();
		ContentValues pub = new ContentValues();
		pub.put("PUBID", 700);
		pub.put("PUBGUID", "old-plan-1");
		pub.put("PUBTITLE", "Old Plan");
		pub.put("PASSWORD", "oldpass");
		pub.put("ORGNAME", "Old Org");
		pub.put("SEQUENCE", 1);
		raw.insert("CGPUBLICATION", null, pub);
		ContentValues event = new ContentValues();
		event.put("EVENTID", 7001);
		event.put("RELEVENTTOPUB", 700);
		event.put("EVENTNAME", "Old Event");
		event.put("EVENTDESCRIPTION", "Kept since before encryption");
		raw.insert("CGEVENT", null, event);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting MainActivity converts these rows: plain columns become empty strings,
		// X_PUBTITLE holds bytes without the title, and the adapter still reads back the original
		// values.
		assertEquals(List.of("Old Plan"), listedTitles(main));
		Cursor c = raw.rawQuery("select PUBTITLE, PASSWORD, X_PUBTITLE from CGPUBLICATION", null);
		c.moveToFirst();
		assertEquals("", c.getString(0));
		assertEquals("", c.getString(1));
		assertFalse(new String(c.getBlob(2), StandardCharsets.ISO_8859_1).contains("Old Plan"));
		c.close();
		Cursor stored = db.fetchPubByPubGUID("old-plan-1");
		assertEquals("oldpass", db.dbGetString(stored, "PASSWORD"));
		stored.close();
		Cursor info = db.fetchPubEventInfo(7001);
		info.moveToFirst();
		assertEquals("Kept since before encryption", db.dbGetString(info, "EVENTDESCRIPTION"));
		info.close();
		Cursor flag = db.isDataEncrypted();
		assertEquals("Y", db.dbGetString(flag, InCaseOfDbAdapter.ISENCRYPTEDYN));
		flag.close();
		raw.close();
	}

	@Test
	public void backendDownKeepsStoredPlansAndBanners() throws Exception {
		TestBackend.install("river-flood.xml");
		// A stored banner linked to RIVER that must survive a start with no backend.
		db.loadPubBanners(RIVER, BANNER, "2030-12-31", "N");
		TestBackend.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Leaves 1500 ms for the failed requests to finish before checking that nothing was
		// removed.
		TestBackend.idleFor(1500);
		assertEquals(List.of("River Flood Plan"), listedTitles(main));
		assertEquals("4", version(RIVER));
		Cursor banners = db.fetchAllPubBanner();
		assertEquals(1, banners.getCount());
		banners.close();
	}

	@Test
	public void waitingBannersArriveAfterAFailedDownloadEachWithItsOwnData() throws Exception {
		TestBackend.install("river-flood.xml");
		TestBackend.install("campus-lockdown.xml");
		TestBackend.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.settle();
		// The first retry runs while the backend is still down, so BANNER stays waiting.
		db.loadPubBanners(RIVER, BANNER, "2030-12-31", "N");
		db.loadBannerWaiting(BANNER);
		new BannerDownloader(main).getWaitingBanners();
		TestBackend.settle();

		TestBackend.start();
		Path site = TestBackend.dir.resolve("site.xml");
		// Adds banner B2 with HTML content and no image to site.xml.
		Files.write(site, new String(Files.readAllBytes(site), StandardCharsets.UTF_8).replace("</Site>",
				"<CGBanner BannerGUID=\"B2\"><action>none</action><HTMLcontent>Shelter open</HTMLcontent></CGBanner></Site>")
				.getBytes(StandardCharsets.UTF_8));
		db.loadPubBanners(CAMPUS, "B2", "2030-12-31", "N");
		db.loadBannerWaiting("B2");
		new BannerDownloader(main).getWaitingBanners();
		TestBackend.settle();
		// After the retry with the backend up, BANNER has image data while B2 has its HTML and an
		// empty IMAGEDATA, so each banner keeps its own fields.
		Cursor first = db.getBannerFromPubBanner(BANNER);
		assertEquals(1, first.getCount());
		assertFalse(db.dbGetString(first, "IMAGEDATA").isEmpty());
		first.close();
		Cursor second = db.getBannerFromPubBanner("B2");
		assertEquals(1, second.getCount());
		assertEquals("Shelter open", db.dbGetString(second, "HTMLCONTENT"));
		assertEquals("", db.dbGetString(second, "IMAGEDATA"));
		second.close();
	}

	@Test
	public void accountWithAnAccentedPasswordIsSignedInAtCheckIn() throws Exception {
		Path site = TestBackend.dir.resolve("site.xml");
		// Both site.xml and the local settings get the accented password, written as UTF-8, so
		// sign-in succeeds only if both ends encode it alike.
		Files.write(site, new String(Files.readAllBytes(site), StandardCharsets.UTF_8).replace("tidewater7", "tidew\u00e4ter7")
				.getBytes(StandardCharsets.UTF_8));
		db.loadSettingsEmail("pat@example.org");
		db.loadSettingsPw("tidew\u00e4ter7");
		Robolectric.buildActivity(MainActivity.class).setup();
		TestBackend.waitFor(() -> version(STAFF).equals("1"));
	}

	private String updateAvailable(String guid) {
		Cursor pub = db.fetchPubByPubGUID(guid);
		String flag = db.dbGetString(pub, "UPDATEAVAILABLE");
		pub.close();
		return flag;
	}

	@Test
	public void checkInRepliesWithoutALibraryFlagStillMarkTheirUpdates() throws Exception {
		TestBackend.install("river-flood.xml");
		TestBackend.install("campus-lockdown.xml");
		TestBackend.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// TestBackend was stopped, freeing DEFAULT_PORT for the server built below.
		TestBackend.settle();
		// a backend that leaves the flag out of its version entries
		HttpServer older = HttpServer.create(new InetSocketAddress(BackendServer.DEFAULT_PORT), 0);
		older.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// CheckIn35 gets an XML reply raising RIVER to 5, CheckIn a JSON reply raising CAMPUS
			// to 9, and any other path a 404.
			byte[] reply = (path.endsWith("/CheckIn35/") ? "<CheckIn><CGPubVer PubGUID=\"" + RIVER + "\" Version=\"5\" /></CheckIn>"
					: path.endsWith("/CheckIn/") ? "{\"UpdatePub\":[{\"PubGUID\":\"" + CAMPUS + "\",\"Version\":\"9\"}]}" : "")
					.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, as for the 404.
			ex.sendResponseHeaders(reply.length > 0 ? 200 : 404, reply.length > 0 ? reply.length : -1);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		older.start();
		try {
			new OutdatedPubChecker(main).checkVersions();
			new ICCcheckin(main).checkInWithServer();
			// Each path must mark its plan with UPDATEAVAILABLE Y.
			TestBackend.waitFor(() -> "Y".equals(updateAvailable(RIVER)) && "Y".equals(updateAvailable(CAMPUS)));
		} finally {
			// Stopped in finally so the port is released even when the wait fails.
			older.stop(0);
		}
	}

	@Test
	public void schemaUpgradeRebuildsTheDatabaseForPlans() throws Exception {
		InCaseOfDbHelper helper = new InCaseOfDbHelper(app);
		SQLiteDatabase raw = helper.getWritableDatabase();
		// Runs onUpgrade from 1 to 2 on the open database, then checkLatestDBversion; installing a
		// plan afterwards must still store version 4.
		helper.onUpgrade(raw, 1, 2);
		raw.close();
		db.checkLatestDBversion();
		TestBackend.install("river-flood.xml");
		assertEquals("4", version(RIVER));
	}

	@Test
	public void outdatedPubCheckerUpdatesAndRemovesThroughXml() throws Exception {
		TestBackend.install("river-flood.xml");
		TestBackend.install("campus-lockdown.xml");
		// Starting with the backend down keeps start-up check-in from seeing the changes made
		// below, so checkVersions alone must apply them.
		TestBackend.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.idleFor(500);
		TestBackend.start();
		TestBackend.editPlan("river-flood.xml", "<Version>4</Version>", "<Version>5</Version>");
		Files.delete(TestBackend.dir.resolve("plans/campus-lockdown.xml"));

		new OutdatedPubChecker(main).checkVersions();
		TestBackend.waitFor(() -> version(RIVER).equals("5") && version(CAMPUS).equals("null"));
		TestBackend.waitFor(() -> !listedTitles(main).contains("Campus Lockdown Plan"));
		assertTrue(listedTitles(main).contains("River Flood Plan"));
	}

	@Test
	public void databaseDebugShowsSchemaAndRowsAndZeroesVersions() throws Exception {
		TestBackend.install("river-flood.xml");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A long click on the app name opens DatabaseDebugActivity.
		assertTrue(main.findViewById(R.id.appName).performLongClick());
		Intent debug = shadowOf(main).getNextStartedActivity();
		assertEquals(DatabaseDebugActivity.class.getName(), debug.getComponent().getClassName());

		DatabaseDebugActivity a = Robolectric.buildActivity(DatabaseDebugActivity.class, debug).setup().get();
		// Reads the HTML the WebView was given through loadDataWithBaseURL.
		String page = shadowOf((WebView) a.findViewById(R.id.webViewDBdebug)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Database Schema"));
		assertTrue(page.contains("CGPUBLICATION"));
		assertTrue(page.contains(RIVER));
		// The button sets RIVER's stored version to 0 and finishes the activity.
		a.findViewById(R.id.btnSetVerToZero).performClick();
		assertEquals("0", version(RIVER));
		assertTrue(a.isFinishing());
	}
}
