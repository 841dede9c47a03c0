/*
 * Wraps one SQLite database reached through InCaseOfDbHelper and exposes it as upsert, fetch and
 * delete calls for publications, events, contacts, report specs, banners, org types, private
 * variables and a single settings row. Callers must call open() first, which builds the shared
 * mycrypto instance and the writable db handle every other method uses, and close() when done.
 * Text fields are written by setEncryptedCol and blobs by setEncryptedBlob into X_ companion
 * columns, while dbGetString and its helpers read them back, preferring a filled X_ column and
 * falling back to the plain one. checkLatestDBversion adds missing columns and tables, and
 * encryptPublication moves existing plain values into the X_ columns. Most fetch methods hand back
 * open cursors, which the caller has to close.
 */
package com.obsator.incaseof;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;

public class InCaseOfDbAdapter {

	/**
	 * Column and table name constants used to build ContentValues and queries; the CG-prefixed
	 * values are table names, such as PUBLICATION for CGPublication and SETTINGS for CGSettings,
	 * and the rest are column names. Their mixed case still matches the schema because SQLite
	 * column and table names are case-insensitive.
	 */
	public static final String ACCTEMAILADDR = "ACCTEMAILADDR";
	public static final String ACCTPASSWORD = "ACCTPASSWORD";
	public static final String ACTION = "ACTION";
	public static final String ALERTTEXT = "alertText";
	public static final String ALLOWANONYMOUSYN = "allowAnonymousYN";
	public static final String ALLOWLOCATION = "allowLocation";
	public static final String ALTACTION = "ALTACTION";
	public static final String APNSDEVICETOKEN = "apnsDeviceToken";
	public static final String APPBANNER = "APPBANNER";
	public static final String APPDEVGUID = "APPDEVGUID";
	public static final String APPLICATIONTEXT = "CGApplicationtext";
	public static final String APPSTATUSCODE = "appStatusCode";
	public static final String AUTHTYPE = "authType";
	public static final String BANNER = "CGBANNER";
	public static final String BANNERBGCOLOR = "BANNERBGCOLOR";
	public static final String BANNERGUID = "BANNERGUID";
	public static final String BANNERIMAGEDATA = "IMAGEDATA";
	public static final String BANNERIMAGETYPE = "IMAGETYPE";
	public static final String BANNERTEXTCOLOR = "BANNERTEXTCOLOR";
	public static final String BOLDCOLOR = "boldColor";
	public static final String BORDERCOLOR = "borderColor";
	public static final String CANCELCOUNTDOWNSEC = "cancelCountdownSec";
	public static final String COLORBOX = "colorBox";
	public static final String COMMMETHODDESCR = "commMethodDescr";
	public static final String COMMNUMORADDR = "commNumOrAddr";
	public static final String CONTACT = "CGContact";
	public static final String CONTACTLIST = "contactList";
	public static final String CONTENTOWNERSHIP = "contentOwnership";
	public static final String CREATED = "created";
	public static final String CREATOR = "creator";
	public static final String CURPUBCOUNT = "curPubCount";
	public static final String CUSTOMMENU = "CUSTOMMENU";
	public static final String DEPENDPUBGUIDLIST = "DEPENDPUBGUIDLIST";
	public static final String DIAGRAMDATA = "diagramData";
	public static final String DIAGRAMDESCR = "diagramDescr";
	public static final String DIAGRAMLABEL = "diagramLabel";
	public static final String DIAGRAMTYPE = "diagramType";
	public static final String ENCACCTEMAILADDR = "ENCACCTEMAILADDR";
	public static final String EVENT = "CGEvent";
	public static final String EVENTDESCRIPTION = "eventDescription";
	public static final String EVENTID = "eventId";
	public static final String EVENTNAME = "eventName";
	public static final String EVENTTYPE = "EVENTTYPE";
	public static final String FORMGUID = "FORMGUID";
	public static final String GETLOCATIONYN = "getLocationYN";
	public static final String GRADIENTBGFLAG = "gradientBGFlag";
	public static final String HTMLCONTENT = "HTMLCONTENT";
	public static final String IMAGEDATA = "imageData";
	public static final String IMAGEDESCR = "imageDescr";
	public static final String IMAGEFORMAT = "imageFormat";
	public static final String IMAGEHEIGHT = "IMAGEHEIGHT";
	public static final String IMAGEID = "imageId";
	public static final String IMAGETYPE = "imageType";
	public static final String IMAGEWIDTH = "IMAGEWIDTH";
	public static final String INCIDENTSPEC = "incidentSpec";
	public static final String INSTRUCTIONS = "instructions";
	public static final String ISACTIVE = "isActive";
	public static final String ISENCRYPTEDYN = "ISENCRYPTEDYN";
	public static final String ISLIBRARYFLAG = "ISLIBRARYFLAG";
	public static final String LANG = "lang";
	public static final String LASTUPDATE = "lastUpdate";
	public static final String LAYOUT = "LAYOUT";
	public static final String LEGALACCEPTED = "legalAccepted";
	public static final String MSGCONTENT = "msgContent";
	public static final String MSGTYPE = "msgType";
	public static final String MUTECOLOR = "muteColor";
	public static final String ORGANIZATION = "CGOrganization";
	public static final String ORGID = "orgId";
	public static final String ORGLIST = "CGOrglist";
	public static final String ORGNAME = "orgName";
	public static final String ORGTYPE = "CGOrgtype";
	public static final String ORGTYPEDESC = "orgTypeDesc";
	public static final String ORGTYPEID = "orgTypeId";
	public static final String ORGTYPENAME = "orgTypeName";
	public static final String PASSWORD = "password";
	public static final String PLANEXPIRATION = "planExpiration";
	public static final String PORGTYPEID = "pOrgTypeId";
	public static final String PUBBANNER = "CGPUBBANNER";
	public static final String PUBDATE = "pubdate";
	public static final String PUBDETAIL = "pubDetail";
	public static final String PUBGUID = "pubGUId";
	public static final String PUBID = "pubId";
	public static final String PUBLICATION = "CGPublication";
	public static final String PUBLISHEDID = "publishedId";
	public static final String PUBSAVAILABLE = "CGPubsavailable";
	public static final String PUBTITLE = "pubTitle";
	public static final String REFGUID = "REFGUID";
	public static final String REFPASS = "REFPASS";
	public static final String RELCONTACTTOEVENT = "relContactToEvent";
	public static final String RELEVENTTOPUB = "relEventToPub";
	public static final String RELPUBSAVAILTOORG = "relPubsAvailToOrg";
	public static final String REPORTSPEC = "CGReportSpec";
	public static final String RESPONDERHTML = "RESPONDERHTML";
	public static final String RESPONDERNAME = "responderName";
	public static final String RESPONDERORGANIZATION = "responderorganization";
	public static final String RESPONDERTITLE = "responderTitle";
	public static final String SEQUENCE = "sequence";
	public static final String SETTINGS = "CGSettings";
	public static final String SHOWONSUBMENUSYN = "SHOWONSUBMENUSYN";
	public static final String STATUS = "STATUS";
	public static final String TEXTCOLOR = "textColor";
	public static final String UPDATED = "updated";
	public static final String UPDATER = "updater";
	public static final String VALIDTHRU = "VALIDTHRU";
	public static final String VERSION = "version";
	public static final String WATERMARKDATA = "watermarkData";
	public static final String WATERMARKDESCR = "watermarkDescr";
	public static final String WATERMARKPOSITION = "watermarkPosition";
	public static final String WATERMARKTYPE = "watermarkType";
	/**
	 * Each X_ constant names the companion column holding the encrypted form of the column without
	 * the prefix; setEncryptedCol and setEncryptedBlob derive that name as X_ plus the upper-cased
	 * column name, so these constants must keep exactly that form.
	 */
	public static final String X_ACCTEMAILADDR = "X_ACCTEMAILADDR";
	public static final String X_ACCTPASSWORD = "X_ACCTPASSWORD";
	public static final String X_ACTIONIMAGEDATA = "X_ACTIONIMAGEDATA";
	public static final String X_COMMMETHODDESCR = "X_COMMMETHODDESCR";
	public static final String X_COMMNUMORADDR = "X_COMMNUMORADDR";
	public static final String X_CONTENTOWNERSHIP = "X_CONTENTOWNERSHIP";
	public static final String X_DIAGRAMDATA = "X_DIAGRAMDATA";
	public static final String X_ENCACCTEMAILADDR = "X_ENCACCTEMAILADDR";
	public static final String X_EVENTDESCRIPTION = "X_EVENTDESCRIPTION";
	public static final String X_EVENTNAME = "X_EVENTNAME";
	public static final String X_IMAGEDATA = "X_IMAGEDATA";
	public static final String X_INCIDENTSPEC = "X_INCIDENTSPEC";
	public static final String X_INSTRUCTIONS = "X_INSTRUCTIONS";
	public static final String X_ORGNAME = "X_ORGNAME";
	public static final String X_PASSWORD = "X_PASSWORD";
	public static final String X_PUBDETAIL = "X_PUBDETAIL";
	public static final String X_PUBTITLE = "X_PUBTITLE";
	public static final String X_REFPASS = "X_REFPASS";
	public static final String X_RESPONDERHTML = "X_RESPONDERHTML";
	public static final String X_RESPONDERNAME = "X_RESPONDERNAME";
	public static final String X_RESPONDERORGANIZATION = "X_RESPONDERORGANIZATION";
	public static final String X_RESPONDERTITLE = "X_RESPONDERTITLE";

	/**
	 * Created in open() and closed in close(); the handle it returns from getWritableDatabase is
	 * kept in db.
	 */
	private InCaseOfDbHelper dbHelper;

	/**
	 * Kept from the constructor so open() can build the helper and the crypto object later.
	 */
	private Context context;

	/**
	 * Writable handle that every query, insert, update and delete below goes through; it stays
	 * null until open() runs, so calling any of them before open() throws NullPointerException.
	 */
	private SQLiteDatabase db;

	/**
	 * Static, so one instance is shared by every adapter in the process; it is built on the first
	 * open() with that adapter's context and reused afterwards, and all X_ column reads and writes
	 * go through it.
	 */
	private static ICCEncDec mycrypto;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public InCaseOfDbAdapter(Context ctx) {
		// Only stores the context; no database work happens until open().
		this.context = ctx;
	}

	/**
	 * Opens the database through the helper, creating the shared crypto
	 * instance on first use.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public InCaseOfDbAdapter open() throws SQLException {

		// Checked for null so a later open() on another adapter keeps the existing shared instance
		// instead of replacing it.
		if (mycrypto == null) {
			mycrypto = new ICCEncDec(this.context);
		}
		// A new helper is made on every open(); close() relies on this field referring to the
		// helper that produced db.
		dbHelper = new InCaseOfDbHelper(context);

		db = dbHelper.getWritableDatabase();

		return this;
	}

	public void close() {
		// Closes the helper and then the handle it returned; both fields keep their references, so
		// open() has to be called again before any further use.
		dbHelper.close();
		db.close();
	}

	/**
	 * Brings an existing database up to the current schema by testing for one column per change
	 * and applying that change only when the column is missing, so it can run on every start
	 * without repeating work. All steps share one try block: the first SQLException is logged and
	 * every later step is skipped until the next call.
	 */
	public void checkLatestDBversion() {
		Log.v("ICODBAdapter", "checking latest database version, adding columns as necessary");
		try {
			if (dbColumnExists("CGEVENT", "CONTACTLIST") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN CONTACTLIST BLOB");
			}

			if (dbColumnExists("CGEVENT", "ACTIONIMAGEDATA") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGEDATA BLOB");
			}

			if (dbColumnExists("CGEVENT", "ACTIONIMAGEDESCR") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGEDESCR VARCHAR");
			}

			if (dbColumnExists("CGEVENT", "ACTIONIMAGETYPE") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGETYPE VARCHAR");
			}

			if (dbColumnExists("CGPUBLICATION", "UPDATEAVAILABLE") == false) {
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN UPDATEAVAILABLE VARCHAR");

			}

			if (dbColumnExists("CGPRIVATEVARS", "VARVALUE") == false) {
				db.execSQL("CREATE TABLE CGPRIVATEVARS ( PUBGUID VARCHAR, VARNAME VARCHAR, VARVALUE VARCHAR)");

			}

			// Only COLORBOX is tested for this group; once it exists the other seven columns are
			// taken as present, so the eight columns must always be added together.
			if (dbColumnExists("CGPUBLICATION", "COLORBOX") == false) {
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN COLORBOX VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN CONTENTOWNERSHIP VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN GRADIENTBGFLAG VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN PLANEXPIRATION TIMESTAMP");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKDATA BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKDESCR VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKPOSITION VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKTYPE VARCHAR");
			}

			// CGREPORTSPEC is created through the same missing-column test; its X_INCIDENTSPEC
			// companion is added further down, so the table gains it on the same pass.
			if (dbColumnExists("CGREPORTSPEC", "ALERTTEXT") == false) {
				db.execSQL("CREATE TABLE CGREPORTSPEC ( PUBID INTEGER, EVENTID INTEGER, "
						+ "ALERTTEXT VARCHAR, ALLOWANONYMOUSYN VARCHAR, CANCELCOUNTDOWNSEC INTEGER, GETLOCATIONYN VARCHAR, INCIDENTSPEC VARCHAR)");
			}

			if (dbColumnExists("CGSETTINGS", "ACCTEMAILADDR") == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ACCTEMAILADDR VARCHAR");
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ACCTPASSWORD VARCHAR");
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APNSDEVICETOKEN VARCHAR");
			}

			if (dbColumnExists("CGEVENT", "RESPONDERHTML") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN RESPONDERHTML VARCHAR");
			}

			if (dbColumnExists("CGBANNER", "BANNERGUID") == false) {
				db.execSQL("CREATE TABLE CGBANNER ( BANNERGUID VARCHAR, STATUS VARCHAR, ACTION VARCHAR, HTMLCONTENT VARCHAR, "
						+ "IMAGEDATA BLOB, IMAGETYPE VARCHAR, IMAGEWIDTH VARCHAR, IMAGEHEIGHT VARCHAR)");
			}

			if (dbColumnExists("CGPUBBANNER", "BANNERGUID") == false) {
				db.execSQL("CREATE TABLE CGPUBBANNER ( PUBGUID VARCHAR, BANNERGUID VARCHAR, VALIDTHRU TIMESTAMP)");
			}

			if (dbColumnExists("CGPUBLICATION", "LAYOUT") == false) {
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN LAYOUT VARCHAR");
			}

			if (dbColumnExists("CGEVENT", "ALTACTION") == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ALTACTION VARCHAR");
			}

			if (dbColumnExists("CGSETTINGS", "APPBANNER") == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APPBANNER VARCHAR");
			}

			// Same grouped pattern: REFGUID stands for all five columns added below, so those five
			// must never be added on their own.
			if (dbColumnExists("CGPUBLICATION", REFGUID) == false) {
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN REFGUID VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN REFPASS VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN ISLIBRARYFLAG VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN DEPENDPUBGUIDLIST VARCHAR");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN CUSTOMMENU VARCHAR");
			}

			if (dbColumnExists("CGSETTINGS", ENCACCTEMAILADDR) == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ENCACCTEMAILADDR VARCHAR");
			}

			if (dbColumnExists("CGBANNER", "BANNERTEXTCOLOR") == false) {
				db.execSQL("ALTER TABLE CGBANNER ADD COLUMN BANNERTEXTCOLOR VARCHAR");
				db.execSQL("ALTER TABLE CGBANNER ADD COLUMN BANNERBGCOLOR VARCHAR");

			}

			// Adds the X_ companions for the contact text columns; setEncryptedCol writes to
			// exactly these names, so loadEventContact expects this step to have run.
			if (dbColumnExists("CGCONTACT", X_RESPONDERNAME) == false) {
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERNAME BLOB");
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_INSTRUCTIONS BLOB");
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_COMMMETHODDESCR BLOB");
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERORGANIZATION BLOB");
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_COMMNUMORADDR BLOB");
				db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERTITLE BLOB");
			}

			if (dbColumnExists("CGEVENT", X_EVENTDESCRIPTION) == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_EVENTDESCRIPTION BLOB");
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_DIAGRAMDATA BLOB");
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_RESPONDERHTML BLOB");
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_EVENTNAME BLOB");
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_ACTIONIMAGEDATA BLOB");
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_IMAGEDATA BLOB");
			}

			if (dbColumnExists("CGPUBLICATION", X_IMAGEDATA) == false) {
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_IMAGEDATA BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PASSWORD BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_ORGNAME BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PUBTITLE BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PUBDETAIL BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_CONTENTOWNERSHIP BLOB");
				db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_REFPASS BLOB");
			}

			if (dbColumnExists("CGREPORTSPEC", X_INCIDENTSPEC) == false) {
				db.execSQL("ALTER TABLE CGREPORTSPEC ADD COLUMN X_INCIDENTSPEC BLOB");
			}

			if (dbColumnExists("CGSETTINGS", X_ACCTEMAILADDR) == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ACCTEMAILADDR BLOB");
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ACCTPASSWORD BLOB");
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ENCACCTEMAILADDR BLOB");
			}

			if (dbColumnExists("CGBANNER", X_IMAGEDATA) == false) {
				db.execSQL("ALTER TABLE CGBANNER ADD COLUMN X_IMAGEDATA BLOB");
			}

			if (dbColumnExists("CGSETTINGS", ISENCRYPTEDYN) == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ISENCRYPTEDYN VARCHAR");
			}

			// PUBBANNER holds the table name CGPUBBANNER, so this check and the ALTER below
			// address the same table.
			if (dbColumnExists(PUBBANNER, SHOWONSUBMENUSYN) == false) {
				db.execSQL("ALTER TABLE CGPUBBANNER ADD COLUMN SHOWONSUBMENUSYN VARCHAR");
			}

			if (dbColumnExists("CGEVENT", FORMGUID) == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN FORMGUID VARCHAR");
			}

			if (dbColumnExists("CGSETTINGS", APPDEVGUID) == false) {
				db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APPDEVGUID VARCHAR");
			}
			if (dbColumnExists("CGEVENT", EVENTTYPE) == false) {
				db.execSQL("ALTER TABLE CGEVENT ADD COLUMN EVENTTYPE VARCHAR");
			}

		} catch (SQLException ex) {
			Log.v("update database schema", "error: " + ex.getMessage());
			ex.printStackTrace();
		}

	}
	
	/**
	 * Inserts a publication row with the title and detail prepared by createContentValues and
	 * returns the new row id, or -1 when the insert fails.
	 */
	public long createPublication(String PubTitle, String PubDetail, int Version) {
		ContentValues initialValues = createContentValues(PubTitle, PubDetail,
				Version);
		return db.insert(PUBLICATION, null, initialValues);
	}

	public boolean updatePublication(long rowID, String PubTitle,
			String PubDetail, int Version) {
		ContentValues updateValues = createContentValues(PubTitle, PubDetail,
				Version);
		// Matches on the _id rowid and reports true when at least one row changed; the encrypted
		// title and detail replace the previous ones and the plain columns become empty strings.
		return (db.update(PUBLICATION, updateValues, "_id=" + rowID, null) > 0);
	}

	public boolean deletePublicationRow(long rowID) {
		return db.delete(PUBLICATION, "_id=" + rowID, null) > 0;
	}

	/**
	 * Returns every publication ordered by SEQUENCE with both plain and X_ columns so dbGetString
	 * can pick whichever holds the value; encryptPublication relies on this column list. The
	 * cursor is not positioned and must be closed by the caller.
	 */
	public Cursor fetchAllPublications() {
		return db.query(PUBLICATION, new String[] { "_id", "PubID", "PubGUID",
				"PubTitle", X_PUBTITLE, "PubDetail", X_PUBDETAIL, "Version", "LastUpdate", "OrgName",
				"X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", ISLIBRARYFLAG, DEPENDPUBGUIDLIST, "OrgID",
				"Password", X_PASSWORD, CONTENTOWNERSHIP, X_CONTENTOWNERSHIP, REFPASS, X_REFPASS }, null,
				null, null, null, SEQUENCE);
	}
	
	/**
	 * Selects only publications flagged UPDATEAVAILABLE = 'Y', the flag setPubUpdateAvailByGUID
	 * sets and loadOrgPublication resets to N.
	 */
	public Cursor fetchAllPubsNeedingUpdate() {
		String qry = "(UPDATEAVAILABLE = 'Y')";
		return db.query(PUBLICATION, new String[] { "_id", "PubID", "PubGUID",
				"PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, "Version", "LastUpdate", "OrgName",
				"X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", ISLIBRARYFLAG, DEPENDPUBGUIDLIST, "OrgID" }, qry,
				null, null, null, SEQUENCE);
	}
	
	/**
	 * A NULL ISLIBRARYFLAG fails the != 'Y' test in SQL, so the is null branch is needed to keep
	 * rows that never had the flag set.
	 */
	public Cursor fetchAllPubsNoLibs() {
		String qry = "(" + ISLIBRARYFLAG + " is null)" 
				+ " or (" + ISLIBRARYFLAG + " != 'Y')" ;
			
		return db.query(PUBLICATION, new String[] { "_id", "PubID", "PubGUID",
				"PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, "Version", 
				"LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData", 
				"X_ImageData", "UpdateAvailable", ISLIBRARYFLAG, "OrgID" }, qry,
				null, null, null, SEQUENCE);
	}
	
	/**
	 * Returns GUID, auth type, password, version and title for every publication, each text value
	 * alongside its X_ companion, without ordering.
	 */
	public Cursor fetchMigratingPubs() {
		return db.query(PUBLICATION, new String[] { "PUBGUID", "AUTHTYPE", "PASSWORD", X_PASSWORD,
				"VERSION", "PUBTITLE", X_PUBTITLE }, null,
				null, null, null, null);
	}


	/**
	 * Returns the version of the publication with this GUID as a string read through dbGetString;
	 * when a row exists but holds no version, dbGetString makes that an empty string.
	 */
	public String fetchPubVersionByGUID(String PubGUID) {
		String retval = "";
		Cursor cursor = db.query(true, PUBLICATION, new String[] { "PubGUID",
				"PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, "Version" }, "PubGUID=?",
				new String[] { String.valueOf(PubGUID) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			
			Log.v("InCaseofDBAdapter","fetchPubVersionByGUID: cursor has "  + cursor.getCount());
			
			if (cursor.getCount() > 0) {
				retval = dbGetString(cursor, "VERSION");				
			} else {
				// The four-character text null, not a Java null, is returned when no row matches,
				// so the result is always a non-null String on this path.
				retval = "null";
			}
		}
		cursor.close();
		return retval;
	}
	
	public void setPubUpdateAvailByGUID(String PubGUID) {
		// Binds the GUID as a parameter; only UPDATEAVAILABLE changes, and a GUID that matches no
		// row leaves the table untouched.
		String sqlCmd = "update CGPublication set UpdateAvailable = 'Y' where PubGUID = " + "?";
		
		try {
			db.execSQL(sqlCmd, new String[] {PubGUID});
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	public void setUpdatingPub() {
		// Every publication flagged for update gets ORGID -1 and VERSION 1; ORGID -1 is the marker
		// fetchLoadingPubs (ORGID < 0) selects and deleteAllPendingPublications removes.
		String sqlCmd = "update CGPublication set ORGID = '-1', VERSION = '1' where UPDATEAVAILABLE = 'Y'";
		
		try {
			db.execSQL(sqlCmd);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	public void setPubPasswordByGUID(String PubGUID, String Password ) {
		try {
			// Writes the plain Password column and sets AuthType to password; X_PASSWORD is left
			// as it was, and dbGetString reads X_PASSWORD first whenever it holds a value.
			db.execSQL("update CGPublication set Password = ? , AuthType = 'password' where PubGUID = ?", new String[] {Password, PubGUID});
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	public void setAllPubVersionZero() {
		try {
			// Sets Version to 0 on every publication row; there is no WHERE clause.
			db.execSQL("update CGPublication set Version = ?", new String[] {"0"});
		} catch (SQLException e) {
			e.printStackTrace();
		}		    	
	}

	/**
	 * Reads one large encrypted blob in two queries: first its byte LENGTH, then the value itself
	 * through simpleQueryForBlobFileDescriptor, which streams it instead of loading it into a
	 * cursor window. The bytes go through mycrypto.decryptBlob and come back as Base64 text
	 * without line breaks, or null when decryption yields nothing or any step throws. The id is
	 * concatenated into the WHERE clause, so lookUp must be a numeric key column such as EVENTID.
	 */
	private String  getBigBlob(long id, String tblName, String colName, String lookUp) {
		String retval = null;
		
		int dgmlen = 0;
		String sqlCmd1 = "SELECT LENGTH(" + colName + ") FROM " + tblName 
				+ " WHERE " + lookUp + " = "  + id;
		
		try {
			Cursor csr = db.rawQuery(sqlCmd1, null);
			csr.moveToFirst();
			// If this query throws, dgmlen stays 0 and the buffer allocated below has zero length.
			dgmlen = csr.getInt(0);
			csr.close();
			
			Log.v("getBigBlob","length of blob is " + dgmlen );
			
		} catch (SQLException e) {
			Log.v("blob read 1",e.toString());
			e.printStackTrace();
		}
		
		// Selects the same row and column as the length query; simpleQueryForBlobFileDescriptor
		// returns the value of the first row's first column.
		SQLiteStatement stmt = db.compileStatement("SELECT " + colName + " FROM" + " " + tblName + " WHERE " + lookUp + " = "
				+ id);
		
		try {
			ParcelFileDescriptor result = stmt.simpleQueryForBlobFileDescriptor();
			if (result == null) {
				Log.v("blob read error","Count not get Parcel File Descriptor in getDiagramData");
			} else { 
				FileDescriptor fid = result.getFileDescriptor();
				FileInputStream fis = new FileInputStream(fid);
				try {
					// The buffer is sized from the LENGTH result, so a 40,000-byte blob gives a
					// 40,000-byte buffer that is handed whole to decryptBlob.
					byte[] ncrbuf = new byte[dgmlen];
					fis.read(ncrbuf);
					byte[] tval = mycrypto.decryptBlob(ncrbuf);
					Log.v("getBigBlob","decrypted from " + ncrbuf.length +
							" to " + tval.length );
					
					// A zero-length decryption leaves retval null rather than an empty string.
					if (tval.length > 0 ) {
						retval = Base64.encodeToString(tval, Base64.NO_WRAP);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				fis.close();
				result.close();
			}
		} catch (Exception e) {
			Log.v("getBigBlob",e.toString());
		}
		
		// Closed on every path, including when the descriptor was null or reading threw.
		stmt.close();
		
		return retval;
		
	}
	
	
	/**
	 * Same two-step read as getBigBlob, but returns the decrypted bytes as they are instead of
	 * Base64 text; null when nothing was read or decrypted.
	 */
	private byte[] getBigPDF(long id, String tblName, String colName, String lookUp) {
		byte[] retval = null;
		
		int dgmlen = 0;
		String sqlCmd1 = "SELECT LENGTH(" + colName + ") FROM " + tblName 
				+ " WHERE " + lookUp + " = "  + id;
		
		try {
			Cursor csr = db.rawQuery(sqlCmd1, null);
			csr.moveToFirst();
			dgmlen = csr.getInt(0);
			csr.close();
			
			Log.v("getBigBlob","length of blob is " + dgmlen );
			
		} catch (SQLException e) {
			Log.v("blob read 1",e.toString());
			e.printStackTrace();
		}
		
		SQLiteStatement stmt = db.compileStatement("SELECT " + colName + " FROM" + " " + tblName + " WHERE " + lookUp + " = "
				+ id);
		
		try {
			ParcelFileDescriptor result = stmt.simpleQueryForBlobFileDescriptor();
			if (result == null) {
				Log.v("blob read error","Count not get Parcel File Descriptor in getDiagramData");
			} else { 
				FileDescriptor fid = result.getFileDescriptor();
				FileInputStream fis = new FileInputStream(fid);
				try {
					byte[] ncrbuf = new byte[dgmlen];
					fis.read(ncrbuf);
					byte[] tval = mycrypto.decryptBlob(ncrbuf);
					Log.v("getBigBlob","decrypted from " + ncrbuf.length +
							" to " + tval.length );
					
					if (tval.length > 0 ) {
						retval = tval;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				fis.close();
				result.close();
			}
		} catch (Exception e) {
			Log.v("getBigBlob",e.toString());
		}
		
		stmt.close();
		
		return retval;
		
	}
	
	/**
	 * Event lookups by EVENTID: this returns X_ACTIONIMAGEDATA and getDiagramData returns
	 * X_DIAGRAMDATA as Base64 text, while getDiagramPDF returns the same X_DIAGRAMDATA as raw
	 * bytes.
	 */
	public String getActionImageData(long id) {
		return getBigBlob(id, "CGEVENT", X_ACTIONIMAGEDATA, "EVENTID");
	}
	
	public String getDiagramData(long id) {
		return getBigBlob(id, "CGEVENT", X_DIAGRAMDATA, "EVENTID");
	}
	
	public byte[] getDiagramPDF(long id) {
		return getBigPDF(id, "CGEVENT", X_DIAGRAMDATA, "EVENTID");
	}
	
	/**
	 * Writes the position that the ORDER BY SEQUENCE of the fetch methods uses; both numbers are
	 * concatenated into the SQL, and an SQLException is only printed.
	 */
	public void setPlanSequenceBySort(long PubID, long sequence) {

		String sqlCmd = "update CGPublication set sequence = " + sequence + 
				" where PUBID = " + PubID; 
		try {
			db.execSQL(sqlCmd);

		} catch (SQLException  e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the publication with this _id moved to its first row; when no row matches,
	 * moveToFirst fails and the caller must check the count before reading.
	 */
	public Cursor fetchPublication(long rowID) {
		Cursor cursor = db.query(true, PUBLICATION, new String[] { "_id",
				"PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, "Version" }, "_id=" + rowID, null,
				null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;

	}
	
	/**
	 * Looks up by PUBID rather than _id and includes both image columns so dbGetString can return
	 * the picture as Base64.
	 */
	public Cursor fetchPubByPubID (long pubID) {
		Cursor cursor = db.query(true, PUBLICATION, new String[] {"PubID",
				"PUBGUID", "PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, IMAGEDATA, "X_imageData"
				, "Version", "TextColor",
				"MuteColor", "BorderColor"}, "PUBID=" + pubID, 
				null, null, null, 
				null, null);
				
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Returns one publication by GUID with its display, auth, watermark, layout, sequence and
	 * reference columns, positioned on its first row. deletePubEvent, loadingUserPub and
	 * loadingUserLib use it to test existence through getCount and to read PUBID and SEQUENCE.
	 */
	public Cursor fetchPubByPubGUID(String pubGUID) {
		Cursor cursor = db.query(true, PUBLICATION, new String[] {"PubID",
				"PubGUID",
				"PubTitle", "X_PubTitle", "PubDetail", X_PUBDETAIL, "Version", "TextColor",
				"MuteColor", "BorderColor",
				"Password", "X_Password", "AuthType",
				COLORBOX,
				CONTENTOWNERSHIP, X_CONTENTOWNERSHIP,
				GRADIENTBGFLAG,
				PLANEXPIRATION,
				WATERMARKDATA,
				WATERMARKDESCR,
				WATERMARKPOSITION,
				WATERMARKTYPE,
				"UpdateAvailable",
				IMAGEFORMAT,
				IMAGEDATA,
				"X_imageData",
				"OrgName",
				"X_OrgName",
				LAYOUT,
				"SEQUENCE",
				CUSTOMMENU,
				"OrgID",
				REFGUID,
				REFPASS,
				X_REFPASS
				}, "PUBGUID=?", 
				new String[] { String.valueOf(pubGUID) }, null, null, 
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			
		}

		return cursor;

	}
	
	/**
	 * Returns publications whose ORGID is negative, the marker written by setUpdatingPub and
	 * loadingUserLib, and by loadingUserPub when its bogusOrgID is negative.
	 */
	public Cursor fetchLoadingPubs() {
		Cursor cursor = db.query(true, PUBLICATION, new String[] {"OrgID", "PubID",
				"PubGUID", "X_PubTitle",
				"PubTitle", "PubDetail", X_PUBDETAIL, "Version", "TextColor",
				"MuteColor", "BorderColor",
				"Password", "X_Password", "AuthType",
				COLORBOX,
				CONTENTOWNERSHIP, X_CONTENTOWNERSHIP,
				GRADIENTBGFLAG,
				PLANEXPIRATION,
				WATERMARKDATA,
				WATERMARKDESCR,
				WATERMARKPOSITION,
				WATERMARKTYPE,
				"UpdateAvailable",
				IMAGEFORMAT,
				IMAGEDATA,
				"X_imageData",
				REFGUID,
				REFPASS,
				X_REFPASS,
				"OrgName",
				"X_OrgName"
				}, "ORGID < 0" , 
				null, null, null, 
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}
	
	/**
	 * Reads LEGALACCEPTED from the first settings row; returns N when the table is empty, and can
	 * return null when a row exists but that column was never set.
	 */
	public String isLegalAccepted() {
        Cursor legalStatusCur = db.query(SETTINGS,
                new String[] {LEGALACCEPTED}, null, null, null, null, null);
        
        String legalStatus = "N";
        
        if (legalStatusCur != null && legalStatusCur.getCount() > 0) {
            legalStatusCur.moveToFirst();
            legalStatus = legalStatusCur.getString(0);
        }
        
        legalStatusCur.close();

        return legalStatus;
    }

	/**
	 * Same query as isLegalAccepted, but hands the positioned cursor to the caller, who must close
	 * it.
	 */
	public Cursor whatIsLegalStatus() {
		Cursor legalStatusCur = db.query(SETTINGS,
				new String[] {LEGALACCEPTED}, null, null, null, null, null);
		
		if (legalStatusCur != null) {
			legalStatusCur.moveToFirst();

		}
		return legalStatusCur;
	}
        
    /**
     * Keeps CGSettings to one row: updates every existing row when any row exists, otherwise
     * inserts one holding only LEGALACCEPTED. The other settings setters below follow the same
     * pattern.
     */
    public void createLegalStatus(String legalStatus) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("LEGALACCEPTED", legalStatus);
		
		Cursor csrLegal = db.query(SETTINGS,
				new String[] {LEGALACCEPTED}, null, null, null, null, null);

		if (csrLegal != null && csrLegal.getCount() > 0) {

			db.update(SETTINGS, initialValues, null, null);

		} else {
			db.insert(SETTINGS, null, initialValues);

		}
		csrLegal.close();
		
		
	}
	
	/**
	 * Both text fields pass through setEncryptedCol, so the plain PUBTITLE and PUBDETAIL columns
	 * end up as empty strings and the values go into X_PUBTITLE and X_PUBDETAIL.
	 */
	private ContentValues createContentValues(String PubTitle,
			String PubDetail, int Version) {
		ContentValues values = new ContentValues();
		
		setEncryptedCol( values, "PubTitle", PubTitle);
		setEncryptedCol( values, "PubDetail", PubDetail);
		
		values.put("Version", Version);
		return values;
	}

	/**
	 * Plain insert with no existence check, so loading the same msgType twice leaves two rows and
	 * getAppTxtMsgContent reads whichever the query returns first.
	 */
	public long loadAppText(String updatedDt, String msgType, String lang,
			String msgContent) {
		ContentValues values = new ContentValues();
		values.put(UPDATED, updatedDt);
		values.put(MSGTYPE, msgType);
		values.put(LANG, lang);
		values.put(MSGCONTENT, msgContent);
		return db.insert(APPLICATIONTEXT, null, values);

	}
	
	/**
	 * Returns the first stored msgContent for msgType, or the word welcome when none exists; the
	 * cursor is closed before returning.
	 */
	public String getAppTxtMsgContent(String msgType) {
		Cursor msgCur = db.query(APPLICATIONTEXT,
				new String[] { MSGCONTENT }, MSGTYPE + "=?",
				new String[] { msgType }, null, null, null);
		String msg = "welcome";
		if (msgCur != null && msgCur.getCount() > 0) {

			msgCur.moveToFirst();
			msg = msgCur.getString(0);
		}
		msgCur.close();
		return msg;
	}

	/**
	 * Stores an org type with its image through setEncryptedBlob. When a row with the same
	 * orgTypeId already exists, deleteOrg empties the whole org-type table before the insert;
	 * otherwise the row is appended. Returns the new row id either way, and a null orgTypeId
	 * throws NullPointerException at Integer.toString.
	 */
	public long loadOrgType(Integer orgTypeId, Integer pOrgTypeId,
			String orgTypeName, String orgTypeDesc, String isActive,
			byte[] imageData, Integer curPubCount) {
		ContentValues values = new ContentValues();
		values.put(ORGTYPEID, orgTypeId);
		values.put(PORGTYPEID, pOrgTypeId);
		values.put(ORGTYPENAME, orgTypeName);
		values.put(ORGTYPEDESC, orgTypeDesc);
		values.put(ISACTIVE, isActive);
		setEncryptedBlob( values, IMAGEDATA, imageData);
		values.put(CURPUBCOUNT, curPubCount);
		Cursor msgCur = db.query(ORGTYPE, new String[] { ORGTYPEID },
				ORGTYPEID + "=?", new String[] { Integer.toString(orgTypeId) },
				null, null, null);


		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {

			deleteOrg();
			returnInt = db.insert(ORGTYPE, null, values);

		} else {
			returnInt = db.insert(ORGTYPE, null, values);
		}

		msgCur.close();
		return returnInt;
	}

	/**
	 * Deletes every row of the org-type table; true when at least one was removed.
	 */
	public boolean deleteOrg() {
		return db.delete(ORGTYPE, null, null) > 0;
	}

	/**
	 * Upserts one available-publication row keyed by publishedId, storing title and password
	 * through setEncryptedCol. The result is the number of updated rows when the row existed and
	 * the new row id otherwise, so its meaning depends on the path taken.
	 */
	public long loadAvailOrgPublications(Integer publishedId, Integer orgId,
			String pubGUId, Integer version, String appStatusCode,
			String pubTitle, String pubDate, String authType, Integer creator,
			String created, Integer updater, String updated, String pubPass) {
		ContentValues values = new ContentValues();
		values.put(PUBLISHEDID, publishedId);
		values.put(ORGID, orgId);
		values.put(PUBGUID, pubGUId);
		values.put(VERSION, version);
		// RELPUBSAVAILTOORG receives publishedId as well.
		values.put(RELPUBSAVAILTOORG, publishedId);
		setEncryptedCol( values, PUBTITLE, pubTitle);
		values.put(PUBDATE, pubDate);
		values.put(AUTHTYPE, authType);
		values.put(CREATOR, creator);
		values.put(CREATED, created);
		values.put(UPDATER, updater);
		values.put(UPDATED, updated);
		values.put(APPSTATUSCODE, appStatusCode);
		setEncryptedCol( values, PASSWORD, pubPass);
		// publishedId is unboxed for Integer.toString, so a null publishedId throws
		// NullPointerException here.
		Cursor msgCur = db.query(PUBSAVAILABLE,
				new String[] { PUBLISHEDID }, PUBLISHEDID + "=?",
				new String[] { Integer.toString(publishedId) }, null, null,
				null);
		
		long returnInt;

		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(PUBSAVAILABLE, values,
					PUBLISHEDID + "=" + publishedId, null);

		} else {
			returnInt =  db.insert(PUBSAVAILABLE, null, values);

		}

		msgCur.close();
		return returnInt;
	}

	/**
	 * Builds the same values as loadAvailOrgPublications, but when a row with this publishedId
	 * exists it empties the whole available-publications table through deleteAvailOrgPublications
	 * before inserting, leaving only this row in that case.
	 */
	public long loadAvailSubCatOrgPublications(Integer publishedId,
			Integer orgId, String pubGUId, Integer version,
			String appStatusCode, String pubTitle, String pubDate,
			String authType, Integer creator, String created, Integer updater,
			String updated, String pubPass) {
		ContentValues values = new ContentValues();
		values.put(PUBLISHEDID, publishedId);
		values.put(ORGID, orgId);
		values.put(PUBGUID, pubGUId);
		values.put(VERSION, version);
		values.put(RELPUBSAVAILTOORG, publishedId);
		setEncryptedCol( values, PUBTITLE, pubTitle);
		values.put(PUBDATE, pubDate);
		values.put(AUTHTYPE, authType);
		values.put(CREATOR, creator);
		values.put(CREATED, created);
		values.put(UPDATER, updater);
		values.put(UPDATED, updated);
		values.put(APPSTATUSCODE, appStatusCode);
		setEncryptedCol( values, PASSWORD, pubPass);
		Cursor msgCur = db.query(PUBSAVAILABLE,
				new String[] { PUBLISHEDID }, PUBLISHEDID + "=?",
				new String[] { Integer.toString(publishedId) }, null, null,
				null);

		
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			deleteAvailOrgPublications();
			returnInt = db.insert(PUBSAVAILABLE, null, values);
		} else {
			returnInt = db.insert(PUBSAVAILABLE, null, values);
		}
		msgCur.close();
		return returnInt;
		
		
	}

	/**
	 * Removes every available-publication row; true when at least one was removed.
	 */
	public boolean deleteAvailOrgPublications() {
		return db.delete(PUBSAVAILABLE, null, null) > 0;
	}

	/**
	 * Moves existing plain data into the X_ columns for publications, events, report specs,
	 * contacts and banners, one table after another. Each row is read through dbGetString, which
	 * already prefers a filled X_ column, so a second run re-encrypts the same values. Binary
	 * values come back as Base64 and are decoded before setEncryptedBlob, and each row's plain
	 * columns are set to empty strings in the same update.
	 */
	public void encryptPublication() {

		Cursor pubCsr = fetchAllPublications();
		
		if (pubCsr != null && pubCsr.getCount() > 0 && pubCsr.moveToFirst()) {
			while (!pubCsr.isAfterLast()) {

				ContentValues values = new ContentValues();

				// An empty IMAGEDATA decodes to zero bytes, so setEncryptedBlob puts NULL in both
				// image columns for that row.
				String imageData = dbGetString(pubCsr, "IMAGEDATA");
				Log.v("encPub", "Pub Image Data:" + imageData);
				String password = dbGetString(pubCsr, "PASSWORD");
				String orgName = dbGetString(pubCsr, "ORGNAME");
				String pubTitle = dbGetString(pubCsr, "PUBTITLE");
				String pubDetail = dbGetString(pubCsr, "PUBDETAIL");
				String contentOwnership = dbGetString(pubCsr, "CONTENTOWNERSHIP");
				String refPass = dbGetString(pubCsr, REFPASS);
				
				Log.v("encryptPub 1stpass","pub content retrieved");

				int colIdx = pubCsr.getColumnIndex("PUBID");
				int pubId = pubCsr.getInt(colIdx);

				setEncryptedBlob( values, IMAGEDATA, Base64.decode(imageData, Base64.NO_WRAP));
				setEncryptedCol( values, PASSWORD, password);
				setEncryptedCol( values, ORGNAME, orgName);
				setEncryptedCol( values, PUBTITLE, pubTitle);
				setEncryptedCol( values, PUBDETAIL, pubDetail);
				setEncryptedCol( values, CONTENTOWNERSHIP, contentOwnership);
				setEncryptedCol( values, REFPASS, refPass);
				
				Log.v("encryptPub 1stpass","enc pub content encrypted");

				// clean up unencrypted copy
				
				values.put("IMAGEDATA", "");
				// These keys overwrite the ones setEncryptedCol and setEncryptedBlob already put,
				// because both derive the plain key by upper-casing; the IMAGEDATA put just above
				// therefore turns the NULL from setEncryptedBlob into an empty string.
				values.put("PASSWORD", "");
				values.put("ORGNAME", "");
				values.put("PUBTITLE", "");
				values.put("PUBDETAIL", "");
				values.put("CONTENTOWNERSHIP", "");
				values.put(REFPASS, "");
				
				Log.v("encryptPub 1stpass","unenc pub content blanked");
				
				// Matched on PUBID; every row sharing that PUBID receives the values built from
				// this row.
				db.update(PUBLICATION, values, PUBID + "=" + pubId, null);
				
				pubCsr.moveToNext();
			}

		}
		pubCsr.close();
		
		Cursor evtCsr = fetchAllEvents();

		if (evtCsr != null && evtCsr.getCount() > 0 && evtCsr.moveToFirst()) {
			while (!evtCsr.isAfterLast()) {
				
				ContentValues values = new ContentValues();				

				// EVENTID is read directly with getInt because it has no X_ companion.
				int colIdx = evtCsr.getColumnIndex("EVENTID");
				int eventID = evtCsr.getInt(colIdx);

				String eventDescription = dbGetString(evtCsr, "EVENTDESCRIPTION");
				String responderHtml = dbGetString(evtCsr, RESPONDERHTML);
				String eventName = dbGetString(evtCsr, "EVENTNAME");
				String diagramData = dbGetString(evtCsr, "DIAGRAMDATA");
				Log.v("encPub","Event Diagram Data: " + diagramData);
				String imageData = dbGetString(evtCsr, "IMAGEDATA");
				Log.v("encPub","Event Image Data: " + imageData);
				
				Log.v("encryptPub 1stpass","event content retrieved");
				
				// A missing diagram or image gives an empty Base64 string, decoded to zero bytes,
				// which sets both of its columns to NULL in setEncryptedBlob before the empty
				// strings below replace the plain ones.
				setEncryptedBlob( values, DIAGRAMDATA, Base64.decode(diagramData, Base64.NO_WRAP));
				setEncryptedBlob( values, IMAGEDATA, Base64.decode(imageData, Base64.NO_WRAP));
				setEncryptedCol( values, EVENTDESCRIPTION, eventDescription);
				setEncryptedCol( values, RESPONDERHTML, responderHtml);
				setEncryptedCol( values, EVENTNAME, eventName);
				
				Log.v("encryptPub 1stpass","enc event content encrypted");

				values.put("EVENTDESCRIPTION", "");
				values.put(RESPONDERHTML, "");
				values.put("EVENTNAME", "");
				values.put("DIAGRAMDATA","");
				values.put("IMAGEDATA","");
				
				
				Log.v("encryptPub 1stpass","unenc event content blanked");
				
				// Matched on eventID; rows sharing that id all receive these values.
				db.update(EVENT, values, "eventID=" + eventID, null);
				
				evtCsr.moveToNext();
			
			}
		}
		evtCsr.close();
		
		// report spec
		
		Cursor rptCsr = fetchAllReportSpec();
		
		if (rptCsr != null && rptCsr.getCount() > 0 && rptCsr.moveToFirst()) {
			while (!rptCsr.isAfterLast()) {
				
				ContentValues values = new ContentValues();
				
				// Report specs are keyed by EVENTID in the update below, as in loadReportSpec.
				int colIdx = rptCsr.getColumnIndex("EVENTID");
				int eventID = rptCsr.getInt(colIdx);
				
				String reportSpec = dbGetString(rptCsr, "INCIDENTSPEC");
				
				Log.v("encryptPub 1stpass","rptSpec content retrieved");
				
				setEncryptedCol( values, INCIDENTSPEC, reportSpec);
				
				Log.v("encryptPub 1stpass","enc rptSpec content encrypted");

				values.put("INCIDENTSPEC", "");
				
				Log.v("encryptPub 1stpass","unenc rptSpec content blanked");
				
				db.update(REPORTSPEC, values, "eventID=" + eventID, null);
				
				rptCsr.moveToNext();
				
			}
		}
		rptCsr.close();
		
		// contacts
		
		Cursor conCsr = fetchAllContactInfo();
		
		if (conCsr != null && conCsr.getCount() > 0 && conCsr.moveToFirst()) {
			while (!conCsr.isAfterLast()) {
				
				ContentValues values = new ContentValues();
				
				// Contacts are matched by RELCONTACTTOEVENT, the same key loadEventContact upserts
				// on.
				int colIdx = conCsr.getColumnIndex("RELCONTACTTOEVENT");
				int relContactToEvent = conCsr.getInt(colIdx);
				
				String responderName = dbGetString(conCsr, "RESPONDERNAME");
				String instructions = dbGetString(conCsr, "INSTRUCTIONS");
				String commMethodDescr = dbGetString(conCsr, "COMMMETHODDESCR");
				String responderOrganization = dbGetString(conCsr, "RESPONDERORGANIZATION");
				String commNumOrAddr = dbGetString(conCsr, "COMMNUMORADDR");
				String responderTitle = dbGetString(conCsr, "RESPONDERTITLE");
				
				Log.v("encryptPub 1stpass","contact content retrieved");
				
				setEncryptedCol( values, RESPONDERNAME, responderName);
				setEncryptedCol( values, INSTRUCTIONS, instructions);
				setEncryptedCol( values, COMMMETHODDESCR, commMethodDescr);
				setEncryptedCol( values, RESPONDERORGANIZATION, responderOrganization);
				setEncryptedCol( values, COMMNUMORADDR, commNumOrAddr);
				setEncryptedCol( values, RESPONDERTITLE, responderTitle);
				
				Log.v("encryptPub 1stpass","enc contact content encrypted");

				values.put("RESPONDERNAME", "");
				values.put("INSTRUCTIONS", "");
				values.put("COMMMETHODDESCR", "");
				values.put("RESPONDERORGANIZATION", "");
				values.put("COMMNUMORADDR", "");
				values.put("RESPONDERTITLE", "");
				
				Log.v("encryptPub 1stpass","unenc contact content blanked");
				
				db.update(CONTACT, values, RELCONTACTTOEVENT + "=" + relContactToEvent, null);
				
				conCsr.moveToNext();
				
			}
		}
		conCsr.close();
		
		// banners
		
		Cursor banCsr = fetchBannerInfo();
		
		if (banCsr != null && banCsr.getCount() > 0 && banCsr.moveToFirst()) {
			while (!banCsr.isAfterLast()) {
				
				ContentValues values = new ContentValues();
				
				// Banners are matched by their GUID string, bound as a parameter in the update
				// below.
				String bannerGUID = dbGetString(banCsr, BANNERGUID);
				
				String imageData = dbGetString(banCsr, "IMAGEDATA");
				
				Log.v("encPub","Banner Image Data: " + imageData);
				
				Log.v("encryptPub 1stpass","banner content retrieved");
				
				setEncryptedBlob( values, IMAGEDATA, Base64.decode(imageData, Base64.NO_WRAP) );
				
				Log.v("encryptPub 1stpass","enc banner content encrypted");

				values.put("IMAGEDATA", "");
				
				Log.v("encryptPub 1stpass","unenc banner content blanked");
				
				db.update(BANNER, values, "bannerGUID=?", new String[] {bannerGUID});
				
				banCsr.moveToNext();
				
			}
		}
		banCsr.close();
		
		
	}
	
	/**
	 * Upserts one publication keyed by PUBID with its display, auth, watermark, library and menu
	 * fields. Title, detail, password, org name, content ownership and reference password go
	 * through setEncryptedCol and the image through setEncryptedBlob, while the watermark is
	 * stored as given. UPDATEAVAILABLE is always reset to N, and the result is the updated row
	 * count or the new row id.
	 */
	public long loadOrgPublication(Integer pubId, String pubTitle,
			String pubDetail, Integer orgId, Integer version,
			String appStatusCode, String lastUpdate, Integer imageID,
			String imageIDFormat, String imageIDDescription, byte[] imageData,
			String boldColor, String muteColor, String borderColor,
			String textColor, String authType, String password, String orgName,
			String pubGUId, Integer publishedId,
			String colorBox, String contentOwnership, 
			String gradientBGFlag, String planExpiration,
			byte[] watermarkData, String watermarkDescr, String watermarkPosition, String watermarkType,
			String layout, Integer sequence,
			String refGuid, String refPass, String IsLibraryFlag, String DependPubGUIDlist, String CustomMenu) {
		ContentValues values = new ContentValues();
		values.put(PUBID, pubId);
		
		setEncryptedCol( values, PUBTITLE, pubTitle);
		setEncryptedCol( values, PUBDETAIL, pubDetail);
	
		
		values.put(ORGID, orgId);
		values.put(VERSION, version);
		values.put(APPSTATUSCODE, appStatusCode);
		values.put(LASTUPDATE, lastUpdate);
		values.put(IMAGEID, imageID);
		values.put(IMAGEFORMAT, imageIDFormat);
		values.put(IMAGEDESCR, imageIDDescription);
		setEncryptedBlob( values, IMAGEDATA, imageData);
		
		values.put(BOLDCOLOR, boldColor);
		values.put(MUTECOLOR, muteColor);
		values.put(BORDERCOLOR, borderColor);
		values.put(TEXTCOLOR, textColor);
		values.put(AUTHTYPE, authType);
		
		setEncryptedCol( values, PASSWORD, password);
		setEncryptedCol( values, ORGNAME, orgName);

		values.put(PUBGUID, pubGUId);
		values.put(PUBLISHEDID, publishedId);
		values.put(COLORBOX, colorBox);
		setEncryptedCol( values, CONTENTOWNERSHIP, contentOwnership);
		values.put(GRADIENTBGFLAG, gradientBGFlag);
		
		values.put(PLANEXPIRATION, planExpiration);
		
		values.put(WATERMARKDATA, watermarkData);
		values.put(WATERMARKDESCR, watermarkDescr);
		values.put(WATERMARKPOSITION, watermarkPosition);
		values.put(WATERMARKTYPE, watermarkType);
		
		values.put(LAYOUT, layout);
		
		values.put("UPDATEAVAILABLE","N");
		
		values.put(REFGUID, refGuid);
		setEncryptedCol( values, REFPASS, refPass);
		
		values.put(ISLIBRARYFLAG, IsLibraryFlag);
		values.put(DEPENDPUBGUIDLIST, DependPubGUIDlist);
		
		values.put(CUSTOMMENU, CustomMenu);
		
		// sequence is unboxed, so null throws NullPointerException; a positive value is always
		// stored, while zero or less leaves SEQUENCE untouched on update and is replaced by a
		// count on insert.
		if (sequence > 0) {
			values.put(SEQUENCE, sequence);
		}
		Cursor msgCur = db.query(PUBLICATION, new String[] { PUBID },
				PUBID + "=?", new String[] { Integer.toString(pubId) }, null,
				null, null);
		
		long returnInt;

		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(PUBLICATION, values, PUBID + "=" + pubId,
					null);

		} else {
			// A new row without a usable sequence goes to the end: with 3 publications stored,
			// SEQUENCE becomes 4.
			if (sequence <= 0) {
	        	Cursor curCount = db.query( PUBLICATION, new String[] { PUBID }, null, new String[] {} , null, null, null );
	        	int numPlans = 0;
	        	if (curCount != null) {	        	
	        		numPlans = curCount.getCount();
	        	}
	        	curCount.close();
	        	values.put(SEQUENCE, numPlans + 1 );
	        }
			returnInt = db.insert(PUBLICATION, null, values);
		}
		
		msgCur.close();
		return returnInt;
	}
	
	/**
	 * Adds a library placeholder publication when none exists, with title Library, ORGID -1 so
	 * fetchLoadingPubs picks it up, version 1, grid layout and SEQUENCE at the end. Returns the
	 * new row id, or 0 when a row for the lower-cased GUID is already there, in which case nothing
	 * is written.
	 */
	public long loadingUserLib( String pubGUID, String refGUID, 
			String refPass, String authType ) {
		
		long returnInt = 0;
		
		Cursor csr = fetchPubByPubGUID( pubGUID.toLowerCase() );
		if (csr.getCount() == 0 ) {
			ContentValues values = new ContentValues();
			setEncryptedCol(values, PUBTITLE, "Library");
			values.put(PUBGUID, pubGUID);
			// Any authType starting with user, in any case, is stored as refugis and every other
			// value as refpass; a null authType or refGUID throws NullPointerException.
			values.put(AUTHTYPE, authType.toLowerCase().startsWith("user") ? "refugis" : "refpass" );
			setEncryptedCol( values, PASSWORD, "not needed");
			setEncryptedCol( values, REFPASS, refPass);  
			values.put(REFGUID, refGUID.toLowerCase());
			values.put(VERSION, 1 );
			values.put(LAYOUT, "grid" );
			values.put(ORGID, -1 );
			values.put("UPDATEAVAILABLE", "N" );
			
			Cursor curCount = db.query( PUBLICATION, new String[] { PUBID }, null, new String[] {} , null, null, null );
        	int numPlans = 0;
        	if (curCount != null) {	        	
        		numPlans = curCount.getCount();
        	}
        	curCount.close();
        	// Same end-of-list rule as loadOrgPublication: the current row count plus one.
        	values.put("SEQUENCE", numPlans + 1 );
			
			returnInt = db.insert(PUBLICATION, null, values);
			
		}
		csr.close();
		
		return returnInt;
		
	}

	/**
	 * Replaces or adds a user-entered publication. When the GUID already exists, its SEQUENCE is
	 * kept and deletePubEvent removes the old row with its events and report specs before a fresh
	 * row is inserted; otherwise the new row goes to the end. ORGID comes from bogusOrgID, and the
	 * result is the new row id.
	 */
	public long loadingUserPub(String pubTitle, String pubGUId, String authType,
			String password, Integer version, Integer bogusOrgID) {

		int sequence = -1;
		
		Cursor csr = fetchPubByPubGUID(pubGUId);
		if (csr.getCount() > 0) {
			csr.moveToFirst();
			String strSeq = dbGetString(csr, "SEQUENCE");
			Log.v("loading user pub","sequence is" + strSeq);
			// A SEQUENCE that is empty or not numeric makes parseInt throw NumberFormatException
			// before anything is deleted.
			sequence = Integer.parseInt(strSeq);
			deletePubEvent(pubGUId);
		}
		csr.close();

		ContentValues values = new ContentValues();
		
		setEncryptedCol( values, PUBTITLE, pubTitle );
		values.put(PUBGUID, pubGUId);
		values.put(AUTHTYPE, authType);
		setEncryptedCol( values, PASSWORD, password );
		values.put(VERSION, version);
		values.put(LAYOUT, "grid" );
		values.put(ORGID, bogusOrgID );
		values.put("UPDATEAVAILABLE", "N" );
		
		// -1 marks that no earlier row existed; a stored sequence of 0 is kept as 0.
		if (sequence > -1) {
			values.put("SEQUENCE", sequence);
		} else {
			Cursor curCount = db.query( PUBLICATION, new String[] { PUBID }, null, new String[] {} , null, null, null );
        	int numPlans = 0;
        	if (curCount != null) {	        	
        		numPlans = curCount.getCount();
        	}
        	curCount.close();
        	values.put("SEQUENCE", numPlans + 1 );
        }
      	  	
		return db.insert(PUBLICATION, null, values);
	

	}

	/**
	 * Deletes every publication row without touching events or report specs.
	 */
	public boolean deleteOrgPublication() {
		return db.delete(PUBLICATION, null, null) > 0;
	}

	/**
	 * Upserts one event keyed by eventId. Description, name and responder HTML go through
	 * setEncryptedCol; diagram, image and action image through setEncryptedBlob; CONTACTLIST and
	 * the remaining columns are stored plain. Returns the updated row count or the new row id.
	 */
	public long loadEvents(Integer eventId, Integer relEventToPub,
			String imageDescr, String diagramType, String diagramDescr,
			String eventDescription, String imageType, String eventName,
			byte[] diagramData, byte[] imageData, Integer sequence, String diagramLabel, 
			byte[] contactList, String actionImageDescr, String actionImageType, byte[] actionImageData, 
			String responderHTML, String altAction, String formGUID,
			String eventType) {
		ContentValues values = new ContentValues();
		values.put(EVENTID, eventId);
		values.put(RELEVENTTOPUB, relEventToPub);
		values.put(IMAGEDESCR, imageDescr);
		values.put(DIAGRAMTYPE, diagramType);
		values.put(DIAGRAMDESCR, diagramDescr);
		setEncryptedCol( values, EVENTDESCRIPTION, eventDescription );
		values.put(IMAGETYPE, imageType);
		setEncryptedCol( values, EVENTNAME, eventName );
		setEncryptedBlob( values, DIAGRAMDATA, diagramData );
		setEncryptedBlob( values, IMAGEDATA, imageData );
        values.put(SEQUENCE, sequence);
        values.put(DIAGRAMLABEL, diagramLabel);
        values.put("CONTACTLIST", contactList);
        values.put("ACTIONIMAGEDESCR", actionImageDescr);
        values.put("ACTIONIMAGETYPE", actionImageType);
        // The literal name upper-cases to ACTIONIMAGEDATA, so the encrypted bytes land in
        // X_ACTIONIMAGEDATA, the column getActionImageData reads.
        setEncryptedBlob( values, "ACTIONIMAGEDATA", actionImageData );
        
        setEncryptedCol( values, RESPONDERHTML, responderHTML);
        
        values.put(ALTACTION, altAction);
        values.put(FORMGUID, formGUID);
        values.put(EVENTTYPE, eventType);

		Cursor msgCur = db.query(EVENT, new String[] { EVENTID },
				EVENTID + "=?", new String[] { Integer.toString(eventId) },
				null, null, null);
		
		long returnInt;

		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(EVENT, values, EVENTID + "=" + eventId,
					null);

		} else {
			returnInt = db.insert(EVENT, null, values);

		}

		msgCur.close();
		return returnInt;

	}

	/**
	 * Deletes all events across every publication.
	 */
	public boolean deleteEvents() {
		return db.delete(EVENT, null, null) > 0;
	}

	/**
	 * Returns the children of an org type, matched on pOrgTypeId; the unpositioned cursor is the
	 * caller's to close.
	 */
	public Cursor fetchOrgTypeInfo(Integer orgTypeId) {
		String[] columns = { "_id", IMAGEDATA, "X_imageData", ORGTYPENAME, CURPUBCOUNT, ORGTYPEID,
				PORGTYPEID };
		Cursor queryCur = db.query(ORGTYPE, columns, PORGTYPEID+"=" + orgTypeId, null,
				null, null, null);
		return queryCur;

	}

	/**
	 * Events of one publication ordered by SEQUENCE, with both image columns and both name columns
	 * for dbGetString.
	 */
	public Cursor fetchAvailEvents(Integer pubId) {
		String[] columns = { "_id", IMAGETYPE, IMAGEDATA, "X_imageData", RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName",
				SEQUENCE, "altAction", "eventType" };
		Cursor queryCur = db.query(EVENT, columns, RELEVENTTOPUB+"=" + pubId, null,
				null, null, SEQUENCE);
		return queryCur;
	}

	/**
	 * Same columns filtered by EVENTID instead of by publication.
	 */
	public Cursor fetchAvailEventsbyEventId(Integer eventID) {
		String[] columns = { "_id", IMAGETYPE, IMAGEDATA, "X_imageData", RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName",
				SEQUENCE, "altAction", "eventType" };
		Cursor queryCur = db.query(EVENT, columns, EVENTID+"=" + eventID, null,
				null, null, SEQUENCE);
		return queryCur;
	}

	/**
	 * All events ordered by eventID with each plain column and its X_ companion, the set
	 * encryptPublication walks through.
	 */
	public Cursor fetchAllEvents() {
		return db.query(EVENT, new String[] { "_id", EVENTID, SEQUENCE,
				RELEVENTTOPUB, IMAGEDESCR, DIAGRAMTYPE, DIAGRAMDESCR,
				EVENTDESCRIPTION, IMAGETYPE, EVENTNAME, DIAGRAMDATA,
				IMAGEDATA, DIAGRAMLABEL, "CONTACTLIST", "ACTIONIMAGEDATA", "ACTIONIMAGEDESCR", "ACTIONIMAGETYPE", 
				RESPONDERHTML, ALTACTION,
				X_EVENTDESCRIPTION, X_DIAGRAMDATA, X_RESPONDERHTML, X_EVENTNAME, X_ACTIONIMAGEDATA, X_IMAGEDATA }, null,
				null, null, null, "eventID");
	}

	/**
	 * All contacts ordered by SEQUENCE with their plain and X_ text columns.
	 */
	public Cursor fetchAllContactInfo() {
		return db.query(CONTACT, new String[] { "_id", SEQUENCE,
				RELCONTACTTOEVENT, "responderOrganization", COMMMETHODDESCR,
				INSTRUCTIONS, RESPONDERNAME, COMMNUMORADDR, RESPONDERTITLE, CONTACTLIST,
				X_RESPONDERNAME, X_INSTRUCTIONS, X_COMMMETHODDESCR, X_RESPONDERORGANIZATION, X_COMMNUMORADDR, X_RESPONDERTITLE }, null, null,
				null, null, SEQUENCE);
	}

	/**
	 * Upserts contact text keyed by RELCONTACTTOEVENT, each field through setEncryptedCol. Because
	 * the key is the event, a second call for the same event overwrites the existing row instead
	 * of adding another contact.
	 */
	public long loadEventContact(Integer contactEventId,
			String responderOrganization, String commMethodDescr,
			String instructions, String responderName, String commNumOrAddr,
			String responderTitle, Integer sequence) {
		ContentValues values = new ContentValues();
		values.put(RELCONTACTTOEVENT, contactEventId);
		setEncryptedCol( values, RESPONDERORGANIZATION, responderOrganization);
		setEncryptedCol( values, COMMMETHODDESCR, commMethodDescr);
		setEncryptedCol( values, INSTRUCTIONS, instructions);
		setEncryptedCol( values, RESPONDERNAME, responderName);
		setEncryptedCol( values, COMMNUMORADDR, commNumOrAddr);
		setEncryptedCol( values, RESPONDERTITLE, responderTitle);
		
		values.put(SEQUENCE, sequence);
		Cursor msgCur = db.query(CONTACT, new String[] { RELCONTACTTOEVENT },
				RELCONTACTTOEVENT + "=?", new String[] { Integer
						.toString(contactEventId) }, null, null, null);
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(CONTACT, values, RELCONTACTTOEVENT + "="
					+ contactEventId, null);

		} else {
			returnInt = db.insert(CONTACT, null, values);

		}

		msgCur.close();
		return returnInt;
		

	}

	/**
	 * Deletes every contact row; deleteEventContactList does the same.
	 */
	public boolean deleteEventContact() {
		return db.delete(CONTACT, null, null) > 0;

	}
	
	/**
	 * Uses the same RELCONTACTTOEVENT key, so it updates the row loadEventContact wrote, or
	 * creates one, and sets only CONTACTLIST, stored plain.
	 */
	public long loadEventContactList(Integer contactEventId, byte[] contactListAsByte) {
		ContentValues values = new ContentValues();
		values.put(RELCONTACTTOEVENT, contactEventId);
		values.put(CONTACTLIST, contactListAsByte);
		
		Cursor msgCur = db.query(CONTACT, new String[] { RELCONTACTTOEVENT },
				RELCONTACTTOEVENT + "=?", new String[] { Integer
						.toString(contactEventId) }, null, null, null);
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(CONTACT, values, RELCONTACTTOEVENT + "="
					+ contactEventId, null);

		} else {
			returnInt = db.insert(CONTACT, null, values);

		}

		msgCur.close();
		return returnInt;
		

	}

	public boolean deleteEventContactList() {
		return db.delete(CONTACT, null, null) > 0;

	}
	
	/**
	 * Joins available publications with org types and keeps rows where both orgId and orgTypeId
	 * equal the given id, with DISTINCT dropping repeated rows the join produces.
	 */
	public Cursor fetchOrgTypePub(Integer orgTypeId) {

		String[] columns = { "cgo.orgTypeName", "cgp.version", "cgp._id",
				"cgp.PUBDATE", "cgp.publishedId", "cgp.pubGUId",
				"cgp.pubTitle", "cgp.orgId", "cgp.appStatusCode",
				"cgp.authType" };
		String whereClause = "orgId=" + orgTypeId + " AND orgTypeId="
				+ orgTypeId;
		Cursor queryCur = db.query(true, PUBSAVAILABLE + " cgp INNER JOIN "
				+ ORGTYPE + " cgo", columns, whereClause, null, null, null,
				null, null);
		return queryCur;
	}

	/**
	 * Detail of one event, including both description and both responder HTML columns so
	 * dbGetString can decrypt them.
	 */
	public Cursor fetchPubEventInfo(Integer eventId) {
		String[] columns = { "_id", DIAGRAMTYPE, EVENTDESCRIPTION, X_EVENTDESCRIPTION, DIAGRAMDESCR,
				RELEVENTTOPUB, EVENTNAME, "X_eventName", CONTACTLIST, DIAGRAMLABEL, "ACTIONIMAGETYPE", RESPONDERHTML, X_RESPONDERHTML, FORMGUID };
		Cursor queryCur = db.query(EVENT, columns, EVENTID+"=" +
				eventId, null,
				null, null, null);
		return queryCur;

	}
	
	/**
	 * EVENTNAME has no X_ column in this cursor, so dbGetString on it reads only the plain value.
	 */
	public Cursor fetchEventFormGuid(Integer eventID) {
		Cursor qCur = db.query(
				EVENT,
				new String[] { FORMGUID, "RELEVENTTOPUB", "EVENTNAME" },
				EVENTID + "=" + eventID, null, 
				null,null, null);
		return qCur;	
	} 

	/**
	 * Deletes publications by PUBLISHEDID only; their events stay.
	 */
	public boolean deletePublication(Integer publishedId) {
		return db.delete(PUBLICATION, PUBLISHEDID + "=" + publishedId, null) > 0;
	}

	public boolean deletePublication(String PubGUID) {
		// deletePubEvent already removes the publication row itself
		boolean deleted = deletePubEvent(PubGUID);
		// The second delete normally finds nothing, so the result is true when either call removed
		// a row.
		return db.delete(PUBLICATION, PUBGUID + "= ?", new String[] { String.valueOf(PubGUID) }) > 0 || deleted;
	}

	/**
	 * Removes the matching publication first; the returned flag reflects only the
	 * available-publications delete.
	 */
	public boolean deletePubAvailable(Integer publishedId) {
		this.deletePublication(publishedId);
		return db
				.delete(PUBSAVAILABLE, PUBLISHEDID + "=" + publishedId, null) > 0;
	}

	/**
	 * Removes every publication carrying the ORGID -1 marker written by setUpdatingPub and
	 * loadingUserLib.
	 */
	public boolean deleteAllPendingPublications() {
		return db.delete( PUBLICATION, ORGID + " = -1 ", null ) > 0;
	}
	
	/**
	 * Resolves the PUBID of this GUID, deletes that publication's report specs and events, then
	 * the publication row itself. When no publication matches, PubID stays empty and only the
	 * final delete runs, which finds nothing and returns false.
	 */
	public boolean deletePubEvent(String PubGUID) {
		String PubID = "";
		Cursor csr = this.fetchPubByPubGUID(PubGUID);
		
		if (csr.getCount() > 0 && csr.moveToFirst()) {
			PubID = dbGetString(csr, "PUBID");
		}
		
		csr.close();
		
		if (PubID.length() > 0) {
			db.delete(REPORTSPEC, "PUBID=" + PubID, null);
			db.delete(EVENT, "RELEVENTTOPUB=" + PubID, null);
		}
		
		return db.delete(PUBLICATION, PUBGUID + "= ?", new String[] { String.valueOf(PubGUID) }) > 0;
	}

	/**
	 * Rebuilds a Java-serialized object from bytes; any IOException or ClassNotFoundException
	 * yields null, and a null array throws NullPointerException.
	 */
	public Object toObject(byte[] bytes) {
        Object obj = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream (bytes);
            ObjectInputStream ois = new ObjectInputStream (bis);
            obj = ois.readObject();
        } catch (IOException ex) {
        } catch (ClassNotFoundException ex) {
        }
        return obj;
    }
	
	/**
	 * Builds a text summary of a cursor for logging: a count line, then one line per column, with
	 * names listed only when the cursor has rows; otherwise each column adds just an empty line.
	 */
	public String dbCursorInfo( Cursor csr ) {
		
		StringBuilder sb = new StringBuilder();
		
		if (csr.getCount() > 0) {
			sb.append( "cursor rows=" + csr.getCount() + " cols=" + csr.getColumnCount() + "\n");
		} else {
			sb.append( "cursor has no rows" );
		}
		
		for(int i=0;i<csr.getColumnCount();i++) {
			if (csr.getCount() > 0) {
				try {
					sb.append("    " + "colname(" + (i+1) + ")=" + csr.getColumnName(i) );
				} catch (Exception ex) {
					Log.v("dbCursorInfo", "error: " + ex.getMessage());
				}
			}
			
			sb.append( "\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Single read path for values that may be encrypted. With an X_ companion in the cursor, a
	 * filled X_ column is decrypted, text through getEncryptedCol and the five binary columns
	 * through getEncryptedBlob, and a NULL one falls back to the plain column; without a companion
	 * the plain column is read directly. Binary results come back as Base64 without line breaks.
	 */
	public String dbGetString ( Cursor csr, String colname ) {
		String retval = "";
		// returns colname value decrypted from column X_colname, if exists, 
		// else blob or other value from column colname
				
		int colIdx = csr.getColumnIndex(colname);
			
		// The companion is looked up as X_ plus the upper-cased name, so dbGetString(csr,
		// "imageData") uses X_IMAGEDATA; the cursor must include it for decryption to happen.
		int encColIdx = csr.getColumnIndex("X_" + colname.toUpperCase());
		
		if (encColIdx >= 0) {
			// encrypted column exists
			
			if (!csr.isNull(encColIdx)) {
				// enc col has a value
				
				if (colname.equalsIgnoreCase("IMAGEDATA") || colname.equalsIgnoreCase("DIAGRAMDATA")
						|| colname.equalsIgnoreCase("WATERMARKDATA") || colname.equalsIgnoreCase("CONTACTLIST") 
						|| colname.equalsIgnoreCase("ACTIONIMAGEDATA") ) {
					
					// binary col
					
					byte[] tval = getEncryptedBlob(csr, colname);
					
					if (tval != null) {
						
						// if the encrypted column decrypted to nothing, try
						// the unencrypted column
						if (tval.length == 0) {
							tval = getUnencryptedBlob(csr, colname);
						}
						
						if (tval.length > 0) {
							// Example: the bytes 0x01 0x02 0x03 become the four-character string
							// AQID.
							retval = Base64.encodeToString(tval, Base64.NO_WRAP);
						}
					}
					
				} else {
					// text col
					
					retval = getEncryptedCol(csr, colname);
					
				}
				
			} else {
				// enc col has null
				if (colname.equalsIgnoreCase("IMAGEDATA") || colname.equalsIgnoreCase("DIAGRAMDATA")
					|| colname.equalsIgnoreCase("WATERMARKDATA") || colname.equalsIgnoreCase("CONTACTLIST") 
					|| colname.equalsIgnoreCase("ACTIONIMAGEDATA")) {
					
					// binary col
					
					byte[] tval = getUnencryptedBlob(csr, colname);
					
					if (tval != null) {
						if (tval.length > 0) {
							retval = Base64.encodeToString(tval, Base64.NO_WRAP);
						}
					}
				} else {
					// text col
					
					retval = getUnencryptedCol(csr, colname);
				}
				
			}
			
		} else {
			// no encrypted column
			if (csr.isNull(colIdx)) {
				// A NULL plain column yields an empty string, as missing binary values do in the
				// other branches.
				retval = "";
			} else {
				
				if (colname.equalsIgnoreCase("IMAGEDATA") || colname.equalsIgnoreCase("DIAGRAMDATA")
						|| colname.equalsIgnoreCase("WATERMARKDATA") || colname.equalsIgnoreCase("CONTACTLIST") 
						|| colname.equalsIgnoreCase("ACTIONIMAGEDATA")) {
					
				
					// Only the five names tested above are treated as binary; any other column is
					// read with getString.
					byte[] tval = csr.getBlob(colIdx);
					
					if (tval != null && tval.length > 0) {
						retval = Base64.encodeToString(tval, Base64.NO_WRAP);
					}
				} else {
					retval = csr.getString(colIdx);
				}
			
			}
			
		}
		
		return retval;
		
	}
	
	/**
	 * Returns text from the plain column, matched by upper-cased name, when the X_ companion is
	 * absent or NULL, and the decryptF result of the companion otherwise; a NULL plain column
	 * gives null.
	 */
	private String getUnencryptedCol(Cursor csr, String colname) {

		String uval;
		
		String encColName = "X_" + colname.toUpperCase();
		
		int cidx = csr.getColumnIndex(encColName);
		
		if (cidx >= 0) {
			if (csr.isNull(cidx)) {
				// encrypted column is empty, read the unencrypted one
				uval = csr.getString(csr.getColumnIndex(colname.toUpperCase()));			
			} else {
				// decrypt the value from the encrypted column
							
				byte[] encVal = csr.getBlob(cidx);
				uval = mycrypto.decryptF(encVal);
			}
		} else {
			// no encrypted column, get unencrypted
			
			uval = csr.getString(csr.getColumnIndex(colname.toUpperCase()));
		}
				
		return uval;
	}
	
	/**
	 * Blob counterpart of getUnencryptedCol: plain bytes when the companion is NULL or absent,
	 * decryptBlob output otherwise; a NULL plain column gives null.
	 */
	private byte[] getUnencryptedBlob(Cursor csr, String colname) {

		byte[] uval;
		
		String encColName = "X_" + colname.toUpperCase();
		
		int cidx = csr.getColumnIndex(encColName);
		
		int uidx = csr.getColumnIndex(colname);
		
		if (cidx >= 0) {
			if (csr.isNull(cidx)) {
				uval = csr.getBlob(uidx);				
			} else {
				// decrypt the blob from the encrypted column
							
				uval = mycrypto.decryptBlob( csr.getBlob(cidx));
			}
		} else {
			// no encrypted column, get unencrypted
			
			uval = csr.getBlob(csr.getColumnIndex(colname.toUpperCase()));
		}
				
		return uval;
	}
	
	/**
	 * Prepares a text value for storage: the plain column always gets an empty string and the X_
	 * column gets the encryptF bytes. Null input, an empty string or an empty encryption result
	 * store NULL in the X_ column. Example: PUBTITLE with Fire plan puts PUBTITLE as an empty
	 * string and X_PUBTITLE as encryptF("Fire plan").
	 */
	private void setEncryptedCol(ContentValues cv, String colname, String value) {
		String encColName = "X_" + colname.toUpperCase();
		
		// write zero length string to destination non-enc column
		cv.put( colname.toUpperCase(), "" );
		
		if (value != null ) {
			if (value.length() > 0) {
				byte[] encrVal = mycrypto.encryptF(value);
				
				if (encrVal.length > 0) {
					// encrypted value > 0 
					cv.put( encColName, encrVal );
				} else {
					// encrypted value == 0
					cv.putNull( encColName );
				}
			} else {
				// string value == 0
				cv.putNull( encColName );
			}
		} else {
			// string value == null
			cv.putNull( encColName );
		}
	}

	
	/**
	 * Prepares a blob for storage: the plain column is always set to NULL, and the X_ column
	 * receives the encryptBlob output only for a non-empty array; null or zero-length input clears
	 * both. Unlike setEncryptedCol, the plain column gets NULL rather than an empty string.
	 */
	private void setEncryptedBlob( ContentValues cv, String colname, byte[] value ) {
		
		String encColname = "X_" + colname.toUpperCase();
				
		if ( value != null) {
			if (value.length > 0) {
				// clear the unencrypted column
				cv.putNull(colname.toUpperCase());
					
				// write encrypted data into encrypted column 
				byte[] encval = mycrypto.encryptBlob(value);
				cv.put( encColname, encval );
			} else {
				// blob length == 0
				cv.putNull( colname.toUpperCase() );
				cv.putNull( encColname );
			}
		} else {
			// blob is null
			cv.putNull( colname.toUpperCase() );
			cv.putNull( encColname );
		}
	}
	
	/**
	 * A cursor without the X_ column returns an empty string even when the plain column has a
	 * value, which is why dbGetString only calls this after finding the companion.
	 */
	public String getEncryptedCol(Cursor csr, String colname) {
		// returns only the decrypted value of the encrypted column, else empty string
		
		String encString="";
		
		String encColName = "X_" + colname.toUpperCase();
		
		int cidx = csr.getColumnIndex(encColName);
		
		if (cidx >= 0) {
			if (!csr.isNull(cidx)) {
				
				byte[] encVal = csr.getBlob(cidx);
				encString = mycrypto.decryptF(encVal);
			} 
		}
		
		return encString;
		
	}

	public byte[] getEncryptedBlob(Cursor csr, String colname) {
		// returns the decrypted value of the encrypted column, null if it is empty,
		// or the unencrypted blob when there is no encrypted column

		byte[] encBlob = null;
		String encColName = "X_" + colname.toUpperCase();
		
		int cidx = csr.getColumnIndex(encColName);
		
		if (cidx >= 0) {
			if (!csr.isNull(cidx)) {
				encBlob = mycrypto.decryptBlob( csr.getBlob(cidx));
			} 
		} else {
			Log.v("getEncryptedBlob","no encrypted column, returning unencrypted blob" );
			// getUnencryptedBlob also finds no companion and reads the plain column by upper-cased
			// name.
			encBlob = getUnencryptedBlob(csr, colname.toUpperCase());
		}

		return encBlob;
	}
	
	/**
	 * Shortens only strings longer than charLimit, HTML-escaping them before cutting, so the cut
	 * can fall inside an entity; shorter strings come back unescaped. Example: limit 5 and
	 * a<b>cdef (8 chars) becomes a&lt;b&gt;cdef, cut to a&lt;. A null string throws
	 * NullPointerException.
	 */
	private String dbTrimString( String s, Integer charLimit ) {
		
		if (s.length() > charLimit){
			String t = TextUtils.htmlEncode( s );
			s = t.substring(0, charLimit);
		}
		
		return s;
	}
	
	/**
	 * Returns true when the column is absent from the cursor as well as when it holds NULL.
	 */
	public boolean dbIsNull( Cursor csr, String colname ) {
		boolean retval = true;
		
		int colIdx = csr.getColumnIndex(colname);
		if (colIdx >= 0) {
			retval = csr.isNull(colIdx);
		}
		
		return retval;
	}

	/**
	 * Renders the current row as HTML table cells: NULL as --null--, the listed binary columns as
	 * --blob--, everything else trimmed by dbTrimString. An exception while reading a cell leaves
	 * that cell empty but still closed.
	 */
	private String dbDisplayOneRow( Cursor c, Integer charLimit ) {
		StringBuilder sb = new StringBuilder();
		
		for(int colOfst = 0; colOfst < c.getColumnCount(); colOfst++ ) {
			sb.append( "<td>" );
			
			try {
				if (c.isNull(colOfst)) {
					sb.append( "--null--" );
				} else {
					if (c.getColumnName(colOfst).equalsIgnoreCase( "ACTIONIMAGEDATA" )) {
						sb.append( "--blob--" );
					} else if (c.getColumnName(colOfst).equalsIgnoreCase( X_ACTIONIMAGEDATA )) {
						sb.append( "--blob--" );
					} else if (c.getColumnName(colOfst).equalsIgnoreCase( "DIAGRAMDATA" )) {
						sb.append( "--blob--" );
					} else if ( c.getColumnName(colOfst).equalsIgnoreCase( X_DIAGRAMDATA )) {
						sb.append("--blob--");
					} else if (c.getColumnName(colOfst).equalsIgnoreCase( "CONTACTLIST" )) {
						sb.append( "--blob--");
					} else if ( c.getColumnName(colOfst).equalsIgnoreCase( "IMAGEDATA" )) {
						sb.append("--blob--");
					} else if ( c.getColumnName(colOfst).equalsIgnoreCase( X_IMAGEDATA )) {
						sb.append("--blob--");
					} else if ( c.getColumnName(colOfst).equalsIgnoreCase( "WATERMARKDATA" )) {
						sb.append("--blob--");
					} else {
						sb.append( dbTrimString( c.getString(colOfst), charLimit ));
					}
					
				}
			} catch (Exception ex ) {
				
			}
			sb.append( "</td>" );
		}		

		return sb.toString();	
	}

	/**
	 * One cell per column name, used as the header row of the HTML dumps.
	 */
	private String dbDisplayTitleRow( Cursor c ) {
		StringBuilder sb = new StringBuilder();
		
		for(int colOfst = 0; colOfst < c.getColumnCount(); colOfst++ ) {
			sb.append( "<td>" );
			sb.append( c.getColumnName(colOfst));
			sb.append( "</td>" );
		}		

		return sb.toString();
	}
	/**
	 * Dumps up to rowLimit rows of a table as an HTML table with a caption row and a header row;
	 * an empty table contributes nothing. tableName is concatenated into the SQL, so it must be an
	 * existing table name such as one from sqlite_master.
	 */
	public String dbDisplayOneTable( String tableName, Integer rowLimit, Integer charLimit ) {
		StringBuilder sb = new StringBuilder();
		
		Cursor c = db.rawQuery("select * from " + tableName, null);
		
		if (c.moveToFirst()) {
			
			int rowNum = 0;
			
			sb.append( "<table " + "border=\"1\">" );
			
			sb.append( "<tr " + " colspan=\""+ c.getColumnCount() + "\">" );
			
			sb.append( tableName );
			
			sb.append( "</tr>" );
			sb.append( "<tr>" );
			
			sb.append( dbDisplayTitleRow( c ));
			sb.append( "</tr>" );
			
			while (true) {
				if (c.isAfterLast()) {
					break;
				} else {
					
					// Example: rowLimit 2 on a 5-row table renders the first two rows and stops;
					// rowLimit 0 renders only the caption and header.
					if (rowNum >= rowLimit) {
						break;
					} else {
					
						sb.append( "<tr>" );
						sb.append( dbDisplayOneRow( c, charLimit ) );
						sb.append( "</tr>" );
						c.moveToNext();
						rowNum++;
					}
				}
				
			}
			
			sb.append( "</table>" );
			
		}
		c.close();
		return sb.toString();
	}
	
	public boolean dbColumnExists( String tableName, String columnName ) {
		boolean retval = false;
		
		Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		
		if (c.moveToFirst()) {
		
			while (true) {
				if (c.isAfterLast()) {
					break;
				} else {
				
					String cname = c.getString(c.getColumnIndex("name"));
					
					// The loop keeps scanning after a match; the result can only change from false
					// to true.
					if (cname.equalsIgnoreCase(columnName)) {
						retval = true;
					}
				
					c.moveToNext();
				}
			}
			
		}
		c.close();
		
		return retval;
	}

	public String dbDisplayAllDBSchema() {
		StringBuilder sb = new StringBuilder() ;
		
		int firstTime = 0;
		
		Cursor t = db.rawQuery("select name from sqlite_master where type = 'table'", null );

		sb.append( "<h1>Database Schema</h1>\n" );
		
		sb.append( "<table border='1'>\n" );
		
		if (t.moveToFirst()) {
			while (true) {
				if(t.isAfterLast() ) {
					break;
				} else {
								
					String table_name = t.getString(t.getColumnIndex("name"));

					Cursor c = db.rawQuery("PRAGMA table_info(" + table_name + ")", null);
					
					if (c.moveToFirst() ) {
						firstTime++;
						
						if (firstTime == 1) {
							sb.append( "<tr>" );
							sb.append( "<td>TABLE NAME</td>" );
							sb.append( dbDisplayTitleRow(c));
							sb.append( "</tr>\n" );
						}

						while (true) {
							if (c.isAfterLast()) {
								break;
							} else {
								sb.append("<tr>" );
								sb.append( "<td>" + table_name + "</td>" );
								
								sb.append( dbDisplayOneRow( c, 255 ));
								
								sb.append("</tr>\n");
							
								c.moveToNext();
							}
						}
					}
					c.close();
										
					t.moveToNext();
				}
			}
			
			
		}
		sb.append( "</table>\n" );
		t.close();
		
		return sb.toString();
	}
	
	/**
	 * Concatenates dbDisplayOneTable for every table in sqlite_master, each preceded by its name.
	 */
	public String dbDisplayAllTables( Integer rowLimit, Integer charLimit ) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
		
		c.moveToFirst();
		while (true) {
			if (c.isAfterLast()) {
				break;
			} else {
				
				String tblName = c.getString(c.getColumnIndex("name"));
				
				sb.append("<p>");
				sb.append( tblName );
				sb.append(this.dbDisplayOneTable( tblName, rowLimit, charLimit ));
				sb.append("<p>");
				c.moveToNext();
			}
			
		}
		c.close();
		return sb.toString();
	}

	/**
	 * Upserts one variable keyed by the PUBGUID and VARNAME pair, stored plain; returns the update
	 * count or the new row id.
	 */
	public long loadPrivateVars( String PubGUID, String varName, String varValue) {
		ContentValues values = new ContentValues();
		
		values.put("PUBGUID", PubGUID);
		values.put("VARNAME", varName);
		values.put("VARVALUE", varValue);
		
		Cursor msgCur = db.query("CGPRIVATEVARS", new String[] { "PUBGUID", "VARNAME" },
				"PUBGUID=? and " + "VARNAME=?", new String[] { PubGUID, varName }, null, null, null);

		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update("CGPRIVATEVARS", values, "PUBGUID=? and VARNAME=?",
					new String[] { PubGUID, varName });

		} else {
			returnInt = db.insert("CGPRIVATEVARS", null, values);

		}

		msgCur.close();
		return returnInt;
		
	}

	/**
	 * Returns the matching variable rows unpositioned; String.valueOf turns a null argument into
	 * the text null, which is then what gets matched.
	 */
	public Cursor fetchPrivateVars( String PubGUID, String varName) {
        Cursor queryCur = db.query( "CGPRIVATEVARS", 
        		new String[] { "PUBGUID", "VARNAME", "VARVALUE" },
        		"PUBGUID=? and VARNAME=?",
        		new String[] { String.valueOf(PubGUID), String.valueOf(varName) },
                null,
                null,
                null);
        return queryCur;
	}

	/**
	 * Upserts a report spec keyed by eventId, with incidentSpec encrypted into X_INCIDENTSPEC;
	 * eventId is unboxed by Integer.toString, so it must not be null.
	 */
	public long loadReportSpec(Integer pubId, Integer eventId,
			Integer cancelCountdownSec, String alertText,
			String allowAnonymousYN, String getLocationYN, String incidentSpec) {

		ContentValues values = new ContentValues();
		values.put(PUBID, pubId);
		values.put(EVENTID, eventId);
		values.put(CANCELCOUNTDOWNSEC, cancelCountdownSec);
		values.put(ALERTTEXT, alertText);
		values.put(ALLOWANONYMOUSYN, allowAnonymousYN);
		values.put(GETLOCATIONYN, getLocationYN);
		
		setEncryptedCol( values, INCIDENTSPEC, incidentSpec);
		
		
		Cursor msgCur = db.query(REPORTSPEC, new String[] { EVENTID },
				EVENTID + "=?", new String[] { Integer.toString(eventId) },
				null, null, null);
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(REPORTSPEC, values, EVENTID + "=" + eventId,
					null);

		} else {
			returnInt = db.insert(REPORTSPEC, null, values);

		}

		msgCur.close();
		return returnInt;
		

	}
	/**
	 * Report spec for one event with both incident columns for dbGetString.
	 */
	public Cursor fetchReportSpec(Integer eventId) {
		String[] columns = { PUBID, EVENTID, CANCELCOUNTDOWNSEC, ALERTTEXT,
				ALLOWANONYMOUSYN, GETLOCATIONYN, INCIDENTSPEC, X_INCIDENTSPEC };
		Cursor queryCur = db.query(REPORTSPEC, columns, EVENTID+"=" +
				eventId, null,
				null, null, null);
		return queryCur;
	}
	/**
	 * All report specs ordered by EVENTID, the set encryptPublication migrates.
	 */
	public Cursor fetchAllReportSpec() {
		String[] columns = { PUBID, EVENTID, CANCELCOUNTDOWNSEC, ALERTTEXT,
				ALLOWANONYMOUSYN, GETLOCATIONYN, INCIDENTSPEC, X_INCIDENTSPEC };
		Cursor queryCur = db.query(REPORTSPEC, columns, null, null,
				null, null, EVENTID);
		return queryCur;
	}
	
	/**
	 * Stores the address in ENCACCTEMAILADDR as Base64 of its UTF-8 bytes through the single-row
	 * CGSettings upsert; getSettingsEmail reverses it. Base64.DEFAULT can add line breaks, which
	 * Base64.decode accepts. A null address throws NullPointerException.
	 */
	public long loadSettingsEmail(String emailAddress) {
		ContentValues values = new ContentValues();
		
		byte[] encEA = null;
		
		try {
			encEA = emailAddress.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encryptedEmail = Base64.encodeToString(encEA, Base64.DEFAULT );
				
		values.put(ENCACCTEMAILADDR, encryptedEmail );
		
		Cursor csr = db.query(SETTINGS,
				new String[] { ENCACCTEMAILADDR }, null, null, null, null, null);
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		return returnInt;
		
	}
	
	/**
	 * Same encoding and upsert for APPDEVGUID; getSettingsAppDevGUID decodes it.
	 */
	public long loadSettingDevGuid(String appDevGuid) {
		ContentValues values = new ContentValues();
		
		byte[] encEA = null;
		
		try {
			encEA = appDevGuid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encryptedGuid = Base64.encodeToString(encEA, Base64.DEFAULT );
				
		values.put(APPDEVGUID, encryptedGuid );
		
		Cursor csr = db.query(SETTINGS,
				new String[] { APPDEVGUID }, null, null, null, null, null);
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		return returnInt;
		
	}
	
	/**
	 * Writes exactly the same column and encoding as loadSettingsEmail.
	 */
	public long loadEncryptedEmail( String emailAddress) {
		
		ContentValues values = new ContentValues();
		
		byte[] encEA = null;
		
		try {
			encEA = emailAddress.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encryptedEmail = Base64.encodeToString(encEA, Base64.DEFAULT );
				
		values.put(ENCACCTEMAILADDR, encryptedEmail );
		
		Cursor csr = db.query(SETTINGS,
				new String[] { ENCACCTEMAILADDR }, null, null, null, null, null);
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		return returnInt;

	}
	
	public long loadSettingsPw( String pw ) {
		
		ContentValues values = new ContentValues();
		
		// encrypted into X_ACCTPASSWORD, leaving the plain column empty
		setEncryptedCol( values, ACCTPASSWORD, pw );
		
		// The row test only needs some settings row to exist; the update then applies to all of
		// them.
		Cursor csr = db.query(SETTINGS,
				new String[] { ACCTPASSWORD }, null, null, null, null, null);
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		return returnInt;
		

	}
	/**
	 * Returns the stored account password. With X_ACCTPASSWORD filled, dbGetString decrypts it and
	 * that value is returned. With it NULL, the plain column is taken as Base64 text, decoded as
	 * UTF-8 and re-saved through loadSettingsPw, so the next call takes the encrypted path. No
	 * settings row yields an empty string.
	 */
	public String getSettingsPw( ) {
		
		String retval = "";
		
		Cursor csr = db.query(SETTINGS, new String[] { ACCTPASSWORD, X_ACCTPASSWORD }, null, null, null, null, null);
		
		if (csr != null) {
		if (csr.moveToFirst()) {
			String encryptedPW = dbGetString( csr, ACCTPASSWORD );
			if (csr.isNull(csr.getColumnIndex(X_ACCTPASSWORD))) {
				// stored before the password was encrypted: only Base64-encoded, so migrate it
				byte[] decPW = Base64.decode( encryptedPW == null ? "" : encryptedPW, Base64.DEFAULT);
				
				try {
					retval = new String( decPW, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (retval.length() > 0) {
					loadSettingsPw(retval);
				}
			} else {
				retval = encryptedPW;
			}
		} 
		csr.close();
		}
		return retval;
	}
	
	/**
	 * Decodes the Base64 APPDEVGUID written by loadSettingDevGuid; an unset value reads as an
	 * empty string and decodes to an empty string.
	 */
	public String getSettingsAppDevGUID( ) {
		
		String retval = "";
		
		Cursor csr = db.query(SETTINGS, new String[] { APPDEVGUID }, null, null, null, null, null);
		
		if (csr != null) {
		if (csr.moveToFirst()) {
			String encryptedGuid = dbGetString( csr, APPDEVGUID );
			byte[] decPW = Base64.decode( encryptedGuid, Base64.DEFAULT);
			
			try {
				retval = new String( decPW, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} 
		csr.close();
		}
		return retval;
	}
	
	/**
	 * Prefers the Base64 ENCACCTEMAILADDR value; when it is empty, the plain ACCTEMAILADDR is
	 * returned and copied into the encoded column through loadSettingsEmail, so later calls take
	 * the decode path.
	 */
	public String getSettingsEmail( ) {

		String retval = "";

		Cursor csr = db.query(SETTINGS, 
				new String[] { ENCACCTEMAILADDR, ACCTEMAILADDR }, null, null, null, null, null);
		
		if (csr != null) {
		if (csr.moveToFirst()) {
			
			String encryptedEA = dbGetString( csr, ENCACCTEMAILADDR );
			
			if ( encryptedEA.length() == 0 ) {
				// fall back to the unencoded column and migrate it
				
				String email = dbGetString( csr, ACCTEMAILADDR );
				
				if (email.length() > 0) {
					loadSettingsEmail(email);
					retval = email;
				} else {
					retval = "";
				}
				
			} else {
				// decode the stored value
				
				byte[] decEA = Base64.decode( encryptedEA, Base64.DEFAULT);
	
				try {
					retval = new String( decEA, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} 
		csr.close();
		} 
		return retval;
	}
	
	/**
	 * Returns the first settings row's email, password and dev GUID columns still encoded, with
	 * the cursor positioned; the caller closes it.
	 */
	public Cursor fetchSettings( ) {
		Cursor csr = db.query(SETTINGS, 		
				new String[] { ENCACCTEMAILADDR, ACCTPASSWORD, APPDEVGUID },
				null, null, null, null, null);
		csr.moveToFirst();
		return csr;
		
	}
	
	/**
	 * Blanks the account fields in every settings row and returns the cursor queried beforehand,
	 * positioned on its first row; the caller closes it.
	 */
	public Cursor deleteAcctSettings( ) {	
		Cursor csr = db.query(SETTINGS,
				new String[] { ENCACCTEMAILADDR, ACCTPASSWORD, APPDEVGUID },
				null, null, null, null, null);
		if (csr != null) {
			csr.moveToFirst();
			ContentValues args = new ContentValues();
			args.put(ENCACCTEMAILADDR, "");
			args.put(ACCTPASSWORD, "");
			args.putNull(X_ACCTPASSWORD);
			args.put(APPDEVGUID, "");
			db.update(SETTINGS, args, null, null);
	
		}
		return csr;
	}
	
	/**
	 * GUID of every publication, positioned on the first row.
	 */
	public Cursor fetchPubGUIDs() {
		Cursor csr = db.query( PUBLICATION, 
				new String[] { PUBGUID } ,
				null, 
				null, 
				null, 
				null, 
				null,
				null);
			if (csr != null) {
				csr.moveToFirst();
			}
			return csr;

	}
	
	/**
	 * Finds the event at a given position in a publication; both values are bound as text.
	 */
	public Cursor fetchEventIdByPubId(String pubID,  String Sequence) {

		Cursor csr = db.query( true, EVENT,
				new String[] { "EVENTID", "SEQUENCE", "RELEVENTTOPUB" } ,
				"RELEVENTTOPUB=? and SEQUENCE=?",
						new String[] { String.valueOf(pubID), String.valueOf(Sequence) }, 
						null, 
						null, 
						null,
						null);
		
		if (csr != null) {

			csr.moveToFirst();

		}
		return csr;

	}
	
	/**
	 * Upserts a banner keyed by bannerGUID; the image goes through setEncryptedBlob into IMAGEDATA
	 * and X_IMAGEDATA, and textColor and muteColor fill BANNERTEXTCOLOR and BANNERBGCOLOR.
	 * Updating also fills in a placeholder row left by loadBannerWaiting.
	 */
	public long loadBanners(String bannerGUID, String status, String action, String htmlContent, 
			byte[] bannerImageData, String bannerImageType, Integer imageWidth, Integer imageHeight,
			 String textColor, String muteColor) {
		ContentValues values = new ContentValues();
		
		values.put(BANNERGUID, bannerGUID);
		values.put(STATUS, status);
		values.put(ACTION, action);
		values.put(HTMLCONTENT, htmlContent);
		setEncryptedBlob( values, BANNERIMAGEDATA, bannerImageData );
		values.put(BANNERIMAGETYPE, bannerImageType);
		values.put(IMAGEWIDTH, imageWidth);
		values.put(IMAGEHEIGHT, imageHeight);
		values.put(BANNERTEXTCOLOR, textColor);
		values.put(BANNERBGCOLOR, muteColor);
		
		Cursor msgCur = db.query(BANNER, new String[] { BANNERGUID },
				BANNERGUID + "=?", new String[] { bannerGUID },
				null, null, null);
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(BANNER, values, "bannerGUID=?",new String[] {bannerGUID});
			Log.v("InCaseofDBAdapter","Load Banners: Updating Banner");
			
		} else {
			returnInt = db.insert(BANNER, null, values);
			Log.v("InCaseofDBAdapter","Load Banners: Inserting Banner");
		}

		msgCur.close();
		return returnInt;
		

	}
	
	/**
	 * Upserts the link between a publication and a banner keyed by both GUIDs, so one publication
	 * can carry several banners.
	 */
	public long loadPubBanners(String pubGUID, String bannerGUID, String validThru, String showOnSubMenusYN) {
		ContentValues values = new ContentValues();
		
		values.put(PUBGUID, pubGUID);
		values.put(BANNERGUID, bannerGUID);
		values.put(VALIDTHRU, validThru);
		values.put(SHOWONSUBMENUSYN, showOnSubMenusYN);		
		
		Cursor msgCur = db.query(PUBBANNER, new String[] { PUBGUID, BANNERGUID },
				PUBGUID + "=? AND " + BANNERGUID + "=?", new String[] { pubGUID, bannerGUID },
				null, null, null);
		
		long returnInt;
		
		if (msgCur != null && msgCur.getCount() > 0) {
			returnInt = db.update(PUBBANNER, values, "PUBGUID = ? AND " + BANNERGUID + "=?",new String[] {pubGUID, bannerGUID});

		} else {
			returnInt = db.insert(PUBBANNER, null, values);

		}

		msgCur.close();
		return returnInt;	

	}
	
	/**
	 * Inserts a placeholder banner row holding only the GUID and status W when no banner with this
	 * GUID exists; getBannerWithStatus can find such rows, and loadBanners fills them in.
	 */
	public void loadBannerWaiting(String BannerGUID) {
		String[] columns = {BANNERGUID, STATUS };
		
		Cursor queryCur = db.query( BANNER, 
				columns,
				BANNERGUID + "=?", 
				new String[] { BannerGUID }, 
				null,
				null,
				null);
		
		if (queryCur != null) {
			queryCur.moveToFirst();
			
			if (queryCur.getCount() == 0) {
				db.execSQL("insert into CGBANNER ( BANNERGUID, STATUS ) values ( ?, 'W') ", new Object[] { BannerGUID });
			}
			
		}
		
		queryCur.close();
	}
	
	/**
	 * All banners with the given status, positioned on the first row.
	 */
	public Cursor getBannerWithStatus(String Status) {
		String[] columns = {BANNERGUID, STATUS };
		
		Cursor queryCur = db.query( BANNER, 
				columns,
				STATUS + "=?", 
				new String[] { Status }, 
				null,
				null,
				null);
		
		if (queryCur != null) {
			queryCur.moveToFirst();			
		}
		
		return queryCur;

	}
	
	/**
	 * All banner links of one publication, positioned on the first row.
	 */
	public Cursor fetchPubBannerByPubGUID(String PubGUID) {
		String[] columns = { PUBGUID, BANNERGUID, VALIDTHRU, SHOWONSUBMENUSYN };
		Cursor queryCur = db.query(PUBBANNER, columns, PUBGUID+"=?",
				new String[] {PubGUID}, null, null, null);
		
		if (queryCur != null) {
			queryCur.moveToFirst();			
		}
		return queryCur;
	}
	
	public Cursor fetchPubBanner(String PubGUID, String BannerGUID) {
		String[] columns = { PUBGUID, BANNERGUID, VALIDTHRU, SHOWONSUBMENUSYN };
		Cursor queryCur = db.query(PUBBANNER, columns, PUBGUID+"=?",
				new String[] {PubGUID}, null, null, null);
		
		if (queryCur != null) {
			queryCur.moveToFirst();			
		}
		return queryCur;
	}
	
	public Cursor fetchAllPubBanner() {
		String[] columns = { PUBGUID, BANNERGUID, VALIDTHRU, SHOWONSUBMENUSYN };
		Cursor queryCur = db.query(PUBBANNER, columns, null,
				null, null, null, null);
		
		if (queryCur != null) {
			queryCur.moveToFirst();			
		}
		return queryCur;
	}
	
	/**
	 * Updates the link rows matched by PubGUID, setting banner GUID, date and submenu flag;
	 * nothing changes when the publication has no link row.
	 */
	public void updatePubBanner(String PubGUID, String BannerGUID, String ValidThru, String showOnSubMenusYN) {
		String sqlCmd = "update CGPUBBANNER SET VALIDTHRU = ?, BANNERGUID = ?, SHOWONSUBMENUSYN = ? where PUBGUID = ?";
		
		try {
			db.execSQL(sqlCmd,new String[] {ValidThru, BannerGUID, showOnSubMenusYN, PubGUID});
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * After the status change cleanUpBannerTables runs; an SQLException from either step is only
	 * printed.
	 */
	public void setBannerStatus( String BannerGUID, String status ) {
		String sqlCmd = "update CGBANNER set STATUS = ?  where BANNERGUID = ?";
		
		try {
			db.execSQL(sqlCmd,new String[] {status, BannerGUID});
			
			cleanUpBannerTables( );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	
	}
	
	/**
	 * Returns a banner only when its status is A, so waiting banners are left out; the cursor is
	 * positioned on the first row.
	 */
	public Cursor getBannerFromPubBanner(String BannerGUID) {
		String[] columns = {BANNERGUID, STATUS, ACTION, HTMLCONTENT, BANNERIMAGEDATA, X_IMAGEDATA,
				BANNERIMAGETYPE, IMAGEWIDTH, IMAGEHEIGHT, 
				BANNERTEXTCOLOR, BANNERBGCOLOR };
		String whereClause = BANNERGUID + "=? AND " + STATUS + " = ?";
		String[] whereArgs = new String[] { BannerGUID, "A" };
		Cursor queryCur = db.query( true, BANNER, columns, whereClause, whereArgs, 
				null, null, null, null );
		
		if (queryCur != null) {
			queryCur.moveToFirst();	
		}
		return queryCur;
		
	}
	
	/**
	 * All banners ordered by GUID with both image columns; encryptPublication walks this set.
	 */
	public Cursor fetchBannerInfo() {
		Cursor queryCur = db.query(BANNER, new String[] { BANNERGUID, STATUS, ACTION, HTMLCONTENT,
				BANNERIMAGEDATA, BANNERIMAGETYPE, IMAGEWIDTH, IMAGEHEIGHT, 
				BANNERTEXTCOLOR, BANNERBGCOLOR, X_IMAGEDATA }, 
				null, null, null, null, BANNERGUID);
		return queryCur;
	}
	
	/**
	 * Order matters: links to deleted publications go first, so banners reachable only through
	 * those links are removed in the same call. Any banner with no link row, including a W
	 * placeholder, is deleted by the second statement.
	 */
	public void cleanUpBannerTables() {
		try {
			// remove banner links of publications that no longer exist
			db.execSQL("delete from CGPUBBANNER where PUBGUID not in ( select PUBGUID from CGPUBLICATION )");
			// remove banners no longer linked to any publication
			db.execSQL("delete from CGBANNER where BANNERGUID not in ( select BANNERGUID from CGPUBBANNER )");
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Empties both banner tables without touching publications.
	 */
	public void wipeOutAllBanners( ) {
		try {
			db.execSQL("delete from CGPUBBANNER");
			db.execSQL("delete from CGBANNER");
		} catch (SQLException e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Removes the publication's banner links only; a null GUID returns false without a query, and
	 * the banners themselves remain until cleanUpBannerTables runs.
	 */
	public boolean deleteBanner(String PubGUID) {
		if (PubGUID != null) {
			return db.delete(PUBBANNER, "PUBGUID=?", new String[] { PubGUID }) > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Single-row settings upsert for APPBANNER.
	 */
	public long updateAppBanner( String AppBanner) {

		ContentValues values = new ContentValues();
		values.put(APPBANNER, AppBanner);
		
		Cursor csr = db.query(SETTINGS,
				new String[] { APPBANNER }, null, null, null, null, null);
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		return returnInt;
		
	}
	
	/**
	 * Sets APPBANNER to NULL in every settings row and returns the cursor queried beforehand for
	 * the caller to close.
	 */
	public Cursor clearAppBanner() {	
		Cursor csr = db.query(SETTINGS,
				new String[] { APPBANNER }, null, null, null, null, null, null);
		if (csr != null) {
			csr.moveToFirst();
			ContentValues values = new ContentValues();
			values.putNull(APPBANNER);
			db.update(SETTINGS, values, null, null);
		}
		return csr;
	}
	
	/**
	 * Returns the settings cursor, positioned only when a row exists; with no row the caller gets
	 * an empty cursor.
	 */
	public Cursor getAppBanner( ) {
		Cursor csr = db.query(SETTINGS,
				new String[] { APPBANNER }, null, null, null, null, null, null);
		if (csr != null && csr.getCount() > 0) {
			csr.moveToFirst();
		}
		return csr;
	}
	
	/**
	 * Same shape as getAppBanner for ISENCRYPTEDYN, read back after setDataEncrypted stores it.
	 */
	public Cursor isDataEncrypted( ) {
		Cursor csr = db.query(SETTINGS,
				new String[] { ISENCRYPTEDYN }, null, null, null, null, null );
		if (csr != null && csr.getCount() > 0) {
			csr.moveToFirst();
		}
		return csr;
	}
	
	/**
	 * Single-row settings upsert for ISENCRYPTEDYN.
	 */
	public long setDataEncrypted( String YN ) {
		
		ContentValues values = new ContentValues();
		values.put(ISENCRYPTEDYN, YN);
		
		Cursor csr = db.query(SETTINGS,
				new String[] { ISENCRYPTEDYN }, null, null, null, null, null );
		
		long returnInt;
		
		if (csr != null && csr.getCount() > 0) {
			returnInt = db.update(SETTINGS, values, null, null);
		} else {
			returnInt = db.insert(SETTINGS, null, values);
		}
		csr.close();
		
		return returnInt;
		
	}
	
	/**
	 * Events of one publication with a given eventType, DISTINCT, positioned on the first row when
	 * any exist; PubID is unboxed and must not be null.
	 */
	public Cursor anyPanicEvents(Integer PubID, String eventType ) {
			
		String pubID = Integer.toString(PubID);
				
		String whereClause = "RELEVENTTOPUB=? AND " + EVENTTYPE + " = ?";
		String[] whereArgs = new String[] {  pubID, eventType };
	
		Cursor pSC = db.query( true, EVENT, new String[] {"_id", IMAGETYPE, 
				IMAGEDATA, "X_imageData",
				RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName", SEQUENCE, EVENTDESCRIPTION, X_EVENTDESCRIPTION, "altAction", "eventType"}, 
				whereClause, whereArgs, null, null, 
				null, 
				null);
				
		if(pSC != null && pSC.getCount() > 0) {
			pSC.moveToFirst();
		}
		
		return pSC;	
	}
	
	/**
	 * Same event columns across every publication, filtered only by eventType and left
	 * unpositioned.
	 */
	public Cursor specialEventsByEventType(String eventType ) {

		String whereClause = EVENTTYPE + "=?"; 
		String[] whereArgs = new String[] { eventType };
	
		Cursor queryCur = db.query(EVENT, new String[] {"_id", IMAGETYPE, IMAGEDATA, "X_imageData", RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName", SEQUENCE, 
				EVENTDESCRIPTION, X_EVENTDESCRIPTION, "altAction", "eventType"},
		whereClause, whereArgs, null, null, null, null);
				
			return queryCur;	
	}
	
	/**
	 * Events whose DIAGRAMTYPE compares greater than the bound value 0, across all publications.
	 */
	public Cursor getAllAttachments() {
				
		String whereClause = "DIAGRAMTYPE > ?" ;
		String[] whereArgs = new String[] { "0" };
	
		Cursor queryCur = db.query( EVENT,
				new String[] { "_id", DIAGRAMTYPE, EVENTDESCRIPTION, X_EVENTDESCRIPTION, DIAGRAMDESCR,
				RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName", CONTACTLIST, DIAGRAMLABEL, 
				"ACTIONIMAGETYPE", RESPONDERHTML, X_RESPONDERHTML, FORMGUID, IMAGEDATA, "X_imageData" }, 
				whereClause, whereArgs, null, null, null, null);
		
		return queryCur;
	}
	
	/**
	 * The same filter limited to one publication through RELEVENTTOPUB.
	 */
	public Cursor getPlanAttachments(int PubID) {
				
		String sPubId = Integer.toString(PubID);
		Log.v("DBAdapter","PubId is " + sPubId);
			
		String whereClause = "DIAGRAMTYPE > ? AND RELEVENTTOPUB=?" ;
		String[] whereArgs = new String[] { "0", sPubId };
	
		Cursor queryCur = db.query( EVENT,
				new String[] { "_id", DIAGRAMTYPE, EVENTDESCRIPTION, X_EVENTDESCRIPTION, DIAGRAMDESCR,
				RELEVENTTOPUB, EVENTID, EVENTNAME, "X_eventName", CONTACTLIST, DIAGRAMLABEL, 
				"ACTIONIMAGETYPE", RESPONDERHTML, X_RESPONDERHTML, FORMGUID, IMAGEDATA, "X_imageData" }, 
				whereClause, whereArgs, null, null, null, null);
		
		return queryCur;
	}
	
	/**
	 * True when CGPublication has at least one row.
	 */
	public boolean doesThisExist() {
		Cursor csr = db.rawQuery("SELECT * FROM CGPublication", null);
		return csr.moveToFirst();
	}

	public long addPollGuid(String pur_guid) {
		ContentValues values = new ContentValues();
		long returnInt = 0;
		
		return returnInt;
	}
}
