/*
 * Drives the app's plan screens against the river plan, which TestBackend installs before each
 * test, and checks what each screen renders and which activity each tapped link or button starts.
 * The helpers do three jobs: they open activities through the full Robolectric lifecycle, they
 * read the HTML last handed to a WebView through loadDataWithBaseURL, and they pass a URL to the
 * WebView's client the way a user tap would. RecordingWebView is a shadow that keeps loaded URLs
 * and evaluated scripts in static collections shared by every test that installs it, so those
 * tests clear the collections before the step they inspect. runInPage runs a report page's script
 * in Rhino against a one-field DOM. This lets a typed value make the full round trip through the
 * page's script and the app's link handling.
 */
package com.obsator.incaseof;

import static com.obsator.incaseof.MainActivityTest.CAMPUS;
import static com.obsator.incaseof.MainActivityTest.RIVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Reading a plan from the backend: contents, events, contacts, diagrams, attachments, alerts, reports, live forms. */
@RunWith(RobolectricTestRunner.class)
public class PlanReadingTest {

	/** Keeps every URL a WebView loads and every script it evaluates, as calls arrive one after another. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it outlives any one activity and is shared by every test that installs this
		 * shadow. Tests clear it before acting, and the list keeps call order so its joined
		 * contents read as a log of what was loaded.
		 */
		static final List<String> loaded = new ArrayList<>();
		/**
		 * Keyed by script text, so an identical script evaluated twice replaces the earlier
		 * callback. LinkedHashMap keeps first-insertion order for tests that walk the entries and
		 * answer each callback.
		 */
		static final Map<String, ValueCallback<String>> evaluated = new LinkedHashMap<>();

		/**
		 * Records the URL and then delegates, so the base shadow still tracks getLastLoadedUrl for
		 * the assertions that use it.
		 */
		@Implementation
		@Override
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}

		/**
		 * The callback is stored and never invoked here. A test can later answer it with a value
		 * of its own choosing, as the create-account test in SettingsTest does.
		 */
		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			evaluated.put(script, callback);
			super.evaluateJavascript(script, callback);
		}
	}

	private Context app;

	/**
	 * Before each test, marks the how-to-use screen as already shown and clears
	 * MainActivity.noPlansYet, so MainActivity comes up on its plan list. It then starts
	 * TestBackend, installs the river plan and stops the backend again. Tests that need the
	 * backend afterwards start it themselves.
	 */
	@Before
	public void installPlan() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Uses commit rather than apply so the preference is written synchronously, before any
		// activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("howToUseShown", true).commit();
		MainActivity.noPlansYet = false;
		TestBackend.start();
		TestBackend.install("river-flood.xml");
		TestBackend.stop();
	}

	@After
	public void settle() throws Exception {
		TestBackend.settle();
	}

	/**
	 * Overwrites the intent's component with the requested class, so an intent taken from
	 * getNextStartedActivity can be reused whatever it named. setup runs create, start and resume
	 * before the activity is returned.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Throws a NullPointerException if the WebView never received loadDataWithBaseURL, for example
	 * when it only loaded a URL.
	 */
	private static String page(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link in a page as the WebView would, and returns the activity it starts. */
	private static Intent tap(Activity a, int webViewId, String url) {
		WebView web = a.findViewById(webViewId);
		// Every link followed through this helper must be consumed by the app's client (the client
		// returns true). A null result from getNextStartedActivity then means the link was handled
		// but started nothing, and several tests assert exactly that.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(a).getNextStartedActivity();
	}

	private static void idle() {
		// Drains tasks queued on the main looper, such as the confirm dialog that a tel: tap
		// posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private DocTocActivity contents() {
		// The river plan's contents screen, selected by its GUID in the PubGUID extra.
		return open(DocTocActivity.class, new Intent().putExtra("PubGUID", RIVER));
	}

	@Test
	public void mainListOpensThePlanAndShowsAlertAndAttachmentButtons() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the river plan installed, both the alert button and the attachments button are
		// expected to be visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnPanic).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnAttachments).getVisibility());

		ListView list = main.findViewById(R.id.planList);
		shadowOf(list).performItemClick(0);
		Intent plan = shadowOf(main).getNextStartedActivity();
		assertEquals(DocTocActivity.class.getName(), target(plan));
		assertEquals(RIVER, plan.getStringExtra("PubGUID"));
		main.findViewById(R.id.btnPanic).performClick();
		assertEquals(PanicActivity.class.getName(), target(shadowOf(main).getNextStartedActivity()));
		main.findViewById(R.id.btnAttachments).performClick();
		assertEquals(AttachmentActivity.class.getName(), target(shadowOf(main).getNextStartedActivity()));

		// An "icoc-plev:" link with "?2" is expected to be rewritten as the app link with pg and
		// ev parameters. Feeding that intent back to MainActivity must reopen the contents screen
		// with ev passed on as the string "2".
		Intent link = tap(contents(), R.id.webViewDocToc, "icoc-plev:" + RIVER + "?2");
		assertEquals("iba-icoc-shp://openplan?pg=" + RIVER + "&ev=2", link.getDataString());
		MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		Intent opened = shadowOf(linked).getNextStartedActivity();
		assertEquals(DocTocActivity.class.getName(), target(opened));
		assertEquals(RIVER, opened.getStringExtra("PubGUID"));
		assertEquals("2", opened.getStringExtra("ev"));
	}

	@Test
	public void appLinkFromOutsideReachesMainActivityAndOpensThePlansEvent() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iba-icoc-shp://openplan?pg=" + RIVER + "&ev=2"));
		// Resolving through the package manager checks the manifest's intent filter, not only
		// MainActivity's handling of the link. The chain below then goes MainActivity, contents,
		// event, and ev=2 must end at EventID 9102.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Intent plan = shadowOf(Robolectric.buildActivity(MainActivity.class, link).setup().get()).getNextStartedActivity();
		Intent event = shadowOf(open(DocTocActivity.class, plan)).getNextStartedActivity();
		assertEquals("9102", event.getStringExtra("EventID"));
	}

	@Test
	public void appLinkToAPlanNotOnTheDeviceOpensNothing() {
		// An unknown plan GUID must start no activity, whether or not the link names an event.
		for (String query : new String[] { "pg=unknown-plan&ev=2", "pg=unknown-plan" }) {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iba-icoc-shp://openplan?" + query));
			assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, link).setup().get()).getNextStartedActivity());
		}
	}

	@Test
	public void mainHidesAlertAndAttachmentButtonsWithoutThem() throws Exception {
		// With the river publication deleted, no plan supplies alerts or attachments, so both
		// buttons are expected to be GONE.
		InCaseOfDbAdapter db = new InCaseOfDbAdapter(app).open();
		db.deletePublication(RIVER);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.btnPanic).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnAttachments).getVisibility());
	}

	@Test
	public void contentsListEventsThatAreNotAttachmentsAndEachOpensItsScreen() {
		DocTocActivity toc = contents();
		String page = page(toc, R.id.webViewDocToc);
		// The five listed events must appear in the contents page, and the two plan events checked
		// next must not.
		for (String name : new String[] { "Who to Call", "Evacuation Map", "Report Flooding", "Damage Survey", "First Hour" }) {
			assertTrue(name, page.contains(name));
		}
		assertFalse(page.contains("Flood Zone Map"));
		assertFalse(page.contains("Flash Flood Warning"));
		assertEquals(View.VISIBLE, toc.findViewById(R.id.btnAttachments).getVisibility());

		// The same icoc:<EventID> link form opens a different screen depending on the event: a
		// plain detail page, a diagram, an incident report or a live form.
		Intent event = tap(toc, R.id.webViewDocToc, "icoc:9101");
		assertEquals(EventDetailActivity.class.getName(), target(event));
		assertTrue(page(open(EventDetailActivity.class, event), R.id.webViewEvent).contains("as soon as the river passes flood stage"));

		Intent diagram = tap(toc, R.id.webViewDocToc, "icoc:9102");
		assertEquals(DiagaramActivity.class.getName(), target(diagram));
		DiagaramActivity shown = open(DiagaramActivity.class, diagram);
		assertTrue(page(shown, R.id.webViewDiagram).contains("<img src=\"data:image/png;base64,iVBOR"));
		// The diagram is expected inline as a data URI, and the page must load with universal
		// access from file URLs left off.
		assertFalse(((WebView) shown.findViewById(R.id.webViewDiagram)).getSettings().getAllowUniversalAccessFromFileURLs());

		Intent report = tap(toc, R.id.webViewDocToc, "icoc:9105");
		assertEquals(IncidentReportActivity.class.getName(), target(report));
		assertTrue(page(open(IncidentReportActivity.class, report), R.id.webViewIncident).contains("Where is the water?"));

		Intent form = tap(toc, R.id.webViewDocToc, "icoc:9106");
		assertEquals(LiveFormActivity.class.getName(), target(form));
		LiveFormActivity live = open(LiveFormActivity.class, form);
		// The live form URL is built from the backend host, the form GUID, the plan GUID and the
		// EventID, in that order.
		assertEquals("http://localhost:8642/AppBackend/LiveForm/?formGUID=f0a1b2c3-form-0001&pubGUID=" + RIVER + "&EventID=9106",
				shadowOf((WebView) live.findViewById(R.id.webViewLiveForm)).getLastLoadedUrl());
	}

	@Test
	public void menuLinkOpensASecondLevelWithOnlyItsEvents() {
		DocTocActivity toc = contents();
		// A "menu:" link carries a comma-separated list of EventIDs. It opens a nested contents
		// screen at docLevel 2 that lists only those events, with the title passed as altTitle.
		// Pressing back there must finish that screen without starting another.
		Intent menu = tap(toc, R.id.webViewDocToc, "menu:9101,9102");
		assertEquals(DocTocActivity.class.getName(), target(menu));
		assertEquals(2, menu.getIntExtra("docLevel", 0));
		DocTocActivity second = open(DocTocActivity.class, menu);
		String page = page(second, R.id.webViewDocToc);
		assertTrue(page.contains("Who to Call"));
		assertTrue(page.contains("Evacuation Map"));
		assertFalse(page.contains("Report Flooding"));
		assertEquals("First Hour", menu.getStringExtra("altTitle"));
		second.onBackPressed();
		assertTrue(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void contentsShowDollarsAndBackslashesInNamesAndBannersAsWritten() throws Exception {
		TestBackend.start();
		// A "$1" or a backslash in a replacement string would be read as a group reference or an
		// escape by String.replaceAll. Both the event name and the banner text must come through
		// literally.
		TestBackend.editPlan("river-flood.xml", "<EventName>Who to Call</EventName>", "<EventName>Who to Call $1 C:\\ops</EventName>");
		TestBackend.install("river-flood.xml");
		TestBackend.stop();
		InCaseOfDbAdapter db = new InCaseOfDbAdapter(app).open();
		// Links a banner to the river plan and stores its text, so the contents page has a banner
		// to show.
		db.loadPubBanners(RIVER, "BANNER-1", "2030-12-31", "Y");
		db.loadBanners("BANNER-1", "A", "none", "Sandbags $2 each", null, "", 0, 0, "", "");
		db.close();
		String page = page(contents(), R.id.webViewDocToc);
		assertTrue(page.contains("Who to Call $1 C:\\ops"));
		assertTrue(page.contains("Sandbags $2 each"));
	}

	@Test
	public void eventLinkToAPlaceThePlanDoesNotHaveOpensNothing() {
		DocTocActivity toc = contents();
		// EventIDs the plan does not have are still consumed as links, but neither "icoc-ev:" nor
		// "icoc-ir:" may start an activity.
		assertNull(tap(toc, R.id.webViewDocToc, "icoc-ev:99"));
		assertNull(tap(toc, R.id.webViewDocToc, "icoc-ir:99"));
	}

	@Test
	public void pollLinkPostsThePasswordInsteadOfPuttingItInTheAddress() {
		// The password holds a space and an ampersand. It must appear only in postData,
		// form-encoded: the space becomes "+" and "&" becomes "%26", giving "tide+water%267".
		InCaseOfDbAdapter db = new InCaseOfDbAdapter(app).open();
		db.loadSettingsEmail("pat@example.org");
		db.loadSettingsPw("tide water&7");
		db.close();
		Intent poll = tap(contents(), R.id.webViewDocToc, "poll-view");
		assertEquals(WebViewActivity.class.getName(), target(poll));
		assertFalse(poll.getStringExtra("urlLoad").contains("pw="));
		assertEquals("pw=tide+water%267", poll.getStringExtra("postData"));
	}

	@Test
	public void diagramOnASubLevelGoesBackToThatSubLevel() {
		// The diagram is opened from the second level. Back must start a contents screen that
		// shows only that level's events, not the full top-level list.
		DocTocActivity second = open(DocTocActivity.class, tap(contents(), R.id.webViewDocToc, "menu:9101,9102"));
		DiagaramActivity diagram = open(DiagaramActivity.class, tap(second, R.id.webViewDocToc, "icoc:9102"));
		diagram.onBackPressed();
		String page = page(open(DocTocActivity.class, shadowOf(diagram).getNextStartedActivity()), R.id.webViewDocToc);
		assertTrue(page.contains("Who to Call"));
		assertFalse(page.contains("Report Flooding"));
	}

	/**
	 * Looks up the dialog by its "ConfirmDialog" tag, clicks the given button, and drains the
	 * looper so any activity the click starts is recorded.
	 */
	private static void answer(FragmentActivity a, int button) {
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void eventPageListsContactsAndConfirmsACallBeforeDialing() {
		// Event 9101's page is expected to list its contacts, with tel: and mailto: links built
		// from their numbers and addresses.
		EventDetailActivity event = open(EventDetailActivity.class, new Intent().putExtra("EventID", "9101").putExtra("PubGUID", RIVER));
		String page = page(event, R.id.webViewEvent);
		assertTrue(page.contains("Dana Reyes"));
		assertTrue(page.contains("Lee Park"));
		assertTrue(page.contains("href='tel:555-0101'"));
		assertTrue(page.contains("href='mailto:duty@fd4.example'"));

		// The first tel: tap starts nothing and only queues the confirm dialog. Declining leaves
		// no started activity, while accepting starts ACTION_DIAL with the same tel: URI.
		assertNull(tap(event, R.id.webViewEvent, "tel:555-0101"));
		idle();
		answer(event, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(event).getNextStartedActivity());

		tap(event, R.id.webViewEvent, "tel:555-0101");
		idle();
		answer(event, DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(event).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());
	}

	@Test
	public void planLinksInAnEventOpenWithoutAConfirmDialog() throws Exception {
		// A second plan is installed so that the "icoc-plan:" link has a target on the device.
		TestBackend.start();
		TestBackend.install("campus-lockdown.xml");
		TestBackend.stop();
		EventDetailActivity event = open(EventDetailActivity.class, new Intent().putExtra("EventID", "9101").putExtra("PubGUID", RIVER));
		// A link to an event in the same plan and a link to another plan both start their activity
		// at once. No ConfirmDialog fragment may exist afterwards.
		assertEquals("9102", tap(event, R.id.webViewEvent, "icoc-ev:2").getStringExtra("EventID"));
		Intent plan = tap(event, R.id.webViewEvent, "icoc-plan:" + CAMPUS);
		assertEquals(CAMPUS, shadowOf(open(MainActivity.class, plan)).getNextStartedActivity().getStringExtra("PubGUID"));
		assertNull(event.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
	}

	@Test
	public void attachmentListOpensTheDiagramAndHandsThePdfToAViewer() throws Exception {
		// PubId is the plan's numeric id, 501, not its GUID. The list is expected to hold two
		// rows: row 0 opens the diagram and row 1 hands over the PDF.
		AttachmentActivity list = open(AttachmentActivity.class, new Intent().putExtra("PubId", 501));
		ListView rows = list.findViewById(R.id.attach_listview);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("River Flood Plan", rows.getAdapter().getItem(0));

		shadowOf(rows).performItemClick(0);
		Intent diagram = shadowOf(list).getNextStartedActivity();
		assertEquals(DiagaramActivity.class.getName(), target(diagram));
		assertEquals("9102", diagram.getStringExtra("EventID"));

		// Makes sure the external storage directory exists, so the later check that no PDF was
		// written there can actually tell.
		new File(Environment.getExternalStorageDirectory().getPath()).mkdirs();
		shadowOf(rows).performItemClick(1);
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// the plan's document stays in the app's own cache, not on shared storage
		assertEquals("content://com.syvetia.incaseofaca/cache/icoDiagram.pdf", viewer.getDataString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "icoDiagram.pdf").exists());
		byte[] pdf = Files.readAllBytes(new File(app.getCacheDir(), "icoDiagram.pdf").toPath());
		// Reads the plan XML from TestBackend's directory and compares the decoded PDF bytes with
		// the cached file. The leading greedy ".*" makes the regex match the last pdf-format
		// marker, and the reluctant part then takes the DiagramIDGraphic text that follows it.
		String xml = new String(Files.readAllBytes(TestBackend.dir.resolve("plans/river-flood.xml")));
		String b64 = xml.replaceAll("(?s).*<DiagramIDFormat>pdf</DiagramIDFormat>.*?<DiagramIDGraphic>([^<]*)<.*", "$1");
		assertArrayEquals(Base64.decode(b64, Base64.DEFAULT), pdf);
	}

	@Test
	public void alertListShowsTheAlertWithItsPlanInAnOrangeEventPage() {
		// The alert list is expected to hold one row, labelled with its plan's title. Clicking it
		// opens event 9104, whose detail page must paint its top bar with the opaque colour
		// 0xFFF57C00.
		PanicActivity alerts = open(PanicActivity.class, new Intent());
		ListView rows = alerts.findViewById(R.id.panic_listview);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("River Flood Plan", ((TextView) row.findViewById(R.id.panicListItem)).getText().toString());

		shadowOf(rows).performItemClick(0);
		Intent alert = shadowOf(alerts).getNextStartedActivity();
		assertEquals("9104", alert.getStringExtra("EventID"));
		EventDetailActivity event = open(EventDetailActivity.class, alert);
		assertTrue(page(event, R.id.webViewEvent).contains("Move to higher ground now."));
		assertEquals(0xFFF57C00, ((ColorDrawable) event.findViewById(R.id.topBar).getBackground()).getColor());
	}

	@Test
	public void alertFromTheListGivesItsReportAndFormThePlansGuid() throws Exception {
		TestBackend.start();
		// Adds a live form and an incident spec to the alert event, then reinstalls the plan.
		// Opened from the alert list, the event's form link must still carry the plan GUID, and
		// its report must round-trip a field value.
		TestBackend.editPlan("river-flood.xml", "<EventName>Flash Flood Warning</EventName>", "<EventName>Flash Flood Warning</EventName>"
				+ "<LiveForm><FormGUID>f0a1b2c3-form-0002</FormGUID></LiveForm><CGReportSpec><IncidentSpec>&lt;input id=\"ICORF_Where\" /&gt;"
				+ "</IncidentSpec></CGReportSpec>");
		TestBackend.install("river-flood.xml");
		TestBackend.stop();
		PanicActivity alerts = open(PanicActivity.class, new Intent());
		shadowOf((ListView) alerts.findViewById(R.id.panic_listview)).performItemClick(0);
		EventDetailActivity event = open(EventDetailActivity.class, shadowOf(alerts).getNextStartedActivity());

		LiveFormActivity form = open(LiveFormActivity.class, tap(event, R.id.webViewEvent, "icoc-form:f0a1b2c3-form-0002"));
		assertTrue(shadowOf((WebView) form.findViewById(R.id.webViewLiveForm)).getLastLoadedUrl().contains("pubGUID=" + RIVER + "&"));
		IncidentReportActivity report = open(IncidentReportActivity.class, tap(event, R.id.webViewEvent, "icoc-report:9104"));
		WebView web = report.findViewById(R.id.webViewIncident);
		// "icodata:" hands the app a name=value pair, URL-encoded. "icovars:" then asks for that
		// field, and the app answers by loading a javascript: URL that sets the element to the
		// decoded text, so "Hall%20B" comes back as 'Hall B'.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icodata:ICORF_Where=Hall%20B"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icovars:ICORF_Where"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.getElementById('ICORF_Where').value = 'Hall B';"));
	}

	/**
	 * The report screen reads lower-case eventID and pubGUID extras, unlike the EventID and
	 * PubGUID extras used by the contents and event screens.
	 */
	private static Intent reportIntent() {
		return new Intent().putExtra("eventID", "9105").putExtra("pubGUID", RIVER).putExtra("eventName", "Report Flooding")
				.putExtra("planName", "River Flood Plan");
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void reportFormGetsItsValuesAndKeepsTypedOnes() {
		// Stores an account email and grants location permissions. The same fix at 41.5, -71.3 is
		// then fed to both the network and GPS providers, so whichever provider the report screen
		// listens to receives it.
		InCaseOfDbAdapter db = new InCaseOfDbAdapter(app).open();
		db.loadSettingsEmail("pat@example.org");
		db.close();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(41.5);
			here.setLongitude(-71.3);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		}

		// Cleared because the list is static and may still hold URLs from an earlier test.
		RecordingWebView.loaded.clear();
		IncidentReportActivity report = open(IncidentReportActivity.class, reportIntent());
		WebView web = report.findViewById(R.id.webViewIncident);
		// Plays the page-finished callback, after which the app is expected to push the event,
		// plan, email, OS and latitude into the form as set_form_value calls, followed by
		// setVariable(5).
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		idle();
		String js = String.join("\n", RecordingWebView.loaded);
		assertTrue(js.contains("set_form_value(\"ICORF_EventID\",\"9105\")"));
		assertTrue(js.contains("set_form_value(\"ICORF_PubGUID\",\"" + RIVER + "\")"));
		assertTrue(js.contains("set_form_value(\"ICORF_email_address\",\"pat@example.org\")"));
		assertTrue(js.contains("set_form_value(\"ICORF_DeviceOS\",\"Android\")"));
		assertTrue(js.contains("set_form_value(\"ICORF_Latitude\",\"41.5\")"));
		assertTrue(js.contains("setVariable(5)"));

		// The same icodata/icovars round trip as in the alert test, here with "Main%20St" coming
		// back as 'Main St'.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icodata:ICORF_Where=Main%20St"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icovars:ICORF_Where"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.getElementById('ICORF_Where').value = 'Main St';"));
	}

	/** Runs scripts as the report page's WebView would, on a stand-in page of one field, and gives the last value. */
	private static String runInPage(String fieldId, String... scripts) {
		// Rhino binds a Context to the current thread. Interpreted mode runs scripts without
		// generating classes, and the exit in finally releases the context even when a script
		// throws.
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try {
			js.setInterpretedMode(true);
			Scriptable scope = js.initStandardObjects();
			// Sets up a minimal DOM with a window object and a single field. addEventListener
			// stores the handler as the field's onchange, and every document query returns that
			// field, so scripts can call window.onload and field.onchange directly.
			js.evaluateString(scope, "var window = {}; var field = {id: '" + fieldId + "', value: '',"
					+ " addEventListener: function (e, f) { this.onchange = f; }};"
					+ " var document = {querySelectorAll: function () { return [field]; }, getElementById: function () { return field; }};",
					"dom", 1, null);
			Object last = null;
			for (String script : scripts) {
				last = js.evaluateString(scope, script, "page", 1, null);
			}
			// Converts the value of the last script, not the setup script, to a string.
			return org.mozilla.javascript.Context.toString(last);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void reportValueComesBackAsTyped() {
		// The value holds a comma, an apostrophe, a slash and a non-ASCII letter. All of them must
		// survive the trip from page script to location link to app to javascript: URL and back
		// into the field.
		String typed = "Hall B, near O'Neil's desk / \u00c9tage 2";
		IncidentReportActivity report = open(IncidentReportActivity.class, reportIntent());
		WebView web = report.findViewById(R.id.webViewIncident);
		// The leading greedy ".*" means this captures the body of the page's last <script> block.
		String script = page(report, R.id.webViewIncident).replaceAll("(?s).*<script>(.*?)</script>.*", "$1");
		// Runs the page's script, fires onload, types the value with its apostrophes escaped for
		// the JavaScript literal, fires onchange, and evaluates window.location to get the link
		// the page would follow.
		String link = runInPage("ICORF_Where", script,
				"window.onload(); field.value = '" + typed.replace("'", "\\'") + "'; field.onchange(); window.location");
		// the WebView encodes the address's spaces
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.replace(" ", "%20")));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icovars:ICORF_Where"));
		// Strips the "javascript:" prefix and runs the app's reply in a fresh page, then reads
		// back the field's value.
		assertEquals(typed, runInPage("ICORF_Where", shadowOf(web).getLastLoadedUrl().substring("javascript:".length()), "field.value"));
	}

	@Test
	public void reportForAnEventWithoutASpecOpensAndTakesItsLocation() {
		// Event 9101 has no report spec, yet a form page must still render. A location update must
		// then be accepted without throwing.
		IncidentReportActivity report = open(IncidentReportActivity.class, new Intent().putExtra("eventID", "9101")
				.putExtra("pubGUID", RIVER).putExtra("eventName", "Who to Call").putExtra("planName", "River Flood Plan"));
		assertTrue(page(report, R.id.webViewIncident).contains("<form"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.5);
		report.onLocationChanged(here);
		idle();
	}

	@Test
	public void reportWithoutNetworkShowsNoComms() {
		// With no active network, the report screen must load the noComms asset instead of the
		// form.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IncidentReportActivity report = open(IncidentReportActivity.class, reportIntent());
		assertEquals("file:///android_asset/noComms.htm",
				shadowOf((WebView) report.findViewById(R.id.webViewIncident)).getLastLoadedUrl());
	}
}
