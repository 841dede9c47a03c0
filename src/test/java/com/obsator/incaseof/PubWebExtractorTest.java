/*
 * Saves plan XML through PubWebExtractor into the app database and reads it back through
 * InCaseOfDbAdapter. The tests check decoded values, raw encrypted columns, list order after a
 * re-save, and the failure statuses. Each test opens a fresh adapter in the before hook and closes
 * it in the after hook. The save helper creates and closes its own extractor for each call. Input
 * XML is either a classpath resource copied to a temp file or inline text written to one, because
 * ParseAndSavePub takes a file path.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer: a publication saved through PubWebExtractor and read back, encrypted. */
@RunWith(RobolectricTestRunner.class)
public class PubWebExtractorTest {

	/**
	 * Compared only after both sides are decoded from Base64, so the stored text just has to
	 * encode the same bytes.
	 */
	private static final String DIAGRAM_PNG =
			"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4IScHRAwQCgAfJgQRoo8irwAAAABJRU5ErkJggg==";

	private Application app;
	private InCaseOfDbAdapter db;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		db = new InCaseOfDbAdapter(app).open();
		db.checkLatestDBversion();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	/**
	 * Package-private and static so other tests can reuse it. REPLACE_EXISTING is required because
	 * createTempFile has already created the empty target file.
	 */
	static String copyResource(String name) throws Exception {
		File f = File.createTempFile("pub", ".xml");
		try (InputStream in = PubWebExtractorTest.class.getResourceAsStream("/" + name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f.getPath();
	}

	/**
	 * Closes the extractor in finally, so a parse that throws still releases it.
	 */
	private PubWebExtractor.SAVE_STATUS save(PublicationRequest req, String path) {
		PubWebExtractor extractor = new PubWebExtractor(app);
		try {
			return extractor.ParseAndSavePub(req, path);
		} finally {
			extractor.close();
		}
	}

	private static String writeXml(String xml) throws Exception {
		File f = File.createTempFile("pub", ".xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private int publicationCount() {
		Cursor c = db.fetchAllPublications();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void savedPublicationReadsBackDecrypted() throws Exception {
		PublicationRequest req = new PublicationRequest();
		// plan.xml is expected to hold GUID "a1b2c3d4-0001" and PubID 501; event lookups below use
		// the PubID, not the GUID.
		assertEquals(PubWebExtractor.SAVE_STATUS.SUCCESS, save(req, copyResource("plan.xml")));

		Cursor pub = db.fetchPubByPubGUID("a1b2c3d4-0001");
		assertEquals(1, pub.getCount());
		assertEquals("River Flood Plan", db.dbGetString(pub, "PUBTITLE"));
		assertEquals("Harbor County", db.dbGetString(pub, "ORGNAME"));
		assertEquals("3", db.dbGetString(pub, "VERSION"));
		pub.close();

		List<String> names = new ArrayList<>();
		Cursor events = db.fetchAvailEvents(501);
		while (events.moveToNext()) {
			names.add(db.dbGetString(events, "EVENTNAME"));
		}
		events.close();
		// Events are expected back in this order, not in the order of their EventIDs.
		assertEquals(List.of("Who to Call", "Report Flooding", "Evacuation Map"), names);

		Cursor info = db.fetchPubEventInfo(9001);
		info.moveToFirst();
		assertEquals("Call these people first.", db.dbGetString(info, "EVENTDESCRIPTION"));
		@SuppressWarnings("unchecked")
		List<Map<String, String>> contacts =
				(List<Map<String, String>>) db.toObject(db.getEncryptedBlob(info, "CONTACTLIST"));
		info.close();
		assertEquals(2, contacts.size());
		assertEquals("Dana Reyes", contacts.get(0).get("responderName"));
		assertEquals("555-0101", contacts.get(0).get("commNumOrAddr"));
		assertEquals("Fire District 4", contacts.get(1).get("responderOrganization"));

		Cursor spec = db.fetchReportSpec(9002);
		spec.moveToFirst();
		assertEquals("Where is the water rising?", db.dbGetString(spec, "INCIDENTSPEC"));
		assertEquals("Report sent", db.dbGetString(spec, "ALERTTEXT"));
		assertEquals("10", db.dbGetString(spec, "CANCELCOUNTDOWNSEC"));
		spec.close();

		assertArrayEquals(Base64.decode(DIAGRAM_PNG, Base64.DEFAULT),
				Base64.decode(db.getDiagramData(9003), Base64.DEFAULT));
	}

	@Test
	public void encryptedColumnsHoldNoPlainText() throws Exception {
		save(new PublicationRequest(), copyResource("plan.xml"));
		Cursor pub = db.fetchAllPublications();
		pub.moveToFirst();
		// The plain PUBTITLE column is expected to be empty, with the title held only in the X_
		// column, which must not contain the title's bytes.
		assertEquals("", pub.getString(pub.getColumnIndex("PUBTITLE")));
		assertFalse(contains(pub.getBlob(pub.getColumnIndex(InCaseOfDbAdapter.X_PUBTITLE)), "River Flood Plan"));
		pub.close();

		Cursor events = db.fetchAllEvents();
		assertEquals(3, events.getCount());
		while (events.moveToNext()) {
			// DIAGRAMDATA must be null for every event row, even though getDiagramData above
			// returns the diagram.
			assertTrue(events.isNull(events.getColumnIndex("DIAGRAMDATA")));
			assertFalse(contains(events.getBlob(events.getColumnIndex(InCaseOfDbAdapter.X_EVENTNAME)), "Report Flooding"));
			assertFalse(contains(events.getBlob(events.getColumnIndex(InCaseOfDbAdapter.X_EVENTNAME)), "Who to Call"));
		}
		events.close();

		Cursor spec = db.fetchReportSpec(9002);
		spec.moveToFirst();
		assertFalse(contains(spec.getBlob(spec.getColumnIndex(InCaseOfDbAdapter.X_INCIDENTSPEC)), "water"));
		spec.close();
	}

	/**
	 * ISO-8859-1 maps every byte to exactly one char, so any blob decodes, and ASCII text stored
	 * unencrypted would show up as a substring.
	 */
	private static boolean contains(byte[] blob, String text) {
		return new String(blob, StandardCharsets.ISO_8859_1).contains(text);
	}

	@Test
	public void updatedPublicationKeepsItsPlaceInTheList() throws Exception {
		save(new PublicationRequest(), copyResource("plan.xml"));
		// A second plan is saved between two saves of the river plan. Re-saving the river plan
		// must keep it first in the list, with SEQUENCE "1".
		save(new PublicationRequest(), writeXml("<Pub><PubGUID>g-2</PubGUID><Version>1</Version><CGPublication>"
				+ "<PubID>601</PubID><PubTitle>Second Plan</PubTitle><PubGUID>g-2</PubGUID></CGPublication></Pub>"));
		assertEquals(PubWebExtractor.SAVE_STATUS.SUCCESS, save(new PublicationRequest(), copyResource("plan.xml")));
		List<String> titles = new ArrayList<>();
		Cursor pubs = db.fetchAllPubsNoLibs();
		while (pubs.moveToNext()) {
			titles.add(db.dbGetString(pubs, "PUBTITLE"));
		}
		pubs.close();
		assertEquals(List.of("River Flood Plan", "Second Plan"), titles);
		Cursor river = db.fetchPubByPubGUID("a1b2c3d4-0001");
		assertEquals("1", db.dbGetString(river, "SEQUENCE"));
		river.close();
	}

	@Test
	public void errorHeaderIsPasswordFailAndWritesNothing() throws Exception {
		PublicationRequest req = new PublicationRequest();
		// An Error element must give PASSWORD_FAIL and copy its text onto the request. No
		// publication may be written, even though the XML carries a complete publication.
		String path = writeXml("<Pub><Error>Invalid password</Error><PubGUID>g-1</PubGUID>"
				+ "<CGPublication><PubID>7</PubID><PubTitle>Locked</PubTitle><PubGUID>g-1</PubGUID></CGPublication></Pub>");
		assertEquals(PubWebExtractor.SAVE_STATUS.PASSWORD_FAIL, save(req, path));
		assertEquals("Invalid password", req.getErrorMessage());
		assertEquals(0, publicationCount());
	}

	@Test
	public void malformedXmlIsPublicationFail() throws Exception {
		PublicationRequest req = new PublicationRequest();
		// Truncated XML must give SAVE_PUBLICATION_FAIL both as the return value and on the
		// request, with no row written.
		assertEquals(PubWebExtractor.SAVE_STATUS.SAVE_PUBLICATION_FAIL, save(req, writeXml("<Pub><PubGUID>x</Pub")));
		assertEquals(PubWebExtractor.SAVE_STATUS.SAVE_PUBLICATION_FAIL, req.getSaveStatus());
		assertEquals(0, publicationCount());
	}
}
