/*
 * Sets up a local SQLite database file holding nine tables and five single-column indexes.
 * SQLiteOpenHelper opens the file lazily, on the first call to getWritableDatabase or
 * getReadableDatabase. When the file has no schema yet, it calls onCreate, which runs every create
 * statement in order. When the file carries a version older than DATABASE_VERSION, it calls
 * onUpgrade, which drops everything and runs onCreate again. No stored rows survive that path.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InCaseOfDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "incaseof.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that still hold version
	 * 1. Here that wipes every table, so any bump loses all stored data unless onUpgrade changes
	 * too.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Every table starts with _ID INTEGER PRIMARY KEY, which SQLite treats as the rowid alias, so
	 * an insert that leaves _ID out gets a fresh unique id. VARCHAR takes text affinity and
	 * TIMESTAMP numeric affinity, and SQLite enforces no length on either.
	 */
	private static final String APPLICATIONTEXT_TABLE_CREATE =
                "CREATE TABLE CGAPPLICATIONTEXT ( _ID INTEGER PRIMARY KEY" +
                ", UPDATED TIMESTAMP" +
                ", MSGTYPE VARCHAR" + 
                ", LANG VARCHAR" + 
                ", MSGCONTENT VARCHAR" + 
								");";
	
	/**
	 * The REL columns here and in the later tables are plain INTEGER with no REFERENCES clause.
	 * SQLite therefore never checks that a value matches a row elsewhere, and deleting a row
	 * leaves any values that pointed to it in place.
	 */
	private static final String CONTACT_TABLE_CREATE =
                "CREATE TABLE CGCONTACT ( _ID INTEGER PRIMARY KEY" +
                ", SEQUENCE INTEGER" + 
                ", RELCONTACTTOEVENT INTEGER" + 
                ", RESPONDERORGANIZATION VARCHAR" + 
                ", COMMMETHODDESCR VARCHAR" + 
                ", INSTRUCTIONS VARCHAR" + 
                ", RESPONDERNAME VARCHAR" + 
                ", COMMNUMORADDR VARCHAR" + 
                ", RESPONDERTITLE VARCHAR" + 
                ",  CONTACTLIST BLOB" + 
								");";
	
	private static final String EVENT_TABLE_CREATE =
                "CREATE TABLE CGEVENT ( _ID INTEGER PRIMARY KEY" +
                ", EVENTID INTEGER" + 
                ", SEQUENCE INTEGER" + 
                ", RELEVENTTOPUB INTEGER" + 
                ", IMAGEDESCR VARCHAR" + 
                ", DIAGRAMTYPE VARCHAR" + 
                ", DIAGRAMDESCR VARCHAR" + 
                ", EVENTDESCRIPTION VARCHAR" + 
                ", IMAGETYPE VARCHAR" + 
                ", EVENTNAME VARCHAR" + 
                ", DIAGRAMDATA BLOB" + 
                ", IMAGEDATA BLOB " + 
                ", DIAGRAMLABEL VARCHAR" + 
								");";
	
	private static final String ORGANIZATION_TABLE_CREATE =
                "CREATE TABLE CGORGANIZATION ( _ID INTEGER PRIMARY KEY" +
                ", ORGTYPEID INTEGER" + 
                ", SEQUENCE INTEGER" + 
                ", ORGID INTEGER" + 
                ", RELORGTOORGTYPE INTEGER" + 
                ", IMAGETYPE VARCHAR" + 
                ", ORGNAME VARCHAR" + 
                ", ORGDESCRIPTION VARCHAR" + 
                ", IMAGEDATA BLOB " + 
								");";
	
	private static final String ORGLIST_TABLE_CREATE =
                "CREATE TABLE CGORGLIST ( _ID INTEGER PRIMARY KEY" +
                ", PUBDIRID INTEGER" + 
                ", CREATED TIMESTAMP " + 
								");";
	
	private static final String ORGTYPE_TABLE_CREATE =
                "CREATE TABLE CGORGTYPE ( _ID INTEGER PRIMARY KEY" +
                ", SEQUENCE INTEGER" + 
                ", ORGTYPEID INTEGER" + 
                ", PORGTYPEID INTEGER" + 
                ", ORGTYPENAME VARCHAR" + 
                ", ORGTYPEDESC VARCHAR" + 
                ", ISACTIVE VARCHAR" + 
                ", IMAGEDATA BLOB" + 
                ", RELORGTYPETOORGLIST INTEGER" +
                ", CURPUBCOUNT INTEGER " + 
								");";
	
	private static final String PUBLICATION_TABLE_CREATE =
                "CREATE TABLE CGPUBLICATION ( _ID INTEGER PRIMARY KEY" +
                ", ORGID INTEGER" + 
                ", PUBID INTEGER" + 
                ", SEQUENCE INTEGER" + 
                ", VERSION INTEGER" + 
                ", LASTUPDATE TIMESTAMP" + 
                ", TEXTCOLOR VARCHAR" + 
                ", PUBDETAIL VARCHAR" + 
                ", PUBGUID VARCHAR" + 
                ", PUBLISHEDID INTEGER" + 
                ", IMAGEID INTEGER" + 
                ",  IMAGEFORMAT VARCHAR" +
                ", ORGNAME VARCHAR" + 
                ", BOLDCOLOR VARCHAR" + 
                ", MUTECOLOR VARCHAR" + 
                ", PUBTITLE VARCHAR" + 
                ", IMAGEDESCR VARCHAR" + 
                ", BORDERCOLOR VARCHAR" + 
                ", AUTHTYPE VARCHAR" +
                ", PASSWORD VARCHAR" +  
                ", IMAGEDATA BLOB" + 
                ", APPSTATUSCODE VARCHAR " + 
								");";
	
	private static final String PUBSAVAILABLE_TABLE_CREATE =
                "CREATE TABLE CGPUBSAVAILABLE ( _ID INTEGER PRIMARY KEY" +
                ", SEQUENCE INTEGER" + 
                ", VERSION INTEGER" + 
                ", PUBLISHEDID INTEGER" + 
                ", ORGID INTEGER" + 
                ", RELPUBSAVAILTOORG INTEGER" + 
                ", PUBDATE TIMESTAMP" + 
                ", AUTHTYPE VARCHAR" +
                ", PUBGUID VARCHAR" + 
                ", PUBTITLE VARCHAR "  + 
                ", CREATOR INTEGER" + 
                ", CREATED TIMESTAMP" + 
                ", UPDATER INTEGER" + 
                ", UPDATED TIMESTAMP" + 
                ", APPSTATUSCODE VARCHAR" + 
                ", PASSWORD VARCHAR" +  
								");";
	
	/**
	 * Boolean-like settings such as LEGALACCEPTED are stored as VARCHAR. Readers and writers must
	 * agree on the exact text used for each value, because SQLite will not coerce it.
	 */
	private static final String SETTINGS_TABLE_CREATE =
            "CREATE TABLE CGSETTINGS ( _ID INTEGER PRIMARY KEY" +
            ", LEGALACCEPTED VARCHAR" + 
            ", ALLOWLOCATION VARCHAR" + 
            ", ALLOWPUSH VARCHAR " + 
							");";
	
	/**
	 * Each index covers the one REL column of its table, so queries filtering on that column avoid
	 * a full table scan. A CREATE INDEX on a table that does not exist yet fails, so these must
	 * run after the table creates.
	 */
	private static final String CONTACT_INDEX_CREATE =
                "CREATE INDEX CGCONTACT_RELCONTACTTOEVENT_INDEX" +
                " ON CGCONTACT (RELCONTACTTOEVENT);";
	private static final String EVENT_INDEX_CREATE =
            "CREATE INDEX CGEVENT_RELEVENTTOPUB_INDEX" +
            " ON CGEVENT (RELEVENTTOPUB);";
	private static final String ORGANIZATION_INDEX_CREATE =
            "CREATE INDEX CGORGANIZATION_RELORGTOORGTYPE_INDEX" +
            " ON CGORGANIZATION (RELORGTOORGTYPE);";
	private static final String ORGTYPE_INDEX_CREATE =
            "CREATE INDEX CGORGTYPE_RELORGTYPETOORGLIST_INDEX" +
            " ON CGORGTYPE (RELORGTYPETOORGLIST);";
	private static final String PUBSAVAILABLE_INDEX_CREATE =
            "CREATE INDEX CGPUBSAVAILABLE_RELPUBSAVAILTOORG_INDEX" +
            " ON CGPUBSAVAILABLE (RELPUBSAVAILTOORG);";

	/**
	 * IF EXISTS lets onUpgrade run on a file where a table is already missing, instead of throwing
	 * and aborting the upgrade.
	 */
	private static final String APPLICATIONTEXT_TABLE_DROP = "drop table if exists CGAPPLICATIONTEXT";
	private static final String CONTACT_TABLE_DROP = "drop table if exists CGCONTACT";
	private static final String EVENT_TABLE_DROP = "drop table if exists CGEVENT";
	private static final String ORGANIZATION_TABLE_DROP = "drop table if exists CGORGANIZATION";
	private static final String ORGLIST_TABLE_DROP = "drop table if exists CGORGLIST";
	private static final String ORGTYPE_TABLE_DROP = "drop table if exists CGORGTYPE";
	private static final String PUBLICATION_TABLE_DROP = "drop table if exists CGPUBLICATION";
	private static final String PUBSAVAILABLE_TABLE_DROP = "drop table if exists CGPUBSAVAILABLE";
	private static final String SETTINGS_TABLE_DROP = "drop table if exists CGSETTINGS";

	/**
	 * SQLite removes a table's indexes when the table is dropped. By the time onUpgrade reaches
	 * these lines the indexes are already gone, and IF EXISTS keeps these statements from failing.
	 */
	private static final String CONTACT_INDEX_DROP = "DROP INDEX IF EXISTS CGCONTACT_RELCONTACTTOEVENT_INDEX;";
	private static final String EVENT_INDEX_DROP = "DROP INDEX IF EXISTS CGEVENT_RELEVENTTOPUB_INDEX;";
	private static final String ORGANIZATION_INDEX_DROP = "DROP INDEX IF EXISTS CGORGANIZATION_RELORGTOORGTYPE_INDEX";
	private static final String ORGTYPE_INDEX_DROP = "DROP INDEX IF EXISTS CGORGTYPE_RELORGTYPETOORGLIST_INDEX";
	private static final String PUBSAVAILABLE_INDEX_DROP = "DROP INDEX IF EXISTS CGPUBSAVAILABLE_RELPUBSAVAILTOORG_INDEX";

	/**
	 * A null factory selects the default cursor factory. No file is opened or created here; that
	 * waits for the first database request.
	 */
	public InCaseOfDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(APPLICATIONTEXT_TABLE_CREATE);
		db.execSQL(CONTACT_TABLE_CREATE);
		db.execSQL(EVENT_TABLE_CREATE);
		db.execSQL(ORGANIZATION_TABLE_CREATE);
		db.execSQL(ORGLIST_TABLE_CREATE);
		db.execSQL(ORGTYPE_TABLE_CREATE);
		db.execSQL(PUBLICATION_TABLE_CREATE);
		db.execSQL(PUBSAVAILABLE_TABLE_CREATE);
		db.execSQL(SETTINGS_TABLE_CREATE);
		// Indexes come after all nine tables so that each target table already exists.
		db.execSQL(CONTACT_INDEX_CREATE);
		db.execSQL(EVENT_INDEX_CREATE);
		db.execSQL(ORGANIZATION_INDEX_CREATE);
		db.execSQL(ORGTYPE_INDEX_CREATE);
		db.execSQL(PUBSAVAILABLE_INDEX_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(APPLICATIONTEXT_TABLE_DROP);
		db.execSQL(CONTACT_TABLE_DROP);
		db.execSQL(EVENT_TABLE_DROP);
		db.execSQL(ORGANIZATION_TABLE_DROP);
		db.execSQL(ORGLIST_TABLE_DROP);
		db.execSQL(ORGTYPE_TABLE_DROP);
		db.execSQL(PUBLICATION_TABLE_DROP);
		db.execSQL(PUBSAVAILABLE_TABLE_DROP);
		db.execSQL(SETTINGS_TABLE_DROP);
		db.execSQL(CONTACT_INDEX_DROP);
		db.execSQL(EVENT_INDEX_DROP);
		db.execSQL(ORGANIZATION_INDEX_DROP);
		db.execSQL(ORGTYPE_INDEX_DROP);
		db.execSQL(PUBSAVAILABLE_INDEX_DROP);
		// Reusing onCreate keeps the rebuilt schema identical to a fresh install. Any table added
		// to onCreate also needs its own drop line above, or this create fails because the table
		// still exists.
		onCreate(db);
	}
}
