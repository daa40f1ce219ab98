package de.cynotix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.config.TTCRelationType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileFolder;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMNote;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMRelation;
import de.cynotix.project.TTMRelationFile;
import de.cynotix.project.TTMReport;
import de.cynotix.project.TTMSignature;
import de.cynotix.project.TTMUser;
import de.cynotix.project.TTMVideo;
import de.cynotix.utils.TTConditional;
import de.cynotix.utils.TTFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point to the app's SQLite file. It opens one shared connection, hands it to the table
 * helpers and migrates the schema in update().
 */
public class TTDatabase {

/**
 * Process-wide helper. It reads the file name and version from the outer static fields, so those
 * must be assigned before the first getDatabaseHelper call.
 */
private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * mDBName and mDBVersion are read only here, when the helper is built. Changing them later has
     * no effect on an existing instance.
     */
    public DatabaseHelper(Context context) {
        super(context, mDBName, null, mDBVersion);
    }

    /**
     * Creates no tables; every schema statement in this class lives in update().
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("Database onCreate");
    }

    /**
     * Only logs the versions. The schema changes for each version are made in update().
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("Database onUpdate");
        System.out.println(oldVersion);
        System.out.println(newVersion);
    }

    /**
     * Singleton, so every TTDatabase shares one helper and therefore one underlying connection.
     */
    private static DatabaseHelper instance;

    /**
     * synchronized so two threads racing on the first call still get a single instance. The
     * context of the first call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }
}

/**
 * Static, but assigned again by every TTDatabase constructor. Only the values present when the
 * helper is first built take effect.
 */
private static String mDBName;
private static int mDBVersion;
public TTDBAssets mDBAssets;
public TTDBConfig mDBConfig;
public TTDBSyncConfig mDBSyncConfig;
public TTDBSyncProjects mDBSyncProjects;
private SQLiteDatabase mDatabase;
private DatabaseHelper mDBHelper;

/**
 * Name and version are assigned before asking for the helper, because its constructor reads both
 * statics. Example: the first call builds the helper for "tabtool.db" at version 4.
 */
public TTDatabase(Context ctx) {
    mDBName = "tabtool.db";
    mDBVersion = TTGlobals.TABTOOL_DB_VERSION;
    mDBHelper = DatabaseHelper.getDatabaseHelper(ctx);
}


/*Open and close a database connection*/

public TTDatabase open() {
    // Must run before update() or any use of the table helpers; all four helpers below share this
    // one connection. The helper also applies WAL to a database that is already open, so enabling
    // it after the open still takes effect.
    mDatabase = mDBHelper.getWritableDatabase();
    mDBHelper.setWriteAheadLoggingEnabled(true);
    mDBConfig = new TTDBConfig(mDatabase);
    mDBAssets = new TTDBAssets(mDatabase);
    mDBSyncConfig = new TTDBSyncConfig(mDatabase);
    mDBSyncProjects = new TTDBSyncProjects(mDatabase);
    return this;
}

/**
 * Closes the shared helper, and with it the connection used by every TTDatabase instance, not only
 * this one.
 */
public void close() {
    mDBHelper.close();
}

/*Run update operations, if it is a migration*/

public void update(final Context ctx) {


    // Up to three stages run in order in one call. The version 2 migration ends with
    // setVersion(4), so the version 4 block below runs straight after it. The final block runs on
    // every call and relies on each statement failing harmlessly when its table or column already
    // exists.
    if (mDatabase.getVersion() == 2 && TTGlobals.isMigration) {

        // One try covers the whole batch, so the first SQLException skips every later statement in
        // it. The batch runs in one transaction, so a failure rolls back the statements that
        // already ran and update() returns with the version still at 2.
        mDatabase.beginTransaction();
        try {

            /*TTM_USER - Rename LOGON to ACTIVE*/

            mDatabase.execSQL("ALTER TABLE TTM_USER RENAME TO TTM_USER_OLD");
            // The table is rebuilt rather than altered so that LOGON can be renamed. The INSERT
            // below maps LOGON to ACTIVE by position. A NULL LOGON is inserted as NULL, not as the
            // default, and fails the NOT NULL constraint.
            mDatabase.execSQL("CREATE TABLE TTM_USER (ID TEXT, EMAIL TEXT, PASSWORD TEXT, SESSION TEXT, ACTIVE INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (ID ASC))");
            mDatabase.execSQL("INSERT INTO TTM_USER (ID, EMAIL, PASSWORD, SESSION, ACTIVE) SELECT ID, EMAIL, PASSWORD, SESSION, LOGON FROM TTM_USER_OLD");
            mDatabase.execSQL("DROP TABLE TTM_USER_OLD");


            /*TTM_PROJECT - New: SIZE, SYNC_SRV, SYNC_TAB, STATE, SYNCING; sync values are taken from the package*/

            mDatabase.execSQL("ALTER TABLE TTM_PROJECT RENAME TO TTM_PROJECT_OLD");
            // Copied rows take 0 for SIZE, SYNC_SRV, SYNC_TAB, STATE and SYNCING from the
            // defaults; the loop below fills in the sync values. Old rows with a NULL CREATED_AT
            // or CHANGED_AT fail the NOT NULL constraints.
            mDatabase.execSQL("CREATE TABLE TTM_PROJECT (ID TEXT NOT NULL, USER TEXT NOT NULL, PACKAGE TEXT NOT NULL, NAME TEXT NOT NULL, TYPE TEXT, SIZE INTEGER DEFAULT 0, SYNC_SRV INTEGER DEFAULT 0, SYNC_TAB INTEGER DEFAULT 0, STATE INTEGER DEFAULT 0, SYNCING INTEGER DEFAULT 0, CREATED_AT INTEGER NOT NULL, CHANGED_AT INTEGER NOT NULL, PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC));");
            mDatabase.execSQL("INSERT INTO TTM_PROJECT (ID, USER, PACKAGE, NAME, TYPE, CREATED_AT, CHANGED_AT) SELECT ID, USER, PACKAGE, NAME, TYPE, CREATED_AT, CHANGED_AT FROM TTM_PROJECT_OLD");
            mDatabase.execSQL("DROP TABLE TTM_PROJECT_OLD");

            // This loop must run before TTM_PACKAGE is rebuilt further down, because the rebuilt
            // table no longer has SYNC_SRV and SYNC_TAB.
            Cursor cProject = mDatabase.query(true, "TTM_PROJECT", new String[]{"ID", "USER", "PACKAGE"},
                    null, null, null, null, null, null);

            while (cProject.moveToNext()) {

                ContentValues values = new ContentValues();

                // The single string "SYNC_SRV, SYNC_TAB" becomes two result columns once the
                // column list is joined into SQL, so indexes 0 and 1 below are valid. The package
                // is matched on the project's USER, with the project's PACKAGE value used as the
                // package ID.
                Cursor cPackage = mDatabase.query(true, "TTM_PACKAGE", new String[]{"SYNC_SRV, SYNC_TAB"},
                        "USER = ? AND ID = ?", new String[]{String.valueOf(cProject.getString(1)), String.valueOf(cProject.getString(2))}, null, null, null, null);

                // Sync values are copied and STATE is set to 1 only when exactly one package
                // matches. With zero or several matches, nothing is put into values.
                if (cPackage.getCount() == 1) {

                    cPackage.moveToFirst();

                    values.put("SYNC_SRV", cPackage.getLong(0));
                    values.put("SYNC_TAB", cPackage.getLong(1));
                    values.put("STATE", 1);


                }

                cPackage.close();

                // String.valueOf on a null column value binds the text "null", so a key part that
                // is NULL matches no row.
                if (values.size() > 0)
                    mDatabase.update("TTM_PROJECT", values, "ID = ? AND USER = ? AND PACKAGE = ?", new String[]{String.valueOf(cProject.getString(0)), String.valueOf(cProject.getString(1)), String.valueOf(cProject.getString(2))});

            }

            cProject.close();


            /*TTM_PACKAGE - SYNC_URL becomes URL; New: SYNCING*/

            mDatabase.execSQL("ALTER TABLE TTM_PACKAGE RENAME TO TTM_PACKAGE_OLD");
            // SYNC_URL carries over as URL. SYNC_SRV and SYNC_TAB are not copied and are gone
            // after the drop. URL is NOT NULL, so an old row with a NULL SYNC_URL fails the copy.
            mDatabase.execSQL("CREATE TABLE TTM_PACKAGE (ID TEXT NOT NULL, USER TEXT NOT NULL, NAME TEXT NOT NULL, URL TEXT NOT NULL, SYNCING INTEGER DEFAULT 0, PRIMARY KEY (ID ASC, USER ASC))");
            mDatabase.execSQL("INSERT INTO TTM_PACKAGE (ID, USER, NAME, URL) SELECT ID, USER, NAME, SYNC_URL FROM TTM_PACKAGE_OLD");
            mDatabase.execSQL("DROP TABLE TTM_PACKAGE_OLD");


            /*TTC_SETTING - New*/

            mDatabase.execSQL("CREATE TABLE TTC_SETTING (KEY TEXT NOT NULL, VALUE TEXT NOT NULL)");
            mDatabase.execSQL("INSERT INTO TTC_SETTING VALUES ('Synchronization.Server', 'https://dev.sync-server.example')");
            // VALUE has TEXT affinity, so the number 10 is stored as the text '10'.
            mDatabase.execSQL("INSERT INTO TTC_SETTING VALUES ('Synchronization.Interval', 10)");
            mDatabase.execSQL("INSERT INTO TTC_SETTING VALUES ('Synchronization.Auto', 'true')");


            /*Entity and asset tables - New: PROJECT*/

            mDatabase.execSQL("ALTER TABLE TTM_ATOM ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_INSTANCE ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_RELATION ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_DELETED_ENTITY ADD COLUMN PROJECT TEXT");
            // The UNION ALL in TTV_FILE_ASSET below needs audio, document, picture, report,
            // signature and video to have the same column count, so all six gain PROJECT together.
            // Note and marker also gain PROJECT but are not part of that view.
            mDatabase.execSQL("ALTER TABLE TTM_AUDIO ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_NOTE ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_DOCUMENT ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_MARKER ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_PICTURE ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_REPORT ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_SIGNATURE ADD COLUMN PROJECT TEXT");
            mDatabase.execSQL("ALTER TABLE TTM_VIDEO ADD COLUMN PROJECT TEXT");


            /*TTC_RELATION_TYPE - New: SUPER_/SUB_ SHOW, ADD, NEW*/

            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUPER_SHOW TEXT DEFAULT 'true'");
            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUPER_ADD TEXT DEFAULT 'true'");
            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUPER_NEW TEXT DEFAULT 'true'");
            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUB_SHOW TEXT DEFAULT 'true'");
            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUB_ADD TEXT DEFAULT 'true'");
            mDatabase.execSQL("ALTER TABLE TTC_RELATION_TYPE ADD COLUMN SUB_NEW TEXT DEFAULT 'true'");


            /*TTV_FILE - Update condition*/

            mDatabase.execSQL("DROP VIEW TTV_FILE");


            /*TTV_RELATION - Update condition*/

            mDatabase.execSQL("DROP VIEW TTV_RELATION");

            // Both views were dropped just above because CREATE VIEW fails when the name already
            // exists.
            mDatabase.execSQL("CREATE VIEW TTV_FILE AS " +
                    "SELECT DISTINCT TTM_FILE.ID AS FID, TTM_FILE.USER, TTM_FILE.PACKAGE, TTM_FILE.PROJECT, TTM_FILE.FOLDER, TTM_FILE.TYPE, TTM_FILE.NAME AS FILENAME, TTM_FILE.STATUS, TTM_FILE.STATUS_SELECTABLE, TTM_FILE.CREATED_AT, TTM_FILE.CHANGED_AT, TTC_FILE_TYPE.ID AS CID, TTC_FILE_TYPE.NAME, TTC_FILE_TYPE.NAME_PLURAL, TTC_FILE_TYPE.DESCRIPTION, TTC_FILE_TYPE.STRUCTURE, TTC_FILE_TYPE.PATTERN, TTC_FILE_TYPE.SORT, TTC_FILE_TYPE.ACCESS " +
                    "FROM  TTM_FILE " +
                    "INNER JOIN TTC_FILE_TYPE " +
                    "ON TTM_FILE.TYPE = TTC_FILE_TYPE.ID " +
                    "WHERE TTM_FILE.USER = TTC_FILE_TYPE.USER " +
                    "AND TTM_FILE.PACKAGE = TTC_FILE_TYPE.PACKAGE");

            // Unlike the version 4 definition further down, this one does not output USER and
            // PACKAGE. In TTV_FILE_ASSET below, each row is tagged with ASSET, and the INSTEAD OF
            // triggers use old.ASSET to route an UPDATE on the view to the matching table.
            // Whatever columns such an UPDATE sets, the trigger only sets STATUS to 0 for rows
            // with that ID.
            mDatabase.execSQL("CREATE VIEW TTV_RELATION AS " +
                    "SELECT TTM_RELATION.ID AS RID, TTM_RELATION.RELATION, TTM_RELATION.UUID, TTM_RELATION.SUPER, TTM_RELATION.CREATED_AT, TTM_RELATION.CHANGED_AT, TTC_RELATION_TYPE.ID AS CID, TTC_RELATION_TYPE.SUPER_TYPE, TTC_RELATION_TYPE.SUPER_NAME, TTC_RELATION_TYPE.SUPER_GROUP, TTC_RELATION_TYPE.SUPER_MULTI, TTC_RELATION_TYPE.SUB_TYPE, TTC_RELATION_TYPE.SUB_NAME, TTC_RELATION_TYPE.SUB_GROUP, TTC_RELATION_TYPE.SUB_MULTI " +
                    "FROM TTM_RELATION " +
                    "INNER JOIN TTC_RELATION_TYPE " +
                    "ON TTM_RELATION.RELATION = TTC_RELATION_TYPE.ID " +
                    "WHERE TTM_RELATION.USER = TTC_RELATION_TYPE.USER " +
                    " AND TTM_RELATION.PACKAGE = TTC_RELATION_TYPE.PACKAGE");


            /*TTV_ATTRIBUTE - New*/

            mDatabase.execSQL("CREATE VIEW TTV_ATTRIBUTE AS " +
                    "SELECT TTM_ATOM.ID, TTM_ATOM.USER, TTM_ATOM.PACKAGE, TTM_ATOM.PROJECT, TTM_ATOM.ENTITY, TTM_ATOM.INSTANCE, TTM_ATOM.ATTRIBUTE, TTM_ATOM.VALUE, TTM_ATOM.CREATED_AT, TTM_ATOM.CHANGED_AT, TTC_ATTRIBUTE.ID AS CID, TTC_ATTRIBUTE.ATTRIBUTE_GROUP, TTC_ATTRIBUTE.NAME, TTC_ATTRIBUTE.TYPE, TTC_ATTRIBUTE.LIST, TTC_ATTRIBUTE.DEFAULT_VALUE " +
                    "FROM TTM_ATOM " +
                    "INNER JOIN TTC_ATTRIBUTE " +
                    "ON TTM_ATOM.ATTRIBUTE = TTC_ATTRIBUTE.ID");

        /*TTV_FILE_ASSET - New*/

            mDatabase.execSQL("CREATE VIEW TTV_FILE_ASSET AS " +
                    "SELECT *, 'asset.audio' as ASSET " +
                    "FROM TTM_AUDIO " +
                    "UNION ALL " +
                    "SELECT *, 'asset.document' as ASSET  " +
                    "FROM TTM_DOCUMENT " +
                    "UNION ALL " +
                    "SELECT *, 'asset.picture' as ASSET  " +
                    "FROM TTM_PICTURE " +
                    "UNION ALL " +
                    "SELECT *, 'asset.report' as ASSET  " +
                    "FROM TTM_REPORT " +
                    "UNION ALL " +
                    "SELECT *, 'asset.signature' as ASSET  " +
                    "FROM TTM_SIGNATURE " +
                    "UNION ALL " +
                    "SELECT *, 'asset.video' as ASSET  " +
                    "FROM TTM_VIDEO");


            /*AUDIO_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER AUDIO_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.audio' " +
                    "BEGIN " +
                    "UPDATE TTM_AUDIO SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");


            /*DOCUMENT_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER DOCUMENT_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.document' " +
                    "BEGIN " +
                    "UPDATE TTM_DOCUMENT SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");


            /*PICTURE_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER PICTURE_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.picture' " +
                    "BEGIN " +
                    "UPDATE TTM_PICTURE SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");


            /*REPORT_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER REPORT_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.report' " +
                    "BEGIN " +
                    "UPDATE TTM_REPORT SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");

            /*SIGNATURE_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER SIGNATURE_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.signature' " +
                    "BEGIN " +
                    "UPDATE TTM_SIGNATURE SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");


            /*VIDEO_STATUS_UPDATE - Create trigger*/

            mDatabase.execSQL("CREATE TRIGGER VIDEO_STATUS_UPDATE INSTEAD OF UPDATE ON TTV_FILE_ASSET " +
                    "WHEN old.ASSET = 'asset.video' " +
                    "BEGIN " +
                    "UPDATE TTM_VIDEO SET STATUS = 0 WHERE ID = old.ID; " +
                    "END;");

            mDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("TABTOOL", "Version 2 migration failed", e);
            return;
        } finally {
            mDatabase.endTransaction();
        }


        /*TTM_ATOM - Update all project entries*/

        Cursor cTTMAtomData = mDatabase.query(true, "TTM_ATOM", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        // Runs only when the try above completed. Each row gets its PROJECT from
        // getProjectByFileId on its ENTITY value. That is one lookup and one update per row, with
        // no transaction.
        while (cTTMAtomData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMAtomData.getString(3)));

            // Keyed by USER, PACKAGE and ID. As above, a NULL part binds as "null" and updates
            // nothing.
            mDatabase.update("TTM_ATOM", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMAtomData.getString(1)), String.valueOf(cTTMAtomData.getString(2)), String.valueOf(cTTMAtomData.getString(0))});

        }

        cTTMAtomData.close();


        /*TTM_INSTANCE - Update all project entries*/

        Cursor cTTMInstanceData = mDatabase.query(true, "TTM_INSTANCE", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMInstanceData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMInstanceData.getString(3)));

            mDatabase.update("TTM_INSTANCE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMInstanceData.getString(1)), String.valueOf(cTTMInstanceData.getString(2)), String.valueOf(cTTMInstanceData.getString(0))});

        }

        cTTMInstanceData.close();


        /*TTM_RELATION - Update all project entries*/

        Cursor cTTMRelationData = mDatabase.query(true, "TTM_RELATION", new String[]{"ID", "USER", "PACKAGE", "UUID"},
                null, null, null, null, null, null);

        while (cTTMRelationData.moveToNext()) {

            ContentValues values = new ContentValues();
            // Relations are looked up by UUID rather than by ENTITY.
            values.put("PROJECT", getProjectByFileId(cTTMRelationData.getString(3)));

            mDatabase.update("TTM_RELATION", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMRelationData.getString(1)), String.valueOf(cTTMRelationData.getString(2)), String.valueOf(cTTMRelationData.getString(0))});

        }

        cTTMRelationData.close();


        /*TTM_AUDIO - Update all project entries*/

        Cursor cTTMAudioData = mDatabase.query(true, "TTM_AUDIO", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMAudioData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMAudioData.getString(3)));

            mDatabase.update("TTM_AUDIO", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMAudioData.getString(1)), String.valueOf(cTTMAudioData.getString(2)), String.valueOf(cTTMAudioData.getString(0))});

        }

        cTTMAudioData.close();


        /*TTM_DOCUMENT - Update all project entries*/

        Cursor cTTMDocumentData = mDatabase.query(true, "TTM_DOCUMENT", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMDocumentData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMDocumentData.getString(3)));

            mDatabase.update("TTM_DOCUMENT", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMDocumentData.getString(1)), String.valueOf(cTTMDocumentData.getString(2)), String.valueOf(cTTMDocumentData.getString(0))});

        }

        cTTMDocumentData.close();


        /*TTM_MARKER - Update all project entries*/

        Cursor cTTMMarkerData = mDatabase.query(true, "TTM_MARKER", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMMarkerData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMMarkerData.getString(3)));

            mDatabase.update("TTM_MARKER", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMMarkerData.getString(1)), String.valueOf(cTTMMarkerData.getString(2)), String.valueOf(cTTMMarkerData.getString(0))});

        }

        cTTMMarkerData.close();


        /*TTM_NOTE - Update all project entries*/

        Cursor cTTMNoteData = mDatabase.query(true, "TTM_NOTE", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMNoteData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMNoteData.getString(3)));

            mDatabase.update("TTM_NOTE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMNoteData.getString(1)), String.valueOf(cTTMNoteData.getString(2)), String.valueOf(cTTMNoteData.getString(0))});

        }

        cTTMNoteData.close();

        /*TTM_PICTURE - Update all project entries*/

        Cursor cTTMPictureData = mDatabase.query(true, "TTM_PICTURE", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMPictureData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMPictureData.getString(3)));

            mDatabase.update("TTM_PICTURE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMPictureData.getString(1)), String.valueOf(cTTMPictureData.getString(2)), String.valueOf(cTTMPictureData.getString(0))});

        }

        cTTMPictureData.close();


        /*TTM_REPORT - Update all project entries*/

        Cursor cTTMReportData = mDatabase.query(true, "TTM_REPORT", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMReportData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMReportData.getString(3)));

            mDatabase.update("TTM_REPORT", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMReportData.getString(1)), String.valueOf(cTTMReportData.getString(2)), String.valueOf(cTTMReportData.getString(0))});

        }

        cTTMReportData.close();


        /*TTM_SIGNATURE - Update all project entries*/

        Cursor cTTMSignatureData = mDatabase.query(true, "TTM_SIGNATURE", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMSignatureData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMSignatureData.getString(3)));

            mDatabase.update("TTM_SIGNATURE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMSignatureData.getString(1)), String.valueOf(cTTMSignatureData.getString(2)), String.valueOf(cTTMSignatureData.getString(0))});

        }

        cTTMSignatureData.close();


        /*TTM_VIDEO - Update all project entries*/

        Cursor cTTMVideoData = mDatabase.query(true, "TTM_VIDEO", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        while (cTTMVideoData.moveToNext()) {

            ContentValues values = new ContentValues();
            values.put("PROJECT", getProjectByFileId(cTTMVideoData.getString(3)));

            mDatabase.update("TTM_VIDEO", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(cTTMVideoData.getString(1)), String.valueOf(cTTMVideoData.getString(2)), String.valueOf(cTTMVideoData.getString(0))});

        }

        cTTMVideoData.close();

        // Setting version 4 here makes the version 4 block below run in the same call.
        mDatabase.setVersion(4);
    }

    // Updates for version 4

    if (mDatabase.getVersion() == 4) {

        try {
            // Each ALTER has its own try, so a column that already exists fails on its own and the
            // rest still run. SQLite requires a non-NULL default when adding a NOT NULL column,
            // hence DEFAULT ''.
            mDatabase.execSQL("ALTER TABLE TTC_FOLDER ADD COLUMN DISPLAY_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_FOLDER ADD COLUMN EDIT_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_PROJECT_TYPE ADD COLUMN DISPLAY_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_PROJECT_TYPE ADD COLUMN EDIT_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_FILE_TYPE ADD COLUMN DISPLAY_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_FILE_TYPE ADD COLUMN EDIT_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_ATTRIBUTE ADD COLUMN DISPLAY_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_ATTRIBUTE ADD COLUMN EDIT_CONDITION TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_ATTRIBUTE ADD COLUMN TRIGGER_SYNC TEXT");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("ALTER TABLE TTC_ATTRIBUTE ADD COLUMN CONDITIONAL_LISTS TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            // On a file without TTC_STRUCTURE this fails, and the CREATE TABLE further down
            // includes STYLE instead. On a file that already has the table, that CREATE fails.
            // Either way STYLE ends up present.
            mDatabase.execSQL("ALTER TABLE TTC_STRUCTURE ADD COLUMN STYLE TEXT NOT NULL DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        /*TTV_FILE - Update condition*/

        try {

            // Dropped and re-created in separate trys, so a missing view does not stop the new
            // definition from being created.
            mDatabase.execSQL("DROP VIEW TTV_FILE");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {

            // Selects the DISPLAY_CONDITION and EDIT_CONDITION columns added above, so it is
            // placed after those ALTERs.
            mDatabase.execSQL("CREATE VIEW TTV_FILE AS " +
                            "SELECT DISTINCT TTM_FILE.ID AS FID, TTM_FILE.USER, TTM_FILE.PACKAGE, TTM_FILE.PROJECT, " +
                            "TTM_FILE.FOLDER, TTM_FILE.TYPE, TTM_FILE.NAME AS FILENAME, " +
                            "TTM_FILE.STATUS, TTM_FILE.STATUS_SELECTABLE, " +
                            "TTM_FILE.CREATED_AT, TTM_FILE.CHANGED_AT, " +
                            "TTC_FILE_TYPE.ID AS CID, TTC_FILE_TYPE.NAME, TTC_FILE_TYPE.NAME_PLURAL, TTC_FILE_TYPE.DESCRIPTION, " +
                            "TTC_FILE_TYPE.STRUCTURE, TTC_FILE_TYPE.PATTERN, TTC_FILE_TYPE.SORT, TTC_FILE_TYPE.ACCESS, " +
                            "TTC_FILE_TYPE.DISPLAY_CONDITION, TTC_FILE_TYPE.EDIT_CONDITION " +
                            "FROM TTM_FILE INNER JOIN TTC_FILE_TYPE ON TTM_FILE.TYPE = TTC_FILE_TYPE.ID " +
                            "WHERE TTM_FILE.USER = TTC_FILE_TYPE.USER AND TTM_FILE.PACKAGE = TTC_FILE_TYPE.PACKAGE");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            mDatabase.execSQL("DROP VIEW TTV_ATTRIBUTE");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {

            // Joins on USER and PACKAGE as well as the attribute ID, so an atom only pairs with
            // attributes of its own user and package.
            mDatabase.execSQL("CREATE VIEW TTV_ATTRIBUTE AS " +
                            "SELECT TTM_ATOM.ID, TTM_ATOM.USER, TTM_ATOM.PACKAGE, TTM_ATOM.PROJECT, TTM_ATOM.ENTITY, " +
                            "TTM_ATOM.INSTANCE, TTM_ATOM.ATTRIBUTE, TTM_ATOM.VALUE, TTM_ATOM.CREATED_AT, " +
                            "TTM_ATOM.CHANGED_AT, TTC_ATTRIBUTE.ID AS CID, TTC_ATTRIBUTE.ATTRIBUTE_GROUP, " +
                            "TTC_ATTRIBUTE.NAME, TTC_ATTRIBUTE.TYPE, TTC_ATTRIBUTE.LIST, TTC_ATTRIBUTE.DEFAULT_VALUE, " +
                            "TTC_ATTRIBUTE.DISPLAY_CONDITION, TTC_ATTRIBUTE.EDIT_CONDITION, TTC_ATTRIBUTE.TRIGGER_SYNC, " +
                            "CONDITIONAL_LISTS " +
                            "FROM TTM_ATOM INNER JOIN TTC_ATTRIBUTE " +
                            "ON TTM_ATOM.ATTRIBUTE = TTC_ATTRIBUTE.ID AND TTM_ATOM.USER = TTC_ATTRIBUTE.USER " +
                            "AND TTM_ATOM.PACKAGE = TTC_ATTRIBUTE.PACKAGE");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {

            mDatabase.execSQL("DROP VIEW TTV_RELATION");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {

            // Compared with the version 2 definition, this adds USER and PACKAGE to the output.
            mDatabase.execSQL("CREATE VIEW TTV_RELATION AS " +
                            "SELECT TTM_RELATION.ID AS RID, TTM_RELATION.USER, " +
                            "TTM_RELATION.PACKAGE, TTM_RELATION.RELATION, TTM_RELATION.UUID, " +
                            "TTM_RELATION.SUPER, TTM_RELATION.CREATED_AT, TTM_RELATION.CHANGED_AT, " +
                            "TTC_RELATION_TYPE.ID AS CID, " +
                            "TTC_RELATION_TYPE.SUPER_TYPE, TTC_RELATION_TYPE.SUPER_NAME, TTC_RELATION_TYPE.SUPER_GROUP, " +
                            "TTC_RELATION_TYPE.SUPER_MULTI, TTC_RELATION_TYPE.SUB_TYPE, TTC_RELATION_TYPE.SUB_NAME, " +
                            "TTC_RELATION_TYPE.SUB_GROUP, TTC_RELATION_TYPE.SUB_MULTI " +
                            "FROM TTM_RELATION INNER JOIN TTC_RELATION_TYPE " +
                            "ON TTM_RELATION.RELATION = TTC_RELATION_TYPE.ID " +
                            "WHERE TTM_RELATION.USER = TTC_RELATION_TYPE.USER " +
                            " AND TTM_RELATION.PACKAGE = TTC_RELATION_TYPE.PACKAGE");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        /*TTC_STRUCTURE - New*/

        try {

            // Already includes STYLE, which matches the ALTER above for files where the table
            // already existed.
            mDatabase.execSQL("CREATE TABLE TTC_STRUCTURE " +
                            "(" +
                            "ID " +
                            " TEXT NOT NULL, " +
                            "USER " +
                            " TEXT NOT NULL, " +
                            "PACKAGE " +
                            " TEXT NOT NULL, " +
                            "ENTITY " +
                            " TEXT NOT NULL, " +
                            "SECTION " +
                            " TEXT NOT NULL, " +
                            "NAME " +
                            " TEXT NOT NULL, " +
                            "POSITION " +
                            " INTEGER NOT NULL, " +
                            "DISPLAY_CONDITION " +
                            " TEXT NOT NULL, " +
                            "EDIT_CONDITION " +
                            " TEXT NOT NULL, " +
                            "STYLE " +
                            " TEXT NOT NULL, " +
                            "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC, ENTITY ASC, SECTION ASC)" +
                            ")");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        /*TTC_RELATION_GROUP - New*/

        try {

            mDatabase.execSQL("CREATE TABLE TTC_RELATION_GROUP " +
                            "(" +
                            "ID " +
                            " TEXT NOT NULL, " +
                            "USER " +
                            " TEXT NOT NULL, " +
                            "PACKAGE " +
                            " TEXT NOT NULL, " +
                            "SECTION " +
                            " TEXT NOT NULL, " +
                            "NAME " +
                            " TEXT NOT NULL, " +
                            "POSITION " +
                            " INTEGER NOT NULL, " +
                            "PRIMARY KEY (ID ASC, USER ASC, PACKAGE, SECTION ASC)" +
                            ")");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        /*TTC_RELATION_TYPE_GROUP - New*/

        try {

            mDatabase.execSQL("CREATE TABLE TTC_RELATION_TYPE_GROUP " +
                            "(" +
                            "USER " +
                            " TEXT NOT NULL, " +
                            "PACKAGE " +
                            " TEXT NOT NULL, " +
                            "RELATION_TYPE " +
                            " TEXT NOT NULL, " +
                            "RELATION_GROUP " +
                            " TEXT NOT NULL, " +
                            "NAME " +
                            " TEXT NOT NULL, " +
                            "SIDE " +
                            " TEXT NOT NULL, " +
                            "POSITION " +
                            " INTEGER NOT NULL, " +
                            "PRIMARY KEY (USER ASC, PACKAGE ASC, RELATION_TYPE ASC, RELATION_GROUP)" +
                            ")");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        /*TTC_FOLDER_STRUCTURE - New*/

        try {

            mDatabase.execSQL("CREATE TABLE TTC_FOLDER_STRUCTURE " +
                            "(" +
                            "USER " +
                            " TEXT NOT NULL, " +
                            "PACKAGE " +
                            " TEXT NOT NULL, " +
                            "FOLDER TEXT NOT NULL, " +
                            "STRUCTURE TEXT NOT NULL, " +
                            "NAME TEXT NOT NULL, " +
                            "POSITION " +
                            " INTEGER NOT NULL, " +
                            "PRIMARY KEY (USER ASC, PACKAGE ASC, FOLDER ASC, STRUCTURE ASC)" +
                            ")");

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        mDatabase.setVersion(4);

        // The level is recorded in shared preferences under "DB" as well. apply() updates the
        // in-memory preferences at once and writes them to disk in the background.
        SharedPreferences.Editor editor = ctx.getSharedPreferences("TABTOOL", Context.MODE_PRIVATE).edit();
        editor.putInt("DB", 4);
        editor.apply();
    }


    /* Updates for all versions
     */

    // New: TTC_TEXTBLOCK
    try {

        // Runs on every call to update(). Without IF NOT EXISTS the CREATE throws once the table
        // exists, and the catch turns that into a printed stack trace, so repeated calls leave the
        // schema as it is.
        mDatabase.execSQL("CREATE TABLE TTC_TEXTBLOCK " +
                        "(" +
                        "ID " +
                        " TEXT NOT NULL, " +
                        "USER " +
                        " TEXT NOT NULL, " +
                        "PACKAGE " +
                        " TEXT NOT NULL, " +
                        "TITLE " +
                        " TEXT NOT NULL, " +
                        "CONTENT " +
                        " TEXT NOT NULL, " +
                        "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // New: TTC_SHORTCUT
    try {

        mDatabase.execSQL("CREATE TABLE TTC_SHORTCUT " +
                        "(" +
                        "ID " +
                        "TEXT NOT NULL, " +
                        "USER " +
                        " TEXT NOT NULL, " +
                        "PACKAGE " +
                        " TEXT NOT NULL, " +
                        "SECTION " +
                        "TEXT NOT NULL, " +
                        "TARGET " +
                        "TEXT NOT NULL, " +
                        "TARGET_TYPE " +
                        "TEXT NOT NULL, " +
                        "TARGET_ACTION " +
                        "TEXT NOT NULL, " +
                        "NAME " +
                        " TEXT NOT NULL, " +
                        "SVG " +
                        " TEXT NOT NULL, " +
                        "BACKGROUND " +
                        "TEXT NOT NULL," +
                        "BORDER " +
                        "TEXT NOT NULL, " +
                        "SELECTION " +
                        "TEXT NOT NULL, " +
                        "POSITION " +
                        "TEXT NOT NULL, " +
                        "DISPLAY_CONDITION " +
                        "TEXT NOT NULL, " +
                        "EDIT_CONDITION " +
                        " TEXT NOT NULL, " +
                        "SIDE " +
                        "TEXT NOT NULL, " +
                        "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC, SECTION ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // New: TTC_ADDITIONAL_ACTION
    try {

        mDatabase.execSQL("CREATE TABLE TTC_ADDITIONAL_ACTION " +
                        "(" +
                        "ID " +
                        "TEXT NOT NULL, " +
                        "USER " +
                        " TEXT NOT NULL, " +
                        "PACKAGE " +
                        " TEXT NOT NULL, " +
                        "NAME " +
                        "TEXT NOT NULL, " +
                        "TYPE " +
                        "TEXT NOT NULL, " +
                        "URI " +
                        "TEXT NOT NULL, " +
                        "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // New: TTC_FOLDER_TYPE
    try {

        mDatabase.execSQL("CREATE TABLE TTC_FOLDER_TYPE " +
                        "(" +
                        "USER " +
                        "TEXT NOT NULL, " +
                        "PACKAGE " +
                        "TEXT NOT NULL, " +
                        "FOLDER " +
                        "TEXT NOT NULL, " +
                        "TYPE " +
                        "TEXT NOT NULL, " +
                        "PRIMARY KEY (USER ASC, PACKAGE ASC, FOLDER ASC, TYPE ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // New: TTM_NOTIFICATION
    try {

        mDatabase.execSQL("CREATE TABLE TTM_NOTIFICATION " +
                        "(" +
                        "ID " +
                        "TEXT NOT NULL, " +
                        "USER " +
                        "TEXT NOT NULL, " +
                        "PACKAGE " +
                        "TEXT NOT NULL, " +
                        "PROJECT " +
                        "TEXT NOT NULL, " +
                        "TITLE " +
                        "TEXT NOT NULL, " +
                        "TEXT " +
                        "TEXT NOT NULL, " +
                        "READ " +
                        "TEXT NOT NULL, " +
                        "ACTION " +
                        "TEXT NOT NULL, " +
                        "CREATED_AT " +
                        "INTEGER NOT NULL, " +
                        "CHANGED_AT " +
                        "INTEGER NOT NULL, " +
                        "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC, PROJECT ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // Asset Add: STRUCTURE
    try {
        // Caught as SQLiteException, a subclass of SQLException. Other exception types still
        // propagate out of update().
        mDatabase.execSQL("ALTER TABLE TTM_AUDIO ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_DOCUMENT ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_NOTE ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_PICTURE ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_REPORT ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_SIGNATURE ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_VIDEO ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    try {
        mDatabase.execSQL("ALTER TABLE TTM_MARKER ADD COLUMN STRUCTURE TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }


    // Structure Add: DESCRIPTION, TEXT, URI
    try {
        // One try covers all three ALTERs, so if DESCRIPTION already exists, TEXT and URI are
        // skipped as well. A column may be named TEXT; SQLite reads the second TEXT as its type.
        mDatabase.execSQL("ALTER TABLE TTC_STRUCTURE ADD COLUMN DESCRIPTION TEXT NOT NULL DEFAULT ''");
        mDatabase.execSQL("ALTER TABLE TTC_STRUCTURE ADD COLUMN TEXT TEXT NOT NULL DEFAULT ''");
        mDatabase.execSQL("ALTER TABLE TTC_STRUCTURE ADD COLUMN URI TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // New: TTM_FOLDER
    try {

        mDatabase.execSQL("CREATE TABLE TTM_FOLDER " +
                        "(" +
                        "ID " +
                        "TEXT NOT NULL, " +
                        "USER " +
                        "TEXT NOT NULL, " +
                        "PACKAGE " +
                        "TEXT NOT NULL, " +
                        "PROJECT " +
                        "TEXT NOT NULL, " +
                        "TYPE " +
                        "TEXT NOT NULL, " +
                        "NAME " +
                        "TEXT NOT NULL, " +
                        "PARENT " +
                        "TEXT NOT NULL, " +
                        "CREATED_AT " +
                        "INTEGER NOT NULL, " +
                        "CHANGED_AT " +
                        "INTEGER NOT NULL, " +
                        "PRIMARY KEY (ID ASC, USER ASC, PACKAGE ASC, PROJECT ASC)" +
                        ")");

    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // TTM_PROJECT: USER_CONTACT
    try {
        // Existing projects read '' for USER_CONTACT through the default.
        mDatabase.execSQL("ALTER TABLE TTM_PROJECT ADD COLUMN USER_CONTACT TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }

    // TTM_PACKAGE: CTAG
    try {
        mDatabase.execSQL("ALTER TABLE TTM_PACKAGE ADD COLUMN CTAG TEXT NOT NULL DEFAULT ''");
    } catch (SQLiteException e) {
        e.printStackTrace();
    }
}

/*
 * Data access for users, packages and projects on one SQLite database. Every query is scoped by
 * user id, and most also by package id. Each cursor is closed before the method returns.
 */


	/*******************************************
	 * 
	 * METHODS: counting
	 * 
	 *******************************************/

	public int countNewProjects(TTMUser user) {
		// Counts the user's projects in STATE 0 across all packages. The long count is narrowed to
		// int.
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_PROJECT", "USER=? AND STATE=0",
				new String[] { user.getId() });
	}

	public int countNewProjects(TTMPackage ttPackage) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_PROJECT", "USER=? AND PACKAGE=? AND STATE=0",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId() });
	}

	public int countAssets(TTMProject project, String status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_FILE_ASSET",
				"USER=? AND PACKAGE=? AND PROJECT=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						status });
	}

	public int countFolderFiles(TTMProject project, TTCFolder folder) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND FOLDER=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						folder.getId() });
	}

	public int countFolderColorFiles(TTMProject project, TTCFolder folder, int status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND FOLDER=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						folder.getId(), String.valueOf(status) });
	}

	public int countFolderFileTypes(TTMPackage ttPackage, TTCFolder folder) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTC_FILE_TYPE", "USER=? AND PACKAGE=? AND FOLDER=?",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId(), folder.getId() });
	}

	public int countFileTypeFiles(TTMProject project, TTCFileType type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND TYPE=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						type.getId() });
	}

	public int countFileTypeColorFiles(TTMProject project, TTCFileType type, int status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND TYPE=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						type.getId(), String.valueOf(status) });
	}

	/**
	 * Counts relations touching uuid from either side. It matches rows where uuid is the SUPER and
	 * type is the SUB_TYPE, or rows where uuid is the UUID and type is the SUPER_TYPE.
	 */
	public int countUserCrossReferenced(TTMUser user, TTMPackage ttPackage, String uuid, String type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_RELATION",
				"USER=? AND PACKAGE=? AND ((SUPER=? AND SUB_TYPE=?) OR (UUID=? AND SUPER_TYPE=?))",
				new String[] { user.getId(), ttPackage.getId(), uuid, type, uuid, type });
	}

	/**
	 * Counts the pair in either direction. Either otherUuid is the SUPER and uuid the UUID with
	 * the given SUB_TYPE, or otherUuid is the UUID and uuid the SUPER with the given SUPER_TYPE.
	 * The type argument is bound twice, once per branch.
	 */
	public int countUserCrossReferenced(TTMUser user, TTMPackage ttPackage, String uuid, String otherUuid,
			String type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_RELATION",
				"USER=? AND PACKAGE=? AND ((SUPER=? AND UUID=? AND SUB_TYPE=?) OR (UUID=? AND SUPER=? AND SUPER_TYPE=?))",
				new String[] { user.getId(), ttPackage.getId(), otherUuid, uuid, type, otherUuid, uuid, type });
	}

	public int countUnreadNotifications(TTMPackage ttPackage) {
		// A notification is unread only when its READ column equals the text "false".
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_NOTIFICATION", "USER=? AND PACKAGE=? AND READ=?",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId(), "false" });
	}

	public int countStructureDisplayConditions(TTMPackage ttPackage, TTMDataEntity entity, String condition) {
		// The condition is wrapped in % on both sides, so this is a substring match. For example,
		// a condition "a1" also matches a stored "xa1y". Any % or _ inside the condition acts as a
		// LIKE wildcard. Only the row count is used.
		Cursor cursor = mDatabase.rawQuery(
				"SELECT ID FROM TTC_STRUCTURE WHERE USER = ? AND PACKAGE = ? AND Entity = ? AND DISPLAY_CONDITION  LIKE ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(entity.getConfig().getId()), "%" + condition + "%" });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public int countAttributeDisplayConditions(TTMPackage ttPackage, String condition) {
		Cursor cursor = mDatabase.rawQuery(
				"SELECT ID FROM TTC_ATTRIBUTE WHERE USER = ? AND PACKAGE = ? AND DISPLAY_CONDITION  LIKE ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()),
						"%" + condition + "%" });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// "sub" counts relations by their sub uuid, anything else by their super uuid
	public int countCrRelation(TTMPackage ttPackage, String relation, String direction, String uuid) {
		// direction must not be null. Any value other than "sub" counts by SUPER.
		return (int) (direction.equals("sub")
				? DatabaseUtils.queryNumEntries(mDatabase, "TTM_RELATION",
						"USER=? AND PACKAGE=? AND RELATION=? AND UUID=?",
						new String[] { ttPackage.getUser().getId(), ttPackage.getId(), relation, uuid })
				: DatabaseUtils.queryNumEntries(mDatabase, "TTM_RELATION",
						"USER=? AND PACKAGE=? AND RELATION=? AND SUPER=?",
						new String[] { ttPackage.getUser().getId(), ttPackage.getId(), relation, uuid }));
	}

	/*******************************************
	 * 
	 * METHODS: user
	 * 
	 *******************************************/

	public TTMUser getActiveUser() {
		// A user is returned only when exactly one row has ACTIVE = 1. With zero or several active
		// rows the result is null.
		Cursor cursor = mDatabase.query(true, "TTM_USER", new String[] { "ID", "EMAIL", "PASSWORD", "SESSION", "ACTIVE" },
				"ACTIVE =1", null, null, null, null, null);
		TTMUser user;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			user = new TTMUser(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
			user.setActive(cursor.getInt(4) == TTMUser.USER_ACTIVE);
		} else {
			user = null;
		}
		cursor.close();
		return user;
	}

	/**
	 * Finds the entity whose atom VALUE equals the user's e-mail. It returns an empty string, not
	 * null, when there is no match or more than one.
	 */
	public String getActiveUserID(TTMUser user, TTMPackage ttPackage) {
		Cursor cursor = mDatabase.query(true, "TTM_ATOM", new String[] { "ENTITY" },
				"USER =? AND PACKAGE = ? AND VALUE =?",
				new String[] { String.valueOf(user.getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(user.getEmail()) },
				null, null, null, null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			String entityId = cursor.getString(0);
			cursor.close();
			return entityId;
		}
		cursor.close();
		return "";
	}

	public void saveUser(TTMUser user) {
		ContentValues values = new ContentValues();
		values.put("ID", user.getId());
		values.put("EMAIL", user.getEmail());
		values.put("PASSWORD", user.getPassword());
		values.put("SESSION", user.getSession());
		values.put("ACTIVE", Integer.valueOf(user.isActive() ? TTMUser.USER_ACTIVE : 0));
		// Saving a user whose ID already exists replaces the whole row instead of failing.
		mDatabase.insertWithOnConflict("TTM_USER", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteUser(TTMUser user) {
		// The user's config is deleted first, then its projects.
		TTGlobals.sTabtoolDB.mDBConfig.deleteConfig(user);
		deleteProjects(user);
	}

	/*******************************************
	 * 
	 * METHODS: package
	 * 
	 *******************************************/

	public TTMPackage getPackage(TTMUser user, String packageId) {
		// Returns null unless exactly one row matches the user and id.
		Cursor cursor = mDatabase.query(true, "TTM_PACKAGE", new String[] { "ID", "NAME", "URL", "SYNCING", "CTAG" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(packageId) },
				null, null, null, null);
		TTMPackage ttPackage;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			ttPackage = new TTMPackage(user);
			ttPackage.setId(cursor.getString(0));
			ttPackage.setName(cursor.getString(1));
			ttPackage.setUrl(cursor.getString(2));
			ttPackage.setSyncing(cursor.getInt(3) == 1);
			ttPackage.setCTag(cursor.getString(4));
		} else {
			ttPackage = null;
		}
		cursor.close();
		return ttPackage;
	}

	public List<TTMPackage> getPackages(TTMUser user) {
		List<TTMPackage> packages = new ArrayList<TTMPackage>();
		// Sorted by name, ignoring case.
		Cursor cursor = mDatabase.query(true, "TTM_PACKAGE", new String[] { "ID", "NAME", "URL", "SYNCING", "CTAG" },
				"USER = ?", new String[] { String.valueOf(user.getId()) }, null, null, "NAME COLLATE NOCASE ASC",
				null);
		while (cursor.moveToNext()) {
			TTMPackage ttPackage = new TTMPackage(user);
			ttPackage.setId(cursor.getString(0));
			ttPackage.setName(cursor.getString(1));
			ttPackage.setUrl(cursor.getString(2));
			ttPackage.setSyncing(cursor.getInt(3) == 1);
			ttPackage.setCTag(cursor.getString(4));
			packages.add(ttPackage);
		}
		cursor.close();
		return packages;
	}

	public long insertPackage(TTMPackage ttPackage) {
		// The package directory is created before the row is inserted and stays even if the insert
		// fails. The result is the new row id, or -1 when the insert fails.
		TTFile file = new TTFile(TTGlobals.getPackagePath(ttPackage));
		if (!file.exists()) {
			file.mkdirs();
		}
		ContentValues values = new ContentValues();
		values.put("ID", ttPackage.getId());
		values.put("USER", ttPackage.getUser().getId());
		values.put("NAME", ttPackage.getName());
		values.put("URL", ttPackage.getUrl());
		values.put("SYNCING", Integer.valueOf(ttPackage.isSyncing() ? 1 : 0));
		values.put("CTAG", ttPackage.getCTag());
		return mDatabase.insert("TTM_PACKAGE", null, values);
	}

	public int updatePackage(TTMPackage ttPackage) {
		ContentValues values = new ContentValues();
		values.put("USER", ttPackage.getUser().getId());
		values.put("NAME", ttPackage.getName());
		values.put("URL", ttPackage.getUrl());
		values.put("SYNCING", Integer.valueOf(ttPackage.isSyncing() ? 1 : 0));
		values.put("CTAG", ttPackage.getCTag());
		// ID is not among the values, so a package keeps its id. Returns the number of rows
		// changed, 0 when no row matches.
		return mDatabase.update("TTM_PACKAGE", values, "USER =? AND ID = ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) });
	}

	public void deletePackage(TTMPackage ttPackage) {
		TTGlobals.sTabtoolDB.mDBConfig.deleteConfig(ttPackage);
		deleteProjects(ttPackage);
	}

	/*******************************************
	 * 
	 * METHODS: project
	 * 
	 *******************************************/

	public List<TTMProject> getProjects(TTMPackage ttPackage) {
		List<TTMProject> projects = new ArrayList<TTMProject>();
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) },
				null, null, "NAME ASC", null);
		while (cursor.moveToNext()) {
			TTMProject project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			boolean selectable = true;
			project.setName(cursor.getString(1));
			// The config comes from the package's project type, not from the row, so every project
			// of one package gets the same config.
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
			// The project is added before its status is read. The setters below still change the
			// listed object, because the list holds the same reference.
			projects.add(project);
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				// The status atom's value must parse as an int, or a NumberFormatException leaves
				// this method. Projects without a status atom are not passed to setSelectable
				// here.
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				// the status attribute's edit condition decides whether the project can be selected
				if (config.getEditCondition() != null) {
					selectable = conditional.evaluateCondition(config.getEditCondition());
				}
				if (!selectable) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return projects;
	}

	public List<TTMProject> getProjects(TTMPackage ttPackage, int state) {
		List<TTMProject> projects = new ArrayList<TTMProject>();
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ? AND STATE = " + state,
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) },
				null, null, "NAME ASC", null);
		while (cursor.moveToNext()) {
			TTMProject project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			boolean selectable = true;
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
			projects.add(project);
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				if (config.getEditCondition() != null) {
					selectable = conditional.evaluateCondition(config.getEditCondition());
				}
				if (!selectable) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return projects;
	}

	public TTMProject getProject(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "PACKAGE", "USER_CONTACT" },
				"USER =? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		TTMProject project = null;
		// Unlike the other lookups, this takes the first row even when several match. The package
		// is loaded from the row's PACKAGE column, so the caller needs no package.
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
			TTMPackage ttPackage = TTGlobals.sTabtoolDB.getPackage(user, cursor.getString(10));
			project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(11));
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				// Same rule as in the list loaders: with a status atom the project is selectable
				// unless an edit condition exists and evaluates false.
				if (config.getEditCondition() != null && !conditional.evaluateCondition(config.getEditCondition())) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return project;
	}

	public TTMProject getProject(TTMUser user, TTMPackage ttPackage, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ? AND ID = ?",
				new String[] { String.valueOf(user.getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(projectId) },
				null, null, null, null);
		TTMProject project;
		// This variant builds the project without reading the status atom, so status and
		// selectability are left as the constructor sets them.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
		} else {
			project = null;
		}
		cursor.close();
		return project;
	}

	/**
	 * Returns 0 when the project is missing or matches more than once.
	 */
	public long getProjectSyncSrv(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT", new String[] { "SYNC_SRV" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		long syncServer;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			syncServer = cursor.getLong(0);
		} else {
			syncServer = 0L;
		}
		cursor.close();
		return syncServer;
	}

	/**
	 * Returns 0 when the project is missing or matches more than once.
	 */
	public long getProjectSyncTab(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT", new String[] { "SYNC_TAB" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		long syncTablet;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			syncTablet = cursor.getLong(0);
		} else {
			syncTablet = 0L;
		}
		cursor.close();
		return syncTablet;
	}

	public void insertProject(TTMProject project) {
		ContentValues values = new ContentValues();
		values.put("ID", project.getId());
		values.put("USER", project.getPackage().getUser().getId());
		values.put("PACKAGE", project.getPackage().getId());
		values.put("NAME", project.getName());
		values.put("SIZE", Long.valueOf(project.getSize()));
		values.put("SYNC_SRV", Long.valueOf(project.getSyncServer()));
		values.put("SYNC_TAB", Long.valueOf(project.getSyncTablet()));
		values.put("STATE", Integer.valueOf(project.getState()));
		values.put("SYNCING", Integer.valueOf(project.isSyncing() ? 1 : 0));
		values.put("CREATED_AT", Long.valueOf(project.getCreatedAt()));
		// CHANGED_AT always gets the current timestamp. CREATED_AT keeps the project's own value.
		values.put("CHANGED_AT", Long.valueOf(TTGlobals.getTimestamp()));
		values.put("USER_CONTACT", project.getUserContact());
		mDatabase.insert("TTM_PROJECT", null, values);
		// The project directory is created after the row insert.
		TTFile file = new TTFile(TTGlobals.getEntityPath(project));
		if (!file.exists()) {
			file.mkdirs();
		}
	}

/*
 * Reads and writes the TTM_ and TTV_ tables through mDatabase. A project row is keyed by USER,
 * PACKAGE and ID; rows that belong to a project carry USER, PACKAGE and PROJECT.
 */


    /*
     * Project
     */

    public int updateProject(TTMProject ttmProject) {
        // Overwrites every column of the project row found by USER, PACKAGE and ID. Returns the
        // number of rows changed, which is 0 if the row does not exist; no row is inserted.
        ContentValues cv = new ContentValues();
        cv.put("USER", ttmProject.getPackage().getUser().getId());
    	cv.put("PACKAGE", ttmProject.getPackage().getId());
    	cv.put("NAME", ttmProject.getName());
    	cv.put("SIZE", ttmProject.getSize());
    	cv.put("SYNC_SRV", ttmProject.getSyncServer());
    	cv.put("SYNC_TAB", ttmProject.getSyncTablet());
    	cv.put("STATE", ttmProject.getState());
    	// SYNCING is stored as 1 or 0.
    	cv.put("SYNCING", ttmProject.isSyncing() ? 1 : 0);
    	cv.put("CREATED_AT", ttmProject.getCreatedAt());
        cv.put("CHANGED_AT", ttmProject.getChangedAt());
        cv.put("USER_CONTACT", ttmProject.getUserContact());
    	
    	String where = "USER = ? AND PACKAGE = ? AND ID = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()) };
        
    	return mDatabase.update("TTM_PROJECT", cv, where, whereArgs);
    }
    
    /**
     * Clears SYNCING on every project of the user, in all packages at once, and returns how many
     * rows were touched.
     */
    public int resetProjectSync(TTMUser ttmUser) {
        ContentValues cv = new ContentValues();
        cv.put("SYNCING", 0);
    	
    	String where = "USER = ?";
    	String[] whereArgs = { String.valueOf(ttmUser.getId()) };
        
        return mDatabase.update("TTM_PROJECT", cv, where, whereArgs);
    }
    
    /**
     * Looks up the PROJECT of a file by its ID. When there is not exactly one matching row, the
     * given fid itself is returned, so the result is never null on a miss.
     */
    public String getProjectByFileId(String fid) {
    	String project = fid;
    	
    	String[] columnName = { "PROJECT" };
    	String where = "ID = ?";
    	String[] whereArgs = { String.valueOf(fid) };
    	Cursor cursor = mDatabase.query(true, "TTM_FILE", columnName, where, whereArgs, null, null, "null", null);
    	
        if (cursor.getCount() == 1) {
        	cursor.moveToFirst();
        	project = cursor.getString(0);
        }
        
        cursor.close();
        
        return project;
    }
    
    /**
     * Removes the project row, its rows in every child table, and its directory on disk.
     */
    public void deleteProject(TTMProject ttmProject) {
    	// The same three values key the project row by ID and the child rows by PROJECT, since
    	// both where strings list USER, PACKAGE and the id in that order.
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()) };
    	
    	mDatabase.delete("TTM_PROJECT", "USER = ? AND PACKAGE = ? AND ID = ?", whereArgs);
    	
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ?";
    	    	
    	mDatabase.delete("TTM_FILE", where, whereArgs);
    	mDatabase.delete("TTM_FOLDER", where, whereArgs);
    	mDatabase.delete("TTM_ATOM", where, whereArgs);
    	mDatabase.delete("TTM_INSTANCE", where, whereArgs);
    	mDatabase.delete("TTM_RELATION", where, whereArgs);
    	mDatabase.delete("TTM_NOTIFICATION", where, whereArgs);
    	mDatabase.delete("TTM_DELETED_ENTITY", where, whereArgs);
    	
    	mDatabase.delete("TTM_NOTE", where, whereArgs);
    	mDatabase.delete("TTM_DOCUMENT", where, whereArgs);
    	mDatabase.delete("TTM_REPORT", where, whereArgs);
    	mDatabase.delete("TTM_PICTURE", where, whereArgs);
    	mDatabase.delete("TTM_SIGNATURE", where, whereArgs);
    	mDatabase.delete("TTM_MARKER", where, whereArgs);
    	mDatabase.delete("TTM_AUDIO", where, whereArgs);
    	mDatabase.delete("TTM_VIDEO", where, whereArgs);
    	
        // The directory goes last, after all rows of the project are deleted.
        TTGlobals.deleteDirectory(new TTFile(TTGlobals.getEntityPath(ttmProject)));
    }
    
    /**
     * Deletes the same child rows as deleteProject, but the TTM_PROJECT row and the project
     * directory on disk are kept.
     */
    public void disableProject(TTMProject ttmProject) {
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()) };
    	    	
    	mDatabase.delete("TTM_FILE", where, whereArgs);
    	mDatabase.delete("TTM_ATOM", where, whereArgs);
    	mDatabase.delete("TTM_INSTANCE", where, whereArgs);
    	mDatabase.delete("TTM_RELATION", where, whereArgs);

    	mDatabase.delete("TTM_DELETED_ENTITY", where, whereArgs);
    	
    	mDatabase.delete("TTM_NOTE", where, whereArgs);
    	mDatabase.delete("TTM_DOCUMENT", where, whereArgs);
    	mDatabase.delete("TTM_REPORT", where, whereArgs);
    	mDatabase.delete("TTM_PICTURE", where, whereArgs);
    	mDatabase.delete("TTM_SIGNATURE", where, whereArgs);
    	mDatabase.delete("TTM_MARKER", where, whereArgs);
    	mDatabase.delete("TTM_AUDIO", where, whereArgs);
    	mDatabase.delete("TTM_VIDEO", where, whereArgs);
    }
    
    /*
     * File
     */

    public List<TTMFile> getAllFiles(TTMProject ttmProject, TTCFileType ttcFileType) {
    	// Returns every file of the type in the project, in any folder, in the type's sort order
    	// and kept only if its display condition allows. A sort naming NAME is mapped to a
    	// case-insensitive order on FILENAME: "name desc" becomes "FILENAME COLLATE NOCASE DESC".
    	String sort = ttcFileType.getSort().toUpperCase(Locale.getDefault());
    	
    	if (sort.contains("NAME")) {
    		sort = sort.replace("NAME", "FILENAME COLLATE NOCASE");
    	}
    	
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()), String.valueOf(ttcFileType.getId()) };
    	// The first argument true makes this SELECT DISTINCT, so fully identical rows come back
    	// once.
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, sort, null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	// Cursor indexes follow the order of columnName, so reorder both together.
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	// Only the value 1 counts as selectable; 0 and any other value give false.
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	// Both conditions are parsed in one try. A bad display condition therefore also skips
        	// the edit condition, and the error is only printed, not passed on.
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	// An empty display condition means the file is always listed. The raw string, not the
        	// parse result, picks the branch, so a file whose condition failed to parse still goes
        	// through evaluateCondition.
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		// The condition is evaluated against TTGlobals.mSelProject, not against the
        		// ttmProject passed in.
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Same as getAllFiles, but only files whose FOLDER is the empty string, i.e. those not placed
     * in any folder.
     */
    public List<TTMFile> getFiles(TTMProject ttmProject, TTCFileType ttcFileType) {
    	String sort = ttcFileType.getSort().toUpperCase(Locale.getDefault());
    	
    	if (sort.contains("NAME")) {
    		sort = sort.replace("NAME", "FILENAME COLLATE NOCASE");
    	}
    	
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND FOLDER = ''";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()), String.valueOf(ttcFileType.getId()) };
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, sort, null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Files of every type in the project, ordered by STATUS from high to low. The per-type sort is
     * not used here, and no NAME rewrite is applied.
     */
    public List<TTMFile> getFiles(TTMProject ttmProject) {
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()) };
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, "STATUS DESC", null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Returns the same rows, in the same order and with the same display filter, as getAllFiles.
     */
    public List<TTMFile> getAllFolderFiles(TTMProject ttmProject, TTCFileType ttcFileType, String folder) {
    	String sort = ttcFileType.getSort().toUpperCase(Locale.getDefault());
    	
    	if (sort.contains("NAME")) {
    		sort = sort.replace("NAME", "FILENAME COLLATE NOCASE");
    	}
    	
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()), String.valueOf(ttcFileType.getId()) };
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, sort, null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Files of the type in one folder. The folder must match the stored FOLDER text exactly, case
     * included.
     */
    public List<TTMFile> getFolderFiles(TTMProject ttmProject, TTCFileType ttcFileType, String folder) {
    	String sort = ttcFileType.getSort().toUpperCase(Locale.getDefault());
    	
    	if (sort.contains("NAME")) {
    		sort = sort.replace("NAME", "FILENAME COLLATE NOCASE");
    	}
    	
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND FOLDER = ?";
    	String[] whereArgs = { String.valueOf(ttmProject.getPackage().getUser().getId()), String.valueOf(ttmProject.getPackage().getId()), String.valueOf(ttmProject.getId()), String.valueOf(ttcFileType.getId()), String.valueOf(folder) };
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, sort, null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Like getFolderFiles, but for several folders in one query. It returns the matching files
     * themselves, not a number.
     */
    public List<TTMFile> getFolderFilesCount(TTMProject ttmProject, TTCFileType ttcFileType, String folderList) {
    	String sort = ttcFileType.getSort().toUpperCase(Locale.getDefault());
    	
    	if (sort.contains("NAME")) {
    		sort = sort.replace("NAME", "FILENAME COLLATE NOCASE");
    	}
    	
    	List<TTMFile> ttmFileList = new ArrayList<TTMFile>();
    	
    	String[] columnName = { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME" , "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" };
    	// folderList is an already formatted SQL list of folder names
    	List<String> folders = parseFolderList(folderList);
    	StringBuilder placeholders = new StringBuilder();
    	for (int i = 0; i < folders.size(); i++) {
    		placeholders.append(i == 0 ? "?" : ", ?");
    	}
    	// There is one ? per parsed folder. An empty list yields FOLDER IN (), which SQLite
    	// accepts and which matches no row, so the result is then empty.
    	String where = "USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND FOLDER IN (" + placeholders + ")";
    	List<String> args = new ArrayList<String>();
    	args.add(String.valueOf(ttmProject.getPackage().getUser().getId()));
    	args.add(String.valueOf(ttmProject.getPackage().getId()));
    	args.add(String.valueOf(ttmProject.getId()));
    	args.add(String.valueOf(ttcFileType.getId()));
    	// The folder values come after the four key values, in the same order as the ? marks, so
    	// the where string and this list must change together.
    	args.addAll(folders);
    	String[] whereArgs = args.toArray(new String[args.size()]);
    	Cursor cursor = mDatabase.query(true, "TTV_FILE", columnName, where, whereArgs, null, null, sort, null);
    	while (cursor.moveToNext()) {
        	TTMFile ttmFile = new TTMFile(ttmProject.getPackage().getUser(), ttmProject.getPackage(), ttmProject);
        	
        	ttmFile.setId(cursor.getString(0));
        	ttmFile.setName(cursor.getString(1));
        	ttmFile.setStatus(cursor.getInt(2));
        	ttmFile.setSelectable(cursor.getInt(3) == 1);
        	ttmFile.setCreatedAt(cursor.getLong(4));
        	ttmFile.setChangedAt(cursor.getLong(5));
        	
        	TTCFileType ttcFileType2 = new TTCFileType(ttmProject.getPackage().getUser(), ttmProject.getPackage(), cursor.getString(6), cursor.getString(7));
        	ttcFileType2.setNamePlural(cursor.getString(8));
        	ttcFileType2.setDescription(cursor.getString(9));
        	ttcFileType2.setStructure(cursor.getString(10));
        	ttcFileType2.setPattern(cursor.getString(11));
        	ttcFileType2.setSort(cursor.getString(12));
        	ttcFileType2.setAccess(cursor.getInt(13));
        	ttcFileType2.setFolder(cursor.getString(14));
        	
        	String displayCondition = cursor.getString(15);
        	String editCondition = cursor.getString(16);
        	
        	try {
        		if (!displayCondition.equals("")) {
        			ttcFileType2.setDisplayCondition(new JSONObject(displayCondition));
        		}
        		if (!editCondition.equals("")) {
        			ttcFileType2.setEditCondition(new JSONObject(editCondition));
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	ttmFile.setConfig(ttcFileType2);
        	
        	if (displayCondition.equals("")) {
        		ttmFileList.add(ttmFile);
        	} else {
        		TTConditional ttCondition = new TTConditional(TTGlobals.mSelProject, ttmFile, ttcFileType2);
        		
        		if (ttCondition.evaluateCondition(ttcFileType2.getDisplayCondition())) {
        			ttmFileList.add(ttmFile);
        		}
        	}
    	}
    	cursor.close();
        
        return ttmFileList;
    }
    
    /**
     * Splits a comma-separated folder list into plain names. A quoted item runs to its closing
     * single quote, with two quotes standing for one. An unquoted item runs to the next comma and
     * is trimmed. Example: "'a''b', c ,'d'" gives [a'b, c, d]. Null or blank input gives an empty
     * list.
     */
    private static List<String> parseFolderList(String folderList) {
    	List<String> folders = new ArrayList<String>();
    	if (folderList == null) {
    		return folders;
    	}
    	int i = 0;
    	int n = folderList.length();
    	while (i < n) {
    		char c = folderList.charAt(i);
    		// Commas and blanks between items are skipped, so ",," adds nothing, while a quoted ''
    		// does add an empty name.
    		if (c == ',' || Character.isWhitespace(c)) {
    			i++;
    			continue;
    		}
    		StringBuilder sb = new StringBuilder();
    		if (c == '\'') {
    			i++;
    			// A quote that is never closed takes the rest of the string as the name, so "'abc"
    			// gives [abc].
    			while (i < n) {
    				char d = folderList.charAt(i++);
    				if (d == '\'') {
    					if (i < n && folderList.charAt(i) == '\'') {
    						sb.append('\'');
    						i++;
    					} else {
    						break;
    					}
    				} else {
    					sb.append(d);
    				}
    			}
    			folders.add(sb.toString());
    		} else {
    			// Quotes inside an unquoted item are kept as typed, and the item stops at the
    			// first comma even if that comma sits inside such quotes.
    			while (i < n && folderList.charAt(i) != ',') {
    				sb.append(folderList.charAt(i++));
    			}
    			folders.add(sb.toString().trim());
    		}
    	}
    	return folders;
    }
    

    public List<TTMFile> getFiles(TTMProject project, String entities)
    {
        List<TTMFile> list = new ArrayList<TTMFile>();

        // "entities" is an SQL list fragment for the IN clause, the remaining values are bound as arguments
        Cursor cursor = mDatabase.query(true, "TTV_FILE",
            new String[]{"FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME", "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION"},
            "USER =? AND PACKAGE = ? AND PROJECT = ? AND TYPE IN (" + entities + ")",
            new String[]{project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId()}, null, null, null, null);

        while (cursor.moveToNext())
        {
            TTMFile file = new TTMFile(project.getPackage().getUser(), project.getPackage(), project);
            file.setId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setStatus(cursor.getInt(2));
            // Only the value 1 counts as selectable. Any other stored number reads as false.
            file.setSelectable((cursor.getInt(3) == 1));
            file.setCreatedAt(cursor.getLong(4));
            file.setChangedAt(cursor.getLong(5));

            TTCFileType fileConf = new TTCFileType(project.getPackage().getUser(), project.getPackage(), cursor.getString(6), cursor.getString(7));
            fileConf.setNamePlural(cursor.getString(8));
            fileConf.setDescription(cursor.getString(9));
            fileConf.setStructure(cursor.getString(10));
            fileConf.setPattern(cursor.getString(11));
            fileConf.setSort(cursor.getString(12));
            fileConf.setAccess(cursor.getInt(13));
            fileConf.setFolder(cursor.getString(14));

            String displayCondJson = cursor.getString(15);
            String editCondJson = cursor.getString(16);

            try
            {
                // An empty column means no condition is set. A malformed condition is only logged,
                // and the file still goes on to the display check below.
                if(!displayCondJson.equals(""))
                {
                    fileConf.setDisplayCondition(new JSONObject(displayCondJson));
                }

                if(!editCondJson.equals(""))
                {
                    fileConf.setEditCondition(new JSONObject(editCondJson));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            file.setConfig(fileConf);

            // Display File only if the display condition is true

            if(displayCondJson.equals(""))
            {
                list.add(file);
            }
            else
            {
                TTConditional conditional = new TTConditional(TTGlobals.mSelProject, file, fileConf);
                boolean condition = conditional.evaluateCondition(fileConf.getDisplayCondition());

                if(condition)
                {
                    list.add(file);
                }
            }
        }

        cursor.close();

        return list;
    }

    public TTMFile getFile(TTMProject project, String file_id)
    {
        // The lookup is by user, package and FID only. The project argument is attached to the
        // result but does not filter the query.
        Cursor cursor = mDatabase.query(true, "TTV_FILE",
            new String[]{"FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT", "CID", "NAME", "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER"},
            "USER =? AND PACKAGE = ? AND FID = ?",
            new String[]{project.getPackage().getUser().getId(), project.getPackage().getId(), file_id}, null, null, null, null);

        TTMFile file = null;

        // A file is returned only when exactly one row matches. No match and duplicate matches
        // both yield null.
        if(cursor.getCount() == 1)
        {
            cursor.moveToFirst();

            file = new TTMFile(project.getPackage().getUser(), project.getPackage(), project);
            file.setId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setStatus(cursor.getInt(2));
            file.setSelectable((cursor.getInt(3) == 1));
            file.setCreatedAt(cursor.getLong(4));
            file.setChangedAt(cursor.getLong(5));

            TTCFileType fileConf = new TTCFileType(project.getPackage().getUser(), project.getPackage(), cursor.getString(6), cursor.getString(7));
            fileConf.setNamePlural(cursor.getString(8));
            fileConf.setDescription(cursor.getString(9));
            fileConf.setStructure(cursor.getString(10));
            fileConf.setPattern(cursor.getString(11));
            fileConf.setSort(cursor.getString(12));
            fileConf.setAccess(cursor.getInt(13));
            fileConf.setFolder(cursor.getString(14));

            file.setConfig(fileConf);

            // Populate file status attribute

            TTConditional conditional = new TTConditional(project, file, null);

            TTMAtom atomStatus = getAtomByType(project, file, "status");

            if (atomStatus != null)
            {
                // The status attribute overrides the STATUS column and makes the file selectable
                // again. Its value must be numeric text, or parseInt throws NumberFormatException.
                file.setStatus(Integer.parseInt(atomStatus.getValue()));
                file.setSelectable(true);

                TTCAttribute conf = atomStatus.getConfig();

                // Selectability is withdrawn only when an edit condition exists and evaluates to
                // false.
                if(conf.getEditCondition() != null)
                {
                    boolean condition = conditional.evaluateCondition(conf.getEditCondition());

                    if(!condition)
                    {
                        file.setSelectable(false);
                    }
                }
            }
        }

        cursor.close();

        return file;
    }

    public List<TTMFile> getAppointmentFiles(TTMUser user, TTMPackage pkg)
    {
        long today = TTGlobals.getToday();
        List<TTMFile> list = new ArrayList<TTMFile>();
        Cursor cursor = mDatabase.rawQuery("SELECT DISTINCT " +
            "TTV_FILE.FID, " +
            "TTV_FILE.FILENAME, " +
            "TTV_FILE.STATUS, " +
            "TTV_FILE.STATUS_SELECTABLE, " +
            "TTV_FILE.CREATED_AT, " +
            "TTV_FILE.CHANGED_AT, " +
            "TTV_FILE.CID, " +
            "TTV_FILE.NAME, " +
            "TTV_FILE.NAME_PLURAL, " +
            "TTV_FILE.DESCRIPTION, " +
            "TTV_FILE.STRUCTURE, " +
            "TTV_FILE.PATTERN, " +
            "TTV_FILE.SORT, " +
            "TTV_FILE.ACCESS, " +
            "TTV_FILE.PROJECT, " +
            "TTV_FILE.FOLDER, " +
            "TTC_ATTRIBUTE_GROUP.METADATA " +
            "FROM TTV_FILE INNER JOIN TTC_ATTRIBUTE_GROUP ON TTV_FILE.CID = TTC_ATTRIBUTE_GROUP.ENTITY " +
            "WHERE TTV_FILE.USER=? AND TTV_FILE.PACKAGE=? AND TTC_ATTRIBUTE_GROUP.TYPE=?",
            new String[]{user.getId(), pkg.getId(), "appointment"});

        while (cursor.moveToNext())
        {
            // Column 14 is PROJECT here, so FOLDER moves to index 15 and the metadata to 16. These
            // indices differ from the other file queries.
            TTMProject project = getProject(user, pkg, cursor.getString(14));

            TTMFile file = new TTMFile(user, pkg, project);
            file.setId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setStatus(cursor.getInt(2));
            file.setSelectable((cursor.getInt(3) == 1));
            file.setCreatedAt(cursor.getLong(4));
            file.setChangedAt(cursor.getLong(5));

            TTCFileType conf = new TTCFileType(user, pkg, cursor.getString(6), cursor.getString(7));
            conf.setNamePlural(cursor.getString(8));
            conf.setDescription(cursor.getString(9));
            conf.setStructure(cursor.getString(10));
            conf.setPattern(cursor.getString(11));
            conf.setSort(cursor.getString(12));
            conf.setAccess(cursor.getInt(13));
            conf.setFolder(cursor.getString(15));

            file.setConfig(conf);

            String metadataJson = cursor.getString(16);

            try
            {
                // The group metadata does not hold the appointment itself. "starttime" and "text"
                // name the attributes whose values are then read from this file.
                JSONObject jsonObject = new JSONObject(metadataJson);
                String date = jsonObject.getString("starttime");
                String text = jsonObject.getString("text");

                long timestamp = getAtomValueLong(user, pkg, file, date);

                // Only timestamps strictly after today are kept; an appointment equal to today's
                // value is dropped. A JSON error skips only the list entry, and the status refresh
                // below still runs.
                if (timestamp > today)
                {
                    file.setAppointment(timestamp);
                    file.setAppointmentRemark(getAtomValueString(user, pkg, file, text));

                    list.add(file);
                }
            }
            catch (JSONException e)
            {

            }

            // Populate file status attributes

            TTMAtom atomStatus = getAtomByType(project, file, "status");

            if (atomStatus != null)
            {
                file.setSelectable(true);
                file.setStatus(Integer.parseInt(atomStatus.getValue()));
                // The status atom is written back on every row, including rows whose appointment
                // is not returned, so listing appointments also updates stored file statuses.
                file.update(); // saving is required in order to display the status on the file list
            }
        }

        cursor.close();

        return list;
    }

    public List<TTMFile> getAppointmentFiles(TTMUser user, TTMPackage pkg, TTMProject project)
    {
        List<TTMFile> list = new ArrayList<TTMFile>();

        for (Appointment appointment : getAppointments(project.getId()))
        {
            if(appointment.getStarttime() > 0)
            {
                // The project is passed both as owner and as the fourth argument, so these entries
                // carry no separate file. Start times of 0 or less are skipped.
                TTMFile appointmentFile = new TTMFile(user, pkg, project, project);
                appointmentFile.setAppointment(appointment.getStarttime());
                appointmentFile.setAppointmentRemark(appointment.getText());

                list.add(appointmentFile);
            }
        }

        return list;
    }

    public List<TTMFile> getDeadlineFiles(TTMUser user, TTMPackage pkg, TTMProject project)
    {
        List<TTMFile> list = new ArrayList<TTMFile>();

        for (Deadline deadline : getDeadlines(project.getId()))
        {
            // Inactive deadlines and those with a timestamp of 0 or less are never listed.
            if(deadline.isActive() && deadline.getDeadline() > 0)
            {
                TTMFile deadlineFile = new TTMFile(user, pkg, project, project);
                deadlineFile.setDeadline(deadline.getDeadline());
                deadlineFile.setDeadlineRemark(deadline.getRemark());

                list.add(deadlineFile);
            }
        }

        return list;
    }

    public List<TTMFile> getDeadlineFiles(TTMUser user, TTMPackage pkg)
    {
        List<TTMFile> list = new ArrayList<TTMFile>();
        Cursor cursor = mDatabase.rawQuery("SELECT DISTINCT " +
            "TTV_FILE.FID, " +
            "TTV_FILE.FILENAME, " +
            "TTV_FILE.STATUS, " +
            "TTV_FILE.STATUS_SELECTABLE, " +
            "TTV_FILE.CREATED_AT, " +
            "TTV_FILE.CHANGED_AT, " +
            "TTV_FILE.CID, " +
            "TTV_FILE.NAME, " +
            "TTV_FILE.NAME_PLURAL, " +
            "TTV_FILE.DESCRIPTION, " +
            "TTV_FILE.STRUCTURE, " +
            "TTV_FILE.PATTERN, " +
            "TTV_FILE.SORT, " +
            "TTV_FILE.ACCESS, " +
            "TTV_FILE.PROJECT, " +
            "TTV_FILE.FOLDER " +
            "FROM TTV_FILE INNER JOIN TTC_ATTRIBUTE_GROUP ON TTV_FILE.CID = TTC_ATTRIBUTE_GROUP.ENTITY " +
            "WHERE TTV_FILE.USER=? AND TTV_FILE.PACKAGE=? AND TTC_ATTRIBUTE_GROUP.TYPE=? AND TTV_FILE.STATUS <> 3",
            new String[]{user.getId(), pkg.getId(), "deadline"});

        while (cursor.moveToNext())
        {
            TTMProject project = getProject(user, pkg, cursor.getString(14));

            TTMFile file = new TTMFile(user, pkg, project);
            file.setId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setStatus(cursor.getInt(2));
            file.setSelectable((cursor.getInt(3) == 1));
            file.setCreatedAt(cursor.getLong(4));
            file.setChangedAt(cursor.getLong(5));

            TTCFileType conf = new TTCFileType(user, pkg, cursor.getString(6), cursor.getString(7));
            conf.setNamePlural(cursor.getString(8));
            conf.setDescription(cursor.getString(9));
            conf.setStructure(cursor.getString(10));
            conf.setPattern(cursor.getString(11));
            conf.setSort(cursor.getString(12));
            conf.setAccess(cursor.getInt(13));
            conf.setFolder(cursor.getString(15));

            file.setConfig(conf);

            // One file can produce several entries, one per active deadline with a positive
            // timestamp. The file itself is never added; each entry wraps it as the fourth
            // constructor argument.
            for (Deadline deadline : getDeadlines(file.getId()))
            {
                if(deadline.isActive() && deadline.getDeadline() > 0)
                {
                    TTMFile deadlineFile = new TTMFile(user, pkg, project, file);
                    deadlineFile.setDeadline(deadline.getDeadline());
                    deadlineFile.setDeadlineRemark(deadline.getRemark());

                    list.add(deadlineFile);
                }
            }

            // Populate file status attributes

            TTMAtom atomStatus = getAtomByType(project, file, "status");

            if (atomStatus != null)
            {
                file.setSelectable(true);
                file.setStatus(Integer.parseInt(atomStatus.getValue()));
                // The refreshed status is saved here, but the STATUS <> 3 filter in the query used
                // the stored value, so a change made now only affects which files the next call
                // returns.
                file.update(); // saving is required in order to display the status on the file list
            }
        }

        cursor.close();

        return list;
    }

    public ArrayList<TTMRelationFile> getSuperCopyRelations(TTMUser user, TTMPackage pkg, TTMProject project, TTMFile file)
    {
        ArrayList<TTMRelationFile> list = new ArrayList<TTMRelationFile>();

        // The given file is the UUID side of the relation, and TTV_FILE is joined on SUPER, so
        // each row describes a parent of the given file.
        Cursor relCursor = mDatabase.rawQuery("SELECT DISTINCT " +
                "TTV_FILE.FID, " +
                "TTV_FILE.FILENAME, " +
                "TTV_FILE.STATUS, " +
                "TTV_FILE.STATUS_SELECTABLE, " +
                "TTV_FILE.CREATED_AT, " +
                "TTV_FILE.CHANGED_AT, " +
                "TTV_FILE.CID, " +
                "TTV_FILE.NAME, " +
                "TTV_FILE.NAME_PLURAL, " +
                "TTV_FILE.DESCRIPTION, " +
                "TTV_FILE.STRUCTURE, " +
                "TTV_FILE.PATTERN, " +
                "TTV_FILE.SORT, " +
                "TTV_FILE.ACCESS, " +
                "TTV_FILE.FOLDER, " +
                "TTM_RELATION.RELATION " +
                "FROM TTM_RELATION INNER JOIN TTV_FILE ON TTM_RELATION.SUPER = TTV_FILE.FID " +
                "WHERE TTM_RELATION.UUID=?",

            new String[]{file.getId()});

        while (relCursor.moveToNext())
        {
            // Populate the super files of the given file

            TTMFile relationFile = new TTMFile(user, pkg, project);
            relationFile.setId(relCursor.getString(0));
            relationFile.setName(relCursor.getString(1));
            relationFile.setStatus(relCursor.getInt(2));
            relationFile.setSelectable((relCursor.getInt(3) == 1));
            relationFile.setCreatedAt(relCursor.getLong(4));
            relationFile.setChangedAt(relCursor.getLong(5));

            TTCFileType fileConf = new TTCFileType(user, pkg, relCursor.getString(6), relCursor.getString(7));
            fileConf.setNamePlural(relCursor.getString(8));
            fileConf.setDescription(relCursor.getString(9));
            fileConf.setStructure(relCursor.getString(10));
            fileConf.setPattern(relCursor.getString(11));
            fileConf.setSort(relCursor.getString(12));
            fileConf.setAccess(relCursor.getInt(13));
            fileConf.setFolder(relCursor.getString(14));

            relationFile.setConfig(fileConf);

            String relation = relCursor.getString(15);

            // Populate relation types

            TTCRelationType relationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pkg, relation);

            TTMRelationFile relFile = new TTMRelationFile(relationFile);
            relFile.setRelation(relationType);
            relFile.setSuper(true);

            // A relation whose type is not configured for the package is left out, so the result
            // can be shorter than the number of stored relations.
            if (relationType != null)
            {
                list.add(relFile);
            }
        }

        relCursor.close();

        return list;
    }

    public ArrayList<TTMRelationFile> getSubCopyRelations(TTMUser user, TTMPackage pkg, TTMProject project, TTMFile file)
    {
        ArrayList<TTMRelationFile> list = new ArrayList<TTMRelationFile>();

        // This mirrors the super query: the given file is on the SUPER side, and the joined files
        // are its children.
        Cursor relCursor = mDatabase.rawQuery("SELECT DISTINCT " +
                "TTV_FILE.FID, " +
                "TTV_FILE.FILENAME, " +
                "TTV_FILE.STATUS, " +
                "TTV_FILE.STATUS_SELECTABLE, " +
                "TTV_FILE.CREATED_AT, " +
                "TTV_FILE.CHANGED_AT, " +
                "TTV_FILE.CID, " +
                "TTV_FILE.NAME, " +
                "TTV_FILE.NAME_PLURAL, " +
                "TTV_FILE.DESCRIPTION, " +
                "TTV_FILE.STRUCTURE, " +
                "TTV_FILE.PATTERN, " +
                "TTV_FILE.SORT, " +
                "TTV_FILE.ACCESS, " +
                "TTV_FILE.FOLDER, " +
                "TTM_RELATION.RELATION " +
                "FROM TTM_RELATION INNER JOIN TTV_FILE ON TTM_RELATION.UUID = TTV_FILE.FID " +
                "WHERE TTM_RELATION.SUPER=?",

            new String[]{file.getId()});

        while (relCursor.moveToNext())
        {
            // Populate the sub files of the given file

            TTMFile relationFile = new TTMFile(user, pkg, project);
            relationFile.setId(relCursor.getString(0));
            relationFile.setName(relCursor.getString(1));
            relationFile.setStatus(relCursor.getInt(2));
            relationFile.setSelectable((relCursor.getInt(3) == 1));
            relationFile.setCreatedAt(relCursor.getLong(4));
            relationFile.setChangedAt(relCursor.getLong(5));

            TTCFileType fileConf = new TTCFileType(user, pkg, relCursor.getString(6), relCursor.getString(7));
            fileConf.setNamePlural(relCursor.getString(8));
            fileConf.setDescription(relCursor.getString(9));
            fileConf.setStructure(relCursor.getString(10));
            fileConf.setPattern(relCursor.getString(11));
            fileConf.setSort(relCursor.getString(12));
            fileConf.setAccess(relCursor.getInt(13));
            fileConf.setFolder(relCursor.getString(14));

            relationFile.setConfig(fileConf);

            String relation = relCursor.getString(15);

            // Populate relation types

            TTCRelationType relationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pkg, relation);

            TTMRelationFile relFile = new TTMRelationFile(relationFile);
            relFile.setRelation(relationType);
            relFile.setSuper(false);

            if (relationType != null)
            {
                list.add(relFile);
            }
        }

        relCursor.close();

        return list;
    }

    /**
     * Writes go to TTM_FILE with key column ID, while reads use TTV_FILE, where the same key is
     * exposed as FID.
     */
    public void insertFile(TTMFile file)
    {
        ContentValues values = new ContentValues();
        values.put("ID", file.getId());
        values.put("USER", file.getPackage().getUser().getId());
        values.put("PACKAGE", file.getPackage().getId());
        values.put("PROJECT", file.getProject().getId());
        values.put("FOLDER", file.getConfig().getFolder());
        values.put("NAME", file.getName());
        values.put("TYPE", file.getConfig().getId());
        values.put("STATUS", file.getStatus());
        values.put("STATUS_SELECTABLE", (file.isSelectable() ? 1 : 0));
        values.put("CREATED_AT", file.getCreatedAt());
        // CHANGED_AT is set to the current time and ignores the file's own value. CREATED_AT is
        // kept as given.
        values.put("CHANGED_AT", TTGlobals.getTimestamp());

        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. That result
        // is not checked, so the folder is still created.
        mDatabase.insert("TTM_FILE", null, values);

        // Now create the new file folder and give access permissions to the newly created folder

        File fileFolder = new File(TTGlobals.getEntityPath(file));
        // mkdirs returns false when the folder already exists, and that is ignored. The
        // permissions below are applied either way.
        fileFolder.mkdirs();
        // Passing false for ownerOnly grants write, read and execute to all users, not just the
        // app's own.
        fileFolder.setWritable(true, false);
        fileFolder.setReadable(true, false);
        fileFolder.setExecutable(true, false);
    }

    /**
     * Returns the number of updated rows, which is 0 when no row matches user, package and ID.
     * PROJECT and FOLDER are never changed here.
     */
    public int updateFile(TTMFile file)
    {
        int nr = 0;

        ContentValues values = new ContentValues();
        values.put("NAME", file.getName());
        values.put("TYPE", file.getConfig().getId());
        values.put("STATUS", file.getStatus());
        values.put("STATUS_SELECTABLE", (file.isSelectable() ? 1 : 0));
        values.put("CREATED_AT", file.getCreatedAt());
        // CHANGED_AT is taken from the file, so the caller must set it before calling. Unlike
        // insertFile, this method does not stamp it.
        values.put("CHANGED_AT", file.getChangedAt());

        nr = mDatabase.update("TTM_FILE", values, "USER =? AND PACKAGE = ? AND ID = ?",
            new String[]{file.getPackage().getUser().getId(), file.getPackage().getId(), file.getId()});

        return nr;
    }

    /**
     * Holds one deadline entry. It is an inner class, so instances need an enclosing TTDatabase,
     * and the private constructor keeps creation inside this class.
     */
    public class Deadline implements Comparable<Deadline>
    {
        private long deadline;
        private boolean active;
        private String remark;
        private String instance;

        /**
         * Defaults describe an active deadline with no date and an empty remark. The instance
         * stays null until set.
         */
        private Deadline()
        {
            this.deadline = 0;
            this.active = true;
            this.remark = "";
        }

        public boolean isActive()
        {
            return active;
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        public long getDeadline()
        {
            return deadline;
        }

        public void setDeadline(long deadline)
        {
            this.deadline = deadline;
        }

        public String getRemark()
        {
            return remark;
        }

        public void setRemark(String remark)
        {
            this.remark = remark;
        }

        public String getInstance()
        {
            return instance;
        }

        public void setInstance(String instance)
        {
            this.instance = instance;
        }

        /**
         * Orders deadlines ascending by timestamp. Comparing explicitly avoids the long overflow
         * or int narrowing that a subtraction would risk. For example, 5 against 3 gives 1, 3
         * against 5 gives -1, and equal stamps give 0 whatever the remark.
         */
        @Override
        public int compareTo(Deadline deadline)
        {
            if(getDeadline() > deadline.getDeadline())
            {
                return 1;
            }
            else if(getDeadline() < deadline.getDeadline())
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

/*
 * TABtool database
 * 
 * Interface to the database.
 */
	
	
	/**
	* deleteFile
	* 
	* Delete file.
	*/
	public void deleteFile(TTMFile file) {
		// Delete file
		mDatabase.delete("TTM_FILE", "USER = ? AND PACKAGE = ? AND ID = ?",
				new String[] { file.getPackage().getUser().getId(), file.getPackage().getId(), file.getId() });
		// If file was created before the last tablet sync, insert deleted entity
		if (file.getCreatedAt() < file.getProject().getSyncTablet()) {
			// The comparison is strict: a file created exactly at the project's tablet sync time
			// gets no deleted-entity record.
			TTGlobals.sTabtoolDB.insertDeletedEntity(file.getProject(), file.getId(), "file");
		}
		// Delete directory of file
		TTGlobals.deleteDirectory(new File(TTGlobals.getEntityPath(file)));
		// Delete all atoms of file
		for (TTMAtom atomOfInstance : TTGlobals.sTabtoolDB.getAtoms(file.getPackage().getUser(), file.getPackage(),
				file.getProject(), file)) {
			// Atoms and instances are looked up by the file's ID in their own tables, so removing
			// the file row first does not hide them. Atoms are deleted before instances.
			atomOfInstance.delete();
		}		
		// Delete all instances of file
		for (TTMInstance instance : TTGlobals.sTabtoolDB.getInstances(file.getPackage().getUser(), file.getPackage(),
				file.getProject(), file)) {
			instance.delete();
		}
		// Delete all relations
		deleteRelations(file.getPackage().getUser(), file.getPackage(), file.getProject(), file);
		// Delete asset: Audio
		for (TTMAudio audio : TTGlobals.sTabtoolDB.mDBAssets.getAudios(file)) {
			audio.delete();
		}
		// Delete asset: Document
		for (TTMDocument document : TTGlobals.sTabtoolDB.mDBAssets.getDocuments(file)) {
			document.delete();
		}
		// Delete asset: Marker
		for (TTMMarker marker : TTGlobals.sTabtoolDB.mDBAssets.getMarkers(file)) {
			marker.delete();
		}
		// Delete asset: Note
		for (TTMNote note : TTGlobals.sTabtoolDB.mDBAssets.getNotes(file)) {
			note.delete();
		}
		// Delete asset: Picture
		for (TTMPicture picture : TTGlobals.sTabtoolDB.mDBAssets.getPictures(file)) {
			picture.delete();
		}
		// Delete asset: Report
		for (TTMReport report : TTGlobals.sTabtoolDB.mDBAssets.getReports(file)) {
			report.delete();
		} 
		// Delete asset: Signature
		for (TTMSignature signature : TTGlobals.sTabtoolDB.mDBAssets.getSignatures(file)) {
			signature.delete();
		} 
		// Delete asset: Video
		for (TTMVideo video : TTGlobals.sTabtoolDB.mDBAssets.getVideos(file)) {
			video.delete();
		} 
	}
		
	/**
	 * 
	* deleteRelations
	* 
	* Delete all relations.
	*/
	private void deleteRelations(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity) {
		
		Cursor cursor;
		List<String> ids = new ArrayList<>();
		
		// Relation IDs are read before the delete so each can be recorded as a deleted "relation"
		// entity; after the delete below they could no longer be found. Both directions match:
		// rows where the entity is on the sub side (UUID) or on the super side (SUPER). Unlike
		// deleteFile, no sync-time check is made, so every matching relation is recorded.
		cursor = mDatabase.query(true, "TTM_RELATION", 
				new String[] { "ID" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND (UUID = ? OR SUPER = ?)",
				new String[] { user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), entity.getId() },
				null, null, null, null);
		
		while(cursor.moveToNext()) {
			TTGlobals.sTabtoolDB.insertDeletedEntity(project, cursor.getString(0), "relation");
		}
		cursor.close();
		
		mDatabase.delete("TTM_RELATION",
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND (UUID = ? OR SUPER = ?)",
				new String[] { user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), entity.getId() });
	}
	
	/**
	 * 
	* getInstances
	* 
	* Get instances of an file.
	*/
	public List<TTMInstance> getInstances(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity) {
		
		Cursor cursor;
		TTCAttributeGroup attributeGroup;
		TTMInstance instance;
		List<TTMInstance> instances = new ArrayList<>();
		
		cursor = mDatabase.query(true, "TTM_INSTANCE", 
				new String[] { "ID", "ATTRIBUTE_GROUP" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ?",
				new String[] { user.getId(), ttmPackage.getId(), project.getId(), entity.getId() },
				null, null, null, null);
		
		while(cursor.moveToNext()) {
			// A row whose attribute group cannot be resolved is skipped, so the result can hold
			// fewer instances than the table has rows for the entity.
			attributeGroup = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(user, ttmPackage,
					cursor.getString(1));			
			if (attributeGroup != null) {
				instance = new TTMInstance(project, entity, attributeGroup);
				instance.setId(cursor.getString(0));
				instances.add(instance);
			}
		}
		
		cursor.close();
		
		return instances;
	}
	
	/**
	 * 
	* getAtoms
	* 
	* Get atoms of an file.
	*/
	public List<TTMAtom> getAtoms(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity) {
		
		Cursor cursor;
		List<TTMAtom> atoms;
		TTMAtom atom;
		
		atoms = new ArrayList<>();
		
		// Atoms are returned oldest first by creation time.
		cursor = mDatabase.query(true, "TTM_ATOM",
				new String[] { "ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ?",
				new String[] { user.getId(), ttmPackage.getId(), project.getId(), entity.getId() },
				null, null, "CREATED_AT ASC", null);
		
		while(cursor.moveToNext()) {
			atom = new TTMAtom(project, entity);
			atom.setId(cursor.getString(0));
			atom.setInstance(cursor.getString(1));
			atom.setValue(cursor.getString(2));
			atom.setCreatedAt(cursor.getLong(3));
			atom.setChangedAt(cursor.getLong(4));
			atoms.add(atom);
		}
		
		cursor.close();
		
		return atoms;
	}
	
	/**
	 * 
	* initializeSelStatus
	* 
	* Sets status and selectability of all project files from their status atoms.
	* 
	*/
	public void initializeSelStatus(TTMUser user, TTMPackage ttmPackage) {
		
		Cursor cursor;
		TTMFile file;
		TTMAtom atom;
		TTMProject project;
		TTCFileType fileTypeConfig;
		
		cursor = mDatabase.query(true, "TTV_FILE", 
				new String[] { "FID", "FILENAME", "STATUS", 
						"STATUS_SELECTABLE", "CREATED_AT", "CHANGED_AT",
						"CID",
						"NAME", "NAME_PLURAL",
						"DESCRIPTION", "STRUCTURE",
						"PATTERN", "SORT",
						"ACCESS", "FOLDER",
						"PROJECT" },
				"USER = ? AND PACKAGE = ? AND PROJECT != ''",
				new String[] { user.getId(), ttmPackage.getId() },
				null, null, null, null);
		
		while(cursor.moveToNext()) {
			project = getProject(user, ttmPackage, cursor.getString(15));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			file.setConfig(fileTypeConfig);
			
			// Rows with an empty PROJECT are already excluded by the query; a file whose project
			// lookup still returns null keeps its stored status and is not written back.
			if (project != null) {
				// Replace old status with status calculation
				atom = getAtomByType(project, file, "status");
				
				if (atom != null) {
					file.setSelectable(true);
					// Only files that have a status atom are rewritten, and they always become
					// selectable. The atom value must be decimal integer text; anything else,
					// including null, makes Integer.parseInt throw NumberFormatException and
					// aborts the whole pass, so later files are not updated.
					file.setStatus(Integer.parseInt(atom.getValue()));
					file.update();
				}
					
			}
					
		}
		cursor.close();
	}
	
	public ArrayList<TTMFile> getSuperFiles(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity, String relationName) {
	    
		ArrayList<TTMFile> files;
		Cursor cursor;
		TTMFile file;
		TTCFileType fileTypeConfig;
		
		files = new ArrayList<>();
		
		// Returns the files on the super side of relations whose sub side (UUID) is the entity.
		// DISTINCT collapses a file linked by several relation rows into one entry. Files are
		// ordered by name, ignoring case.
		cursor = mDatabase.rawQuery(
				"SELECT DISTINCT TTV_FILE.FID, TTV_FILE.FILENAME, TTV_FILE.STATUS, TTV_FILE.STATUS_SELECTABLE, " +
				"TTV_FILE.CREATED_AT, TTV_FILE.CHANGED_AT, TTV_FILE.CID, TTV_FILE.NAME, TTV_FILE.NAME_PLURAL, " +
				"TTV_FILE.DESCRIPTION, TTV_FILE.STRUCTURE, TTV_FILE.PATTERN, TTV_FILE.SORT, TTV_FILE.ACCESS, " +
				"TTV_FILE.FOLDER" +
				" FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.SUPER = TTV_FILE.FID" +
				" WHERE " +
				"TTV_FILE.USER=? AND " +
				"TTV_FILE.PACKAGE=? AND " +
				"TTV_FILE.PROJECT=? AND " +
				"TTV_RELATION.UUID=? AND " +
				"TTV_RELATION.RELATION=?" +
				" ORDER BY TTV_FILE.FILENAME COLLATE NOCASE ASC" ,
				new String[] {user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), relationName}
		);
		
		while(cursor.moveToNext()) {
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			fileTypeConfig.setNamePlural(cursor.getString(8));
			fileTypeConfig.setDescription(cursor.getString(9));
			fileTypeConfig.setStructure(cursor.getString(10));
			fileTypeConfig.setPattern(cursor.getString(11));
			fileTypeConfig.setSort(cursor.getString(12));
			fileTypeConfig.setAccess(cursor.getInt(13));
			fileTypeConfig.setFolder(cursor.getString(14));
			file.setConfig(fileTypeConfig);
			files.add(file);
		}
		cursor.close();
		
		return files;
	}

	public ArrayList<TTMFile> getSubFiles(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity, String relationName) {
	    
		ArrayList<TTMFile> files;
		Cursor cursor;
		TTMFile file;
		TTCFileType fileTypeConfig;
		
		files = new ArrayList<>();
		
		// Mirror of getSuperFiles: returns the files on the sub side (UUID) of relations whose
		// super side is the entity.
		cursor = mDatabase.rawQuery(
				"SELECT DISTINCT TTV_FILE.FID, TTV_FILE.FILENAME, TTV_FILE.STATUS, TTV_FILE.STATUS_SELECTABLE, " +
				"TTV_FILE.CREATED_AT, TTV_FILE.CHANGED_AT, TTV_FILE.CID, TTV_FILE.NAME, TTV_FILE.NAME_PLURAL, " +
				"TTV_FILE.DESCRIPTION, TTV_FILE.STRUCTURE, TTV_FILE.PATTERN, TTV_FILE.SORT, TTV_FILE.ACCESS, " +
				"TTV_FILE.FOLDER" +
				" FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.UUID = TTV_FILE.FID" +
				" WHERE " +
				"TTV_FILE.USER=? AND " +
				"TTV_FILE.PACKAGE=? AND " +
				"TTV_FILE.PROJECT=? AND " +
				"TTV_RELATION.SUPER=? AND " +
				"TTV_RELATION.RELATION=?" +
				" ORDER BY TTV_FILE.FILENAME COLLATE NOCASE ASC" ,
				new String[] { user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), relationName }
		);
		
		while(cursor.moveToNext()) {
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			fileTypeConfig.setNamePlural(cursor.getString(8));
			fileTypeConfig.setDescription(cursor.getString(9));
			fileTypeConfig.setStructure(cursor.getString(10));
			fileTypeConfig.setPattern(cursor.getString(11));
			fileTypeConfig.setSort(cursor.getString(12));
			fileTypeConfig.setAccess(cursor.getInt(13));
			fileTypeConfig.setFolder(cursor.getString(14));
			file.setConfig(fileTypeConfig);
			files.add(file);
		}
		cursor.close();
		
		return files;
	}
	
	public int countSuperFiles(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity, String selectedList, String selectedListType) {
	    
	    Cursor cursor;
		int amount = 0;
		String rawQuery;
		
		// With selectedListType "super", the count covers files on the sub side of relations where
		// the entity is SUPER. Any other value counts files on the super side where the entity is
		// UUID. The comparison is case-sensitive, and a null type throws NullPointerException.
		if (selectedListType.equals("super")) {
			rawQuery = "SELECT COUNT (DISTINCT TTV_FILE.FID) " +
					"FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.UUID = TTV_FILE.FID" +
					" WHERE " +
					"TTV_FILE.USER=? AND " +
					"TTV_FILE.PACKAGE=? AND " +
					"TTV_FILE.PROJECT=? AND " +
					"TTV_RELATION.SUPER=? AND " +
					"TTV_RELATION.RELATION=?";
		} else {
			rawQuery = "SELECT COUNT (DISTINCT TTV_FILE.FID) " +
					"FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.SUPER = TTV_FILE.FID" +
					" WHERE " +
					"TTV_FILE.USER=? AND " +
					"TTV_FILE.PACKAGE=? AND " +
					"TTV_FILE.PROJECT=? AND " +
					"TTV_RELATION.UUID=? AND " +
					"TTV_RELATION.RELATION=?";
		}
		cursor = mDatabase.rawQuery(rawQuery, new String[] {
				user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), selectedList }
		);
		
		// Get amount
		while(cursor.moveToNext()) {
			// COUNT yields exactly one row, so the loop reads it once; 0 remains only if no row
			// comes back.
			amount = cursor.getInt(0);
		}
		cursor.close();
		
		return amount;
	}

	public int countSuperFilesColor(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity, String selectedList, String selectedListType, int filetypeStatus) {
	    
	    Cursor cursor;
		int amount = 0;
		String rawQuery;
		
		// Same two directions as countSuperFiles, additionally limited to files whose STATUS
		// equals filetypeStatus.
		if (selectedListType.equals("super")) {
			rawQuery = "SELECT COUNT (DISTINCT TTV_FILE.FID) " +
					"FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.UUID = TTV_FILE.FID" +
					" WHERE " +
					"TTV_FILE.USER=? AND " +
					"TTV_FILE.PACKAGE=? AND " +
					"TTV_FILE.PROJECT=? AND " +
					"TTV_RELATION.SUPER=? AND " +
					"TTV_RELATION.RELATION=? AND " +
					"TTV_FILE.STATUS=?";
		} else {
			rawQuery = "SELECT COUNT (DISTINCT TTV_FILE.FID) " +
					"FROM TTV_RELATION INNER JOIN TTV_FILE ON TTV_RELATION.SUPER = TTV_FILE.FID" +
					" WHERE " +
					"TTV_FILE.USER=? AND " +
					"TTV_FILE.PACKAGE=? AND " +
					"TTV_FILE.PROJECT=? AND " +
					"TTV_RELATION.UUID=? AND " +
					"TTV_RELATION.RELATION=? AND " +
					"TTV_FILE.STATUS=?";
		}
		// The status is bound as text, e.g. 3 becomes "3".
		cursor = mDatabase.rawQuery(rawQuery, new String[] {
				user.getId(), ttmPackage.getId(), project.getId(), entity.getId(), selectedList, String.valueOf(filetypeStatus)
			}
		);
		
		// Get amount
		while(cursor.moveToNext()) {
			amount = cursor.getInt(0);
		}
		System.out.println(amount);
		cursor.close();
		
		return amount;
	}
	
	public TTMFile getSuperRelationFile(TTMUser user, TTMPackage ttmPackage, TTMProject project, String relation, String entityId) {
		// TODO use join instead of 2 queries
		
		Cursor 		cursor;
		String 		relationId 	= null;
		TTMFile 	file 		= null;
		
		// Get ID of the super file of the relation
		cursor = mDatabase.query(true, "TTM_RELATION",
				new String[] { "SUPER" },
				"USER = ? AND PACKAGE = ? AND RELATION = ? AND UUID = ?",
				new String[] { user.getId(), ttmPackage.getId(), String.valueOf(relation), String.valueOf(entityId) },
				null, null, null, null);
		// When several relation rows match, only the first one returned is used; the query has no
		// ORDER BY, so which one is not fixed. The lookup is not limited to a project.
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
			relationId = cursor.getString(0);
		}
		cursor.close();
		
		// Get related file
		cursor = mDatabase.query(true, "TTV_FILE",
				new String[] { "FID", "FILENAME", "STATUS", "STATUS_SELECTABLE", 
						"CREATED_AT", "CHANGED_AT",
						"CID", "NAME", "NAME_PLURAL", 
						"DESCRIPTION", "STRUCTURE",
						"PATTERN", "SORT",
						"ACCESS", "FOLDER" },
				"USER = ? AND PACKAGE = ? AND FID = ?",
				new String[] { user.getId(), ttmPackage.getId(), String.valueOf(relationId) },
				null, null, null, null);
		// With no relation row, relationId stays null and String.valueOf turns it into the text
		// "null", which is then compared with FID. A file is returned only if exactly one row
		// matches; otherwise the result is null.
		if (cursor.getCount() == 1) {
			TTCFileType fileTypeConfig;
			cursor.moveToFirst();			
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			fileTypeConfig.setNamePlural(cursor.getString(8));
			fileTypeConfig.setDescription(cursor.getString(9));
			fileTypeConfig.setStructure(cursor.getString(10));
			fileTypeConfig.setPattern(cursor.getString(11));
			fileTypeConfig.setSort(cursor.getString(12));
			fileTypeConfig.setAccess(cursor.getInt(13));
			fileTypeConfig.setFolder(cursor.getString(14));
			file.setConfig(fileTypeConfig);
		}
		cursor.close();
		
		return file;
	}
	
	public ArrayList<TTMFile> getSuperRelationFiles(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMFile fileSelected) {
	    
		ArrayList<TTMFile> files;
		Cursor cursor;
		TTMFile file;
		TTCFileType fileTypeConfig;
		
		files = new ArrayList<>();
		
		// Reads the base relation table, not the TTV view, and filters only by the selected file's
		// ID, so relations of every name, user, package and project are included. The user,
		// package and project are only attached to the returned objects. No ORDER BY is given, so
		// the order is not fixed.
		cursor = mDatabase.rawQuery(
				"SELECT DISTINCT TTV_FILE.FID, TTV_FILE.FILENAME, TTV_FILE.STATUS, TTV_FILE.STATUS_SELECTABLE, " +
				"TTV_FILE.CREATED_AT, TTV_FILE.CHANGED_AT, TTV_FILE.CID, TTV_FILE.NAME, TTV_FILE.NAME_PLURAL, " +
				"TTV_FILE.DESCRIPTION, TTV_FILE.STRUCTURE, TTV_FILE.PATTERN, TTV_FILE.SORT, TTV_FILE.ACCESS, " +
				"TTV_FILE.FOLDER" +
				" FROM TTM_RELATION INNER JOIN TTV_FILE ON TTM_RELATION.SUPER = TTV_FILE.FID" +
				" WHERE " +
				"TTM_RELATION.UUID=?",
				new String[] { fileSelected.getId() }
		);
		
		while(cursor.moveToNext()) {
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			fileTypeConfig.setNamePlural(cursor.getString(8));
			fileTypeConfig.setDescription(cursor.getString(9));
			fileTypeConfig.setStructure(cursor.getString(10));
			fileTypeConfig.setPattern(cursor.getString(11));
			fileTypeConfig.setSort(cursor.getString(12));
			fileTypeConfig.setAccess(cursor.getInt(13));
			fileTypeConfig.setFolder(cursor.getString(14));
			file.setConfig(fileTypeConfig);			
			files.add(file);
		}
		cursor.close();
		return files;
	}
	
	/**
	 * getSuperRelationFiles 
	 * 
	 * Reads all super files related to an entity by the given relation.
	 * @param 	user 			The current user
	 * @param 	ttmPackage 		The current package
	 * @param 	project 		The current project
	 * @param 	entity 			The selected entity
	 * @param 	relationName 	The relation
	 * @return	files			List of related files
	 */
	public ArrayList<TTMFile> getSuperRelationFiles(TTMUser user, TTMPackage ttmPackage, TTMProject project, TTMDataEntity entity, String relationName) {
	    
		ArrayList<TTMFile> files;
		Cursor cursor;
		TTMFile file;
		TTCFileType fileTypeConfig;
		
		files = new ArrayList<>();
		
		// Like the overload above but limited to one relation name. Unlike getSuperFiles, it does
		// not filter by user, package or project and returns rows in no fixed order.
		cursor = mDatabase.rawQuery(
				"SELECT DISTINCT TTV_FILE.FID, TTV_FILE.FILENAME, TTV_FILE.STATUS, TTV_FILE.STATUS_SELECTABLE, " +
				"TTV_FILE.CREATED_AT, TTV_FILE.CHANGED_AT, TTV_FILE.CID, TTV_FILE.NAME, TTV_FILE.NAME_PLURAL, " +
				"TTV_FILE.DESCRIPTION, TTV_FILE.STRUCTURE, TTV_FILE.PATTERN, TTV_FILE.SORT, TTV_FILE.ACCESS, " +
				"TTV_FILE.FOLDER" +
				" FROM TTM_RELATION INNER JOIN TTV_FILE ON TTM_RELATION.SUPER = TTV_FILE.FID" +
				" WHERE " +
				"TTM_RELATION.UUID=? AND " +
				"TTM_RELATION.RELATION=?",
				new String[] { entity.getId(), relationName }
		);
		
		while(cursor.moveToNext()) {
			file = new TTMFile(user, ttmPackage, project);
			file.setId(cursor.getString(0));
			file.setName(cursor.getString(1));
			file.setStatus(cursor.getInt(2));
			file.setSelectable(((cursor.getInt(3) == 1) ? true : false));
			file.setCreatedAt(cursor.getLong(4));
			file.setChangedAt(cursor.getLong(5));
			fileTypeConfig = new TTCFileType(user, ttmPackage, cursor.getString(6), cursor.getString(7));
			fileTypeConfig.setNamePlural(cursor.getString(8));
			fileTypeConfig.setDescription(cursor.getString(9));
			fileTypeConfig.setStructure(cursor.getString(10));
			fileTypeConfig.setPattern(cursor.getString(11));
			fileTypeConfig.setSort(cursor.getString(12));
			fileTypeConfig.setAccess(cursor.getInt(13));
			fileTypeConfig.setFolder(cursor.getString(14));
			file.setConfig(fileTypeConfig);			
			files.add(file);
		}
		cursor.close();
		return files;
	}
	

/***************************************************************************************************
 * SQLlite Schnittstelle zum lesen, ändern, einfügen und löschen von tabtool Datensätzen.
 **************************************************************************************************/
 

   /*******************************************************************************************************
    * SQL SELECT: ermittelt die Unterdatei einer Beziehung
    * @param user     TTMUser
    * @param tp       TTMPackage
    * @param tpr      TTMProject
    * @param rel      Beziehungstyp
    * @param zeigtauf ID der Oberdatei
    *******************************************************************************************************/
  public TTMFile getSubRelationFile (TTMUser user, TTMPackage tp, TTMProject tpr, String rel, String zeigtauf)
  {
     //
     TTMFile f    = null;
     // Stays null when no relation row matches. String.valueOf then turns it into the text "null",
     // so the file query below searches for that literal FID, normally finds nothing and the
     // method returns null.
     String  fid  = null;
     //
     //Beziehung
     Cursor cr = mDatabase.query (true, 
                                  "TTM_RELATION", new String[] {"UUID"}, 
                                  "USER = ? AND " +
                                  "PACKAGE = ? AND " +
                                  "RELATION = ? AND " +
                                  "SUPER = ?", 
                                  new String[] {String.valueOf (user.getId()), String.valueOf (tp.getId()),
                                                String.valueOf (rel), String.valueOf (zeigtauf)},
                                  null, null, null, null);
     // Several relations of this type from one super file can match. The query has no ORDER BY, so
     // which UUID is taken is not defined.
     if (cr.getCount() >= 1)
     {
        cr.moveToFirst();
        fid  = cr.getString (0);
     }
     cr.close();
     //Datei
     Cursor crf = mDatabase.query (true,
                                   "TTV_FILE", 
                                   new String[] { //     0        1           2         3             
                                                  "FID",        "FILENAME", "STATUS", "STATUS_SELECTABLE",
                                                  // 4           5             6       7              
                                                  "CREATED_AT", "CHANGED_AT", "CID",  "NAME", 
                                                  // 8            9              10           11         12               
                                                  "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT",
                                                  // 13       14
                                                  "ACCESS",   "FOLDER"},
                                  "USER = ? AND " +
                                  "PACKAGE = ? AND " +
                                  "FID = ?", 
                                  new String[] {String.valueOf (user.getId()), String.valueOf (tp.getId()),
                                                String.valueOf (fid)},
                                  null, null, null, null);
     //
     if (crf.getCount() == 1)
     {
        // A file is built only when exactly one TTV_FILE row matches. Zero or several rows return
        // null.
        crf.moveToFirst();
        f = new TTMFile (user,tp, tpr);
        // Indices follow the projection above, from 0 FID to 14 FOLDER. Adding or moving a column
        // there shifts every index here.
        f.setId (crf.getString(0));
        f.setName (crf.getString(1));
        f.setStatus (crf.getInt (2));
        f.setSelectable (crf.getInt (3) ==1);
        f.setCreatedAt  (crf.getLong   (4));
        f.setChangedAt  (crf.getLong   (5));
        //
        TTCFileType fc = new TTCFileType (user, tp, crf.getString (6), crf.getString (7));
        fc.setNamePlural (crf.getString(8));
        fc.setDescription (crf.getString(9));
        fc.setStructure (crf.getString(10));
        fc.setPattern (crf.getString(11));
        fc.setSort (crf.getString(12));
        fc.setAccess (crf.getInt (13));
        fc.setFolder (crf.getString (14));
        //
        f.setConfig (fc);
     }
     crf.close();
     return f;    
  }
  /*
   * SQL SELECT: ermittelt alle Unterdateien einer Beziehung
   */
  public ArrayList<TTMFile> getSubRelationFiles (TTMUser user, TTMPackage tp, TTMProject proj, TTMFile f)
  {
     // Returned empty, never null, when f has no sub files.
     ArrayList<TTMFile> fs  = new ArrayList<TTMFile>();
     //
     String sqlRelations = "SELECT DISTINCT " +
                           "TTV_FILE.FID, "                + // 0
                           "TTV_FILE.FILENAME, "           + // 1
                           "TTV_FILE.STATUS, "             + // 2
                           "TTV_FILE.STATUS_SELECTABLE, "  + // 3
                           "TTV_FILE.CREATED_AT, "         + // 4
                           "TTV_FILE.CHANGED_AT, "         + // 5
                           "TTV_FILE.CID, "                + // 6
                           "TTV_FILE.NAME, "               + // 7
                           //
                           "TTV_FILE.NAME_PLURAL, "        + // 8
                           "TTV_FILE.DESCRIPTION, "        + // 9
                           "TTV_FILE.STRUCTURE, "          + // 10
                           "TTV_FILE.PATTERN, "            + // 11
                           //
                           "TTV_FILE.SORT, "               + // 12
                           "TTV_FILE.ACCESS, "             + // 13
                           "TTV_FILE.FOLDER"               + // 14

                           // Froms
                           " FROM TTM_RELATION" + 
                           " INNER JOIN TTV_FILE ON TTM_RELATION.UUID = TTV_FILE.FID" + 

                           // Where
                           " WHERE TTM_RELATION.SUPER=?";
              
     // Filters on the super file ID only, so relations of every type, user and package are joined.
     // DISTINCT collapses identical rows reached through several relation rows, and the order of
     // the result is not defined.
     Cursor cr = mDatabase.rawQuery(sqlRelations, new String[] {f.getId()});
              
    
     // Same column layout and indices as getSubRelationFile. Keep all three readers in step when
     // the SELECT changes.
     while (cr.moveToNext())
     {
        TTMFile f1 = new TTMFile (user, tp, proj);
        f1.setId (cr.getString(0));
        f1.setName (cr.getString(1));
        f1.setStatus (cr.getInt (2));
        f1.setSelectable (cr.getInt (3) ==1);
        f1.setCreatedAt  (cr.getLong   (4));
        f1.setChangedAt  (cr.getLong   (5));
        //
        TTCFileType fc = new TTCFileType (user, tp, cr.getString (6), cr.getString (7));
        fc.setNamePlural (cr.getString(8));
        fc.setDescription (cr.getString(9));
        fc.setStructure (cr.getString(10));
        fc.setPattern (cr.getString(11));
        fc.setSort (cr.getString(12));
        fc.setAccess (cr.getInt (13));
        fc.setFolder (cr.getString (14));
        //
        f1.setConfig (fc);
        fs.add (f1);
     }
     cr.close();
     return fs;    
  }
  /*
   * SQL SELECT: ermittelt alle Unterdateien einer Beziehung vom Typ rel
   */
  public ArrayList<TTMFile> getSubRelationFiles (TTMUser user, TTMPackage ttmp, TTMProject proj, TTMDataEntity ttme, String rel)
  {
     // 
     ArrayList<TTMFile> fs  = new ArrayList<TTMFile>();
     //
     String sqlRelations = "SELECT DISTINCT " +
                           "TTV_FILE.FID, "                + // 0
                           "TTV_FILE.FILENAME, "           + // 1
                           "TTV_FILE.STATUS, "             + // 2
                           "TTV_FILE.STATUS_SELECTABLE, "  + // 3
                           "TTV_FILE.CREATED_AT, "         + // 4
                           "TTV_FILE.CHANGED_AT, "         + // 5
                           "TTV_FILE.CID, "                + // 6
                           "TTV_FILE.NAME, "               + // 7
                           //
                           "TTV_FILE.NAME_PLURAL, "        + // 8
                           "TTV_FILE.DESCRIPTION, "        + // 9
                           "TTV_FILE.STRUCTURE, "          + // 10
                           "TTV_FILE.PATTERN, "            + // 11
                           //
                           "TTV_FILE.SORT, "               + // 12
                           "TTV_FILE.ACCESS, "             + // 13
                           "TTV_FILE.FOLDER"               + // 14

                           // Froms
                           " FROM TTM_RELATION" + 
                           " INNER JOIN TTV_FILE ON TTM_RELATION.UUID = TTV_FILE.FID" + 

                           // Where
                           " WHERE TTM_RELATION.SUPER=? AND" +
                           " TTM_RELATION.RELATION=?";
                                                
     //
     Cursor cr = mDatabase.rawQuery (sqlRelations, new String[] {ttme.getId(), rel});
     // Like the overload above, but restricted to relation type rel. Indices again run from 0 to
     // 14.
     while (cr.moveToNext())
     {
        TTMFile f1 = new TTMFile (user, ttmp, proj);
        f1.setId (cr.getString(0));
        f1.setName (cr.getString(1));
        f1.setStatus (cr.getInt (2));
        f1.setSelectable (cr.getInt (3) ==1);
        f1.setCreatedAt  (cr.getLong   (4));
        f1.setChangedAt  (cr.getLong   (5));
        //
        TTCFileType fc = new TTCFileType (user, ttmp, cr.getString (6), cr.getString (7));
        fc.setNamePlural (cr.getString(8));
        fc.setDescription (cr.getString(9));
        fc.setStructure (cr.getString(10));
        fc.setPattern (cr.getString(11));
        fc.setSort (cr.getString(12));
        fc.setAccess (cr.getInt (13));
        fc.setFolder (cr.getString (14));
        //
        f1.setConfig (fc);
        fs.add (f1);
     }
     cr.close();
     return fs;       
  }
  
  /***************************************************************************************************
   * SQL DELETE: löscht Beziehung vom Typ rel zwischen Oberdatei f und Unterdatei e.
   * @param f   Datei aus der die Beziehung entfernt werden soll
   * @param e   Unterdatei der Beziehung
   * @param rel Beziehungstyp
   **************************************************************************************************/
  public void deleteSuperRelation (TTMFile f, TTMFile e, TTCRelationType rel)
  {
     //UUID
     String id = null;
     long createdAt = 0;
     // The same where and whereArgs drive both the lookup and the delete, so both always address
     // the same rows.
     String   where     = "USER = ? AND " +
                          "PACKAGE = ? AND " +
                          "SUPER = ? AND " +
                          "UUID = ? AND " +
                          "RELATION = ?";
     // Values must follow the placeholder order of where: user, package, super file, sub file,
     // relation type.
     String[] whereArgs = new String[] {String.valueOf (f.getPackage().getUser().getId()),
                                        String.valueOf (f.getPackage().getId()),
                                        String.valueOf (f.getId()),
                                        String.valueOf (e.getId()),
                                        String.valueOf (rel.getId())};
     // ID and CREATED_AT are read before deleting because the row is gone afterwards, and both
     // values decide whether a deletion entry is recorded.
     Cursor cr = mDatabase.query (true, 
                                  "TTM_RELATION", 
                                  new String [] {"ID", "CREATED_AT"},
                                  where, 
                                  whereArgs, null, null, null, null);
     // The ID is taken only when exactly one row matches. The delete below still removes every
     // matching row, but with zero or several matches no deletion entry is written.
     if (cr.getCount() == 1)
     {
        cr.moveToFirst();
        id = cr.getString (0);
        // Compared below with the project's tablet sync time. A relation created at or after that
        // time is only removed locally, with no deletion entry.
        createdAt = cr.getLong (1);
     }
     cr.close();
     //
     mDatabase.delete("TTM_RELATION",  
                      where,
                      whereArgs);
     // vor der letzten Synchronisation angelegte Beziehung als gelöscht vormerken
     if ((id != null) && (createdAt < f.getProject().getSyncTablet()))
        TTGlobals.sTabtoolDB.insertDeletedEntity (f.getProject(), id, "relation");     
  }
  
  /***************************************************************************************************
   * SQL DELETE: löscht Beziehung vom Typ rel zwischen Unterdatei f und Oberdatei e.
   * @param f   Datei aus der die Beziehung entfernt werden soll
   * @param e   Oberdatei der Beziehung
   * @param rel Beziehungstyp
   **************************************************************************************************/
  public void deleteSubRelation (TTMFile f, TTMFile e, TTCRelationType rel)
  {
     // Mirror of deleteSuperRelation with the roles swapped: f is the sub file (UUID) and e the
     // super file (SUPER). The rules for the deletion entry are the same.
     String id = null;
     long createdAt = 0;
     //UUID
     String   where     = "USER = ? AND " +
                          "PACKAGE = ? AND " +
                          "UUID = ? AND " +
                          "SUPER = ? AND " +
                          "RELATION = ?";
     // Order matches the placeholders above, so f's ID fills UUID and e's ID fills SUPER. Swapping
     // columns in where means swapping values here too.
     String[] whereArgs = new String[] {String.valueOf (f.getPackage().getUser().getId()),
                                        String.valueOf (f.getPackage().getId()),
                                        String.valueOf (f.getId()),
                                        String.valueOf (e.getId()),
                                        String.valueOf (rel.getId())};
     Cursor cr = mDatabase.query (true, "TTM_RELATION", new String [] {"ID", "CREATED_AT"},
                                  where, 
                                  whereArgs, null, null, null, null);
     if (cr.getCount() == 1)
     {
        cr.moveToFirst();
        id = cr.getString (0);
        createdAt = cr.getLong (1);
     }
     cr.close();
     //
     mDatabase.delete("TTM_RELATION",  
                      where,
                      whereArgs);
     // vor der letzten Synchronisation angelegte Beziehung als gelöscht vormerken
     if ((id != null) && (createdAt < f.getProject().getSyncTablet()))
        TTGlobals.sTabtoolDB.insertDeletedEntity (f.getProject(), id, "relation");
  }
  
  /*
   * SQL SELECT: ermittelt alle Beziehungsdateien zu einem Eintrag
   * art 1: Unterdateien nach Obergruppe, 2: Unterdateien nach Obername,
   * art 3: Oberdateien nach Untergruppe, 4: Oberdateien nach Untername
   */
  public ArrayList<TTMFile> getRelationFiles (TTMUser u, TTMPackage p, TTMProject project, TTMDataEntity e, String rel, int art)
  {
     // Returned empty, never null, when nothing matches. Rows come sorted by file name.
     ArrayList<TTMFile> fs  = new ArrayList<TTMFile>();
     // 
     String sqlRelations = null;
     // art must be 1, 2, 3 or 4. Each of those branches assigns this cursor.
     Cursor cr = null;
     //
     if (art == 1)
     {
        // Art 1 and 2 join the relation's UUID (sub side) to the file and match the entry as
        // SUPER, so they yield sub files. Unlike arts 2 to 4, this query has no DISTINCT, so a
        // file linked through several matching relation rows appears once per row.
        sqlRelations = "SELECT " +
                       //  UUID der Datei
                       "TTV_FILE.FID, "                + // 0
                       //  Dateiname
                       "TTV_FILE.FILENAME, "           + // 1
                       // Dateityp
                       "TTV_FILE.TYPE, "               + // 2
                       // Workflowstatus
                       "TTV_FILE.STATUS, "             + // 3
                       // Workflowstatus auswählbar
                       "TTV_FILE.STATUS_SELECTABLE, "  + // 4
                       // erstellt am
                       "TTV_FILE.CREATED_AT, "         + // 5
                       // geändert am
                       "TTV_FILE.CHANGED_AT, "         + // 6
                       // ID des Dateitypen
                       "TTV_FILE.CID, "                + // 7
                       // Name des Dateitypen
                       "TTV_FILE.NAME, "               + // 8
                       // Pluralname des Dateitypen
                       "TTV_FILE.NAME_PLURAL, "        + // 9
                       // Beschreibung des Dateityps
                       "TTV_FILE.DESCRIPTION, "        + // 10
                       // Struktur des Dateityps
                       "TTV_FILE.STRUCTURE, "          + // 11
                       // Pattern des Dateityps
                       "TTV_FILE.PATTERN, "            + // 12
                       // Sort des Dateityps
                       "TTV_FILE.SORT, "               + // 13
                       // Access des Dateityps
                       "TTV_FILE.ACCESS, "             + // 14
                       // Folder des Dateityps 
                       "TTV_FILE.FOLDER"               + // 15

                       // Verbindung TTV_RELATION.UUID = TTV_FILE.FID
                       " FROM TTV_RELATION" + 
                       " INNER JOIN TTV_FILE ON TTV_RELATION.UUID = TTV_FILE.FID" + 
                       //     Kriterien
                       " WHERE TTV_FILE.USER=? AND" +
                       " TTV_FILE.PACKAGE=? AND" +
                       " TTV_RELATION.SUPER_GROUP=? AND" +
                       " TTV_RELATION.SUPER=?" +
                       " ORDER BY TTV_FILE.FILENAME ASC";
        
        // rel is matched as the super group here. Argument order follows the four placeholders:
        // user, package, rel, entry.
        cr = mDatabase.rawQuery(sqlRelations, new String [] {u.getId(), p.getId(), rel, e.getId()});
     }
     if (art == 2)
     {
        sqlRelations = "SELECT DISTINCT " +
                       //  UUID der Datei
                       "TTV_FILE.FID, "                + // 0
                       //  Dateiname
                       "TTV_FILE.FILENAME, "           + // 1
                       // Dateityp
                       "TTV_FILE.TYPE, "               + // 2
                       // Workflowstatus
                       "TTV_FILE.STATUS, "             + // 3
                       // Workflowstatus auswählbar
                       "TTV_FILE.STATUS_SELECTABLE, "  + // 4
                       // erstellt am
                       "TTV_FILE.CREATED_AT, "         + // 5
                       // geändert am
                       "TTV_FILE.CHANGED_AT, "         + // 6
                       // ID des Dateitypen
                       "TTV_FILE.CID, "                + // 7
                       // Name des Dateitypen
                       "TTV_FILE.NAME, "               + // 8
                       // Pluralname des Dateitypen
                       "TTV_FILE.NAME_PLURAL, "        + // 9
                       // Beschreibung des Dateityps
                       "TTV_FILE.DESCRIPTION, "        + // 10
                       // Struktur des Dateityps
                       "TTV_FILE.STRUCTURE, "          + // 11
                       // Pattern des Dateityps
                       "TTV_FILE.PATTERN, "            + // 12
                       // Sort des Dateityps
                       "TTV_FILE.SORT, "               + // 13
                       // Access des Dateityps
                       "TTV_FILE.ACCESS, "             + // 14
                       // Folder des Dateityps 
                       "TTV_FILE.FOLDER"               + // 15

                       // Verbindung TTV_RELATION.UUID = TTV_FILE.FID
                       " FROM TTV_RELATION" + 
                       " INNER JOIN TTV_FILE ON TTV_RELATION.UUID = TTV_FILE.FID" + 
                       //     Kriterien
                       " WHERE TTV_FILE.USER=? AND" +
                       " TTV_FILE.PACKAGE=? AND" +
                       " TTV_RELATION.SUPER_NAME=? AND" +
                       " TTV_RELATION.SUPER=?" +
                       " ORDER BY TTV_FILE.FILENAME ASC";
        
        // Same as art 1, but rel is matched against SUPER_NAME instead of SUPER_GROUP.
        cr = mDatabase.rawQuery(sqlRelations, new String [] {u.getId(), p.getId(), rel, e.getId()});
     }
     // Oberdateien über die Untergruppe
     if (art == 3)
     {
        // Arts 3 and 4 join on SUPER and match the entry as UUID, turning the direction around:
        // the result is the super files of the entry.
        sqlRelations = "SELECT DISTINCT " +
                       //  UUID der Datei
                       "TTV_FILE.FID, "                + // 0
                       //  Dateiname
                       "TTV_FILE.FILENAME, "           + // 1
                       // Dateityp
                       "TTV_FILE.TYPE, "               + // 2
                       // Workflowstatus
                       "TTV_FILE.STATUS, "             + // 3
                       // Workflowstatus auswählbar
                       "TTV_FILE.STATUS_SELECTABLE, "  + // 4
                       // erstellt am
                       "TTV_FILE.CREATED_AT, "         + // 5
                       // geändert am
                       "TTV_FILE.CHANGED_AT, "         + // 6
                       // ID des Dateitypen
                       "TTV_FILE.CID, "                + // 7
                       // Name des Dateitypen
                       "TTV_FILE.NAME, "               + // 8
                       // Pluralname des Dateitypen
                       "TTV_FILE.NAME_PLURAL, "        + // 9
                       // Beschreibung des Dateityps
                       "TTV_FILE.DESCRIPTION, "        + // 10
                       // Struktur des Dateityps
                       "TTV_FILE.STRUCTURE, "          + // 11
                       // Pattern des Dateityps
                       "TTV_FILE.PATTERN, "            + // 12
                       // Sort des Dateityps
                       "TTV_FILE.SORT, "               + // 13
                       // Access des Dateityps
                       "TTV_FILE.ACCESS, "             + // 14
                       // Folder des Dateityps 
                       "TTV_FILE.FOLDER"               + // 15

                       // Verbindung TTV_RELATION.SUPER = TTV_FILE.FID
                       " FROM TTV_RELATION" + 
                       " INNER JOIN TTV_FILE ON TTV_RELATION.SUPER = TTV_FILE.FID" +
                       //     Kriterien
                       " WHERE TTV_FILE.USER=? AND" +
                       " TTV_FILE.PACKAGE=? AND" +
                       " TTV_RELATION.SUB_GROUP=? AND" +
                       " TTV_RELATION.UUID=?" +
                       " ORDER BY TTV_FILE.FILENAME ASC";
        
        cr = mDatabase.rawQuery(sqlRelations, new String [] {u.getId(), p.getId(), rel, e.getId()});
     }
     // Oberdateien über den Unternamen
     if (art == 4)
     {
        // Same as art 3, but rel is matched against SUB_NAME instead of SUB_GROUP.
        sqlRelations = "SELECT DISTINCT " +
                       //  UUID der Datei
                       "TTV_FILE.FID, "                + // 0
                       //  Dateiname
                       "TTV_FILE.FILENAME, "           + // 1
                       // Dateityp
                       "TTV_FILE.TYPE, "               + // 2
                       // Workflowstatus
                       "TTV_FILE.STATUS, "             + // 3
                       // Workflowstatus auswählbar
                       "TTV_FILE.STATUS_SELECTABLE, "  + // 4
                       // erstellt am
                       "TTV_FILE.CREATED_AT, "         + // 5
                       // geändert am
                       "TTV_FILE.CHANGED_AT, "         + // 6
                       // ID des Dateitypen
                       "TTV_FILE.CID, "                + // 7
                       // Name des Dateitypen
                       "TTV_FILE.NAME, "               + // 8
                       // Pluralname des Dateitypen
                       "TTV_FILE.NAME_PLURAL, "        + // 9
                       // Beschreibung des Dateityps
                       "TTV_FILE.DESCRIPTION, "        + // 10
                       // Struktur des Dateityps
                       "TTV_FILE.STRUCTURE, "          + // 11
                       // Pattern des Dateityps
                       "TTV_FILE.PATTERN, "            + // 12
                       // Sort des Dateityps
                       "TTV_FILE.SORT, "               + // 13
                       // Access des Dateityps
                       "TTV_FILE.ACCESS, "             + // 14
                       // Folder des Dateityps 
                       "TTV_FILE.FOLDER"               + // 15

                       // Verbindung TTV_RELATION.SUPER = TTV_FILE.FID
                       " FROM TTV_RELATION" + 
                       " INNER JOIN TTV_FILE ON TTV_RELATION.SUPER = TTV_FILE.FID" +
                       //     Kriterien
                       " WHERE TTV_FILE.USER=? AND" +
                       " TTV_FILE.PACKAGE=? AND" +
                       " TTV_RELATION.SUB_NAME=? AND" +
                       " TTV_RELATION.UUID=?" +
                       " ORDER BY TTV_FILE.FILENAME ASC";
        
        cr = mDatabase.rawQuery(sqlRelations, new String [] {u.getId(), p.getId(), rel, e.getId()});
     }
    
     // These queries carry TYPE at index 2, which is never read, so every later index is one
     // higher than in getSubRelationFiles: STATUS is 3 and FOLDER is 15. Keep the SELECT lists and
     // these indices in step.
     while (cr.moveToNext())
     {
        TTMFile f1 = new TTMFile (u, p, project);
        f1.setId (cr.getString(0));
        f1.setName (cr.getString(1));
        //
        f1.setStatus (cr.getInt (3));
        f1.setSelectable (cr.getInt (4) ==1);
        //
        f1.setCreatedAt  (cr.getLong   (5));
        f1.setChangedAt  (cr.getLong   (6));
        //
        TTCFileType fc = new TTCFileType (u, p, cr.getString (7), cr.getString (8));
        fc.setNamePlural (cr.getString(9));
        fc.setDescription (cr.getString(10));
        fc.setStructure (cr.getString(11));
        fc.setPattern (cr.getString(12));
        fc.setSort (cr.getString(13));
        fc.setAccess (cr.getInt (14));
        fc.setFolder (cr.getString (15));
        //
        f1.setConfig (fc);
        fs.add (f1);
     }
     cr.close();
     return fs; 
  }
  
  /**************************************************************************************************************************************
   * Atom mit einem Attributnamen je Eintrag, einzelnes Atom.<br>
   * Die Suche erfolgt in der View TTV_ATTRIBUTE; bei mehreren Treffern wird das älteste Atom geliefert.<br>
   * @param p   Projekt
   * @param e   Eintrag
   * @param a   ID des Attributs
   * @return Atom oder null
   *************************************************************************************************************************************/
  public TTMAtom getAtomByView (TTMProject p, TTMDataEntity e, String a)
  {
     // Atom
     final int aid = 0;
     // Indices into the projection below, in the same order. Both lists must change together.
     final int ain = 1;
     final int atv = 2;
     final int atc = 3;
     final int atm = 4;
     // Attribut
     final int cid = 5;
     final int agr = 6;
     final int anm = 7;
     final int aty = 8;
     final int ali = 9;
     final int adv = 10;
     final int dic = 11;
     final int enc = 12;
     final int trs = 13;
     final int cnc = 14;
     // Arrays
     Cursor cr = mDatabase.query (true, "TTV_ATTRIBUTE", 
                                         new String[] {"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", 
                                                       "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE",
                                                       "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC",
                                                       "CONDITIONAL_LISTS"}, 
                                         "USER = ? AND " +
                                         "PACKAGE = ? AND " +
                                         "PROJECT = ? AND " + 
                                         "ENTITY = ? AND " +
                                         "ATTRIBUTE = ?", 
                                         new String[] {String.valueOf (p.getPackage().getUser().getId()),
                                                       String.valueOf (p.getPackage().getId()),
                                                       String.valueOf (p.getId()),
                                                       String.valueOf (e.getId()),
                                                       String.valueOf (a)},
                                         null, null, "CREATED_AT ASC", null);
     // Rows are ordered by CREATED_AT ASC, so the first row is the oldest atom and any later rows
     // are ignored. Returns null when none match.
     TTMAtom ttma = null;
     //
     if (cr.getCount() >= 1)
     {
        cr.moveToFirst();
        ttma = new TTMAtom (p,e);
        ttma.setId (cr.getString (aid));
        ttma.setInstance (cr.getString (ain));
        ttma.setValue (cr.getString (atv));
        ttma.setCreatedAt  (cr.getLong   (atc));
        ttma.setChangedAt  (cr.getLong   (atm));
        // Attribut
        TTCAttribute ttca = new TTCAttribute (cr.getString(cid), cr.getString(anm));
        ttca.setGroup (cr.getString(agr));
        ttca.setType (cr.getString(aty));
        ttca.setList (cr.getString(ali));
        ttca.setDefaultValue (cr.getString(adv));
        //JSON Felder
        try {
           // An empty string means no condition is set. A JSONException from any of the three
           // fields ends the block, so the fields after the broken one stay unset. The trigger
           // sync value below is still applied.
           if(!cr.getString(dic).equals(""))
              ttca.setDisplayCondition (new JSONObject(cr.getString(dic)));
           if(!cr.getString(enc).equals(""))
              ttca.setEditCondition (new JSONObject(cr.getString(enc)));
           if(!cr.getString(cnc).equals(""))
              ttca.setConditionalLists (new JSONArray(cr.getString(cnc)));
        } catch (JSONException ex) {
           ex.printStackTrace();
        }
        ttca.setTriggerSync (cr.getString(trs));
        ttma.setConfig (ttca);
     }
     cr.close();
     return ttma;   
  }
  
  /**
   * Writes one TTM_RELATION row. PROJECT comes from the currently selected project in TTGlobals,
   * not from r, so r must belong to that project. RELATION holds the relation type's ID, UUID the
   * sub file and SUPER the super file. These are the columns the delete methods match on.
   * CREATED_AT later decides whether a deletion entry is recorded.
   */
  public void insertRelation (TTMRelation r)
  {
     ContentValues val = new ContentValues();
     val.put ("ID", r.getId());
     //
     val.put ("USER", r.getUser().getId());
     val.put ("PACKAGE", r.getPackage().getId());
     val.put ("PROJECT", TTGlobals.mSelProject.getId());
     //
     val.put ("RELATION", r.getConfig().getId());
     val.put ("UUID", r.getSub().getId());
     val.put ("SUPER", r.getSuper().getId());
     //
     val.put ("CREATED_AT", r.getCreatedAt());
     val.put ("CHANGED_AT", r.getChangedAt());      
     mDatabase.insert("TTM_RELATION", null, val);
  };
  
  /*********************************************************************************************************************
   * Liefert eine einzelne Instanz eines Eintrags.
   * @param p     Projekt
   * @param ttme  Eintrag
   * @param group Attributgruppe der Instanz
   * @param iid   ID der Instanz
   * @return Instanz oder null
   ********************************************************************************************************************/
  public TTMInstance getInstance (TTMProject p, TTMDataEntity ttme, TTCAttributeGroup group, String iid)
  { 
     // Returns null unless exactly one instance with this ID exists for the entry. The row only
     // confirms that it exists; the group comes from the caller and is not checked against
     // ATTRIBUTE_GROUP.
     TTMInstance i = null;
     Cursor cr = mDatabase.query (true, "TTM_INSTANCE",  
                                        new String[] {"ID"},             
                                        "USER = ? AND " +
                                        "PACKAGE = ? AND " +
                                        "PROJECT = ? AND " +
                                        "ENTITY = ? AND " +
                                        "ID = ?",
                                  new String[] {String.valueOf (p.getPackage().getUser().getId()),
                                                String.valueOf (p.getPackage().getId()),
                                                String.valueOf (p.getId()),
                                                String.valueOf (ttme.getId()),
                                                String.valueOf (iid)},
                                  null, null, null,
                                  null);
     // The body runs at most once because of the break, so the loop acts as an if.
     while (cr.getCount() == 1)
     {//columns: ID
        cr.moveToFirst();
        i = new TTMInstance (p, ttme, group);
        i.setId  (cr.getString(0));
        break;
     }
     cr.close();
     return i;
  };
  
   /****************************************************************************************************************
   * Liefert die Instanzen eines Eintrags für eine Attributgruppe.
   * @param p  Projekt
   * @param e  Eintrag
   * @param ag Attributgruppe
   * @return Liste der Instanzen
   ****************************************************************************************************************/
  public List<TTMInstance> getInstances (TTMProject p, TTMDataEntity e, TTCAttributeGroup ag)
  {   
     // Empty list when the entry has no instances in this group. Every instance gets ag exactly as
     // passed in.
     List<TTMInstance> is = new ArrayList<TTMInstance>();
     // Liefert Liste von Instanzen für eine Entity
     Cursor cr = mDatabase.query (true, "TTM_INSTANCE",  
                                        new String[] {"ID"},             
                                        "USER = ? AND " +
                                        "PACKAGE = ? AND " +
                                        "PROJECT = ? AND " +
                                        "ENTITY = ? AND " +
                                        "ATTRIBUTE_GROUP = ?",
                                  new String[] {String.valueOf (p.getPackage().getUser().getId()),
                                                String.valueOf (p.getPackage().getId()),
                                                String.valueOf (p.getId()),
                                                String.valueOf (e.getId()),
                                                String.valueOf (ag.getId())},
                                  null, null, null,
                                  null);
     while (cr.moveToNext ())
     {
        TTMInstance i = new TTMInstance (p, e, ag);
        i.setId  (cr.getString(0));
        is.add (i);
     }
     cr.close();
     return is;
  };
  /************************************************************************************************************************
   * Kopieren aus einem anderen Bereich.<br>
   * @param u    User
   * @param p    Paket
   * @param proj Projekt
   * @param e    Entity
   * @return Liste der Copy Instances, nur solche mit bekannter Attributgruppe<br>
   ***********************************************************************************************************************/
  public List<TTMInstance> getCopyInstances (TTMUser u,TTMPackage p, TTMProject proj, TTMDataEntity e)
  {
     // Returns instances of the entry across all attribute groups, resolving each group through
     // the configuration database.
     List<TTMInstance> cins = new ArrayList<TTMInstance>();
     TTCAttributeGroup agroup;
     // Liefert Liste von Instanzen für eine Entity
     Cursor cr = mDatabase.query (true, "TTM_INSTANCE",  
                  new String[] {"ID, ATTRIBUTE_GROUP"},             
                  "USER = ? AND " +
                  "PACKAGE = ? AND " +
                  "PROJECT = ? AND " +
                  "ENTITY = ?",
            new String[] {String.valueOf (u.getId()),
                          String.valueOf (p.getId()),
                          String.valueOf (proj.getId()),
                          String.valueOf (e.getId())},
            null, null, null,          
            null);
     //
     while(cr.moveToNext())
     {
        // The projection passes "ID, ATTRIBUTE_GROUP" as a single entry. The query builder joins
        // entries with commas, so the cursor still has ID at 0 and ATTRIBUTE_GROUP at 1. Groups
        // the configuration does not know come back null, and their instances are dropped from the
        // result.
        agroup = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup (u,p,cr.getString(1));
        if(agroup != null)
        {
           TTMInstance cins1 = new TTMInstance (proj, e, agroup);
           cins1.setId (cr.getString(0));
           cins.add(cins1);
        }
     }
     cr.close();
     return cins;
  }

/*
 * Maps the TTM_ and TTV_ tables to model objects. Every query is scoped by user and package, and
 * most also by entity.
 */


    /**
     * Writes the instance with CONFLICT_REPLACE, so saving an existing ID overwrites its row.
     */
    public void saveInstance(TTMInstance instance) {
        ContentValues values = new ContentValues();
        values.put("ID", instance.getId());
        values.put("USER", instance.getUser().getId());
        values.put("PACKAGE", instance.getPackage().getId());
        values.put("PROJECT", instance.getProject().getId());
        values.put("ENTITY", instance.getEntity().getId());
        values.put("ATTRIBUTE_GROUP", instance.getAttributeGroup().getId());
        mDatabase.insertWithOnConflict("TTM_INSTANCE", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteInstance(TTMInstance instance) {
        mDatabase.delete("TTM_INSTANCE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(instance.getUser().getId()), String.valueOf(instance.getPackage().getId()), String.valueOf(instance.getId())});
        // The instance row is deleted first, and its atoms are loaded and removed one by one
        // through TTMAtom.delete. This replaces a single bulk DELETE on TTM_ATOM, so any per-atom
        // handling in delete runs for each one.
        List<TTMAtom> atoms = TTGlobals.sTabtoolDB.getAtoms(instance.getUser(), instance.getPackage(), instance.getProject(), instance.getEntity(), instance);
        for (TTMAtom atom : atoms) {
            atom.delete();
        }
    }

    /**
     * Atoms come back oldest first by CREATED_AT. Their attribute config is not filled in here,
     * unlike in the getAtom overloads.
     */
    public List<TTMAtom> getAtoms(TTMUser user, TTMPackage pkg, TTMProject project, TTMDataEntity entity, TTMInstance instance) {
        List<TTMAtom> atoms = new ArrayList<TTMAtom>();
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND INSTANCE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId())}, null, null, "CREATED_AT ASC", null);
        while (tmp.moveToNext()) {
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            atoms.add(atom);
        }
        tmp.close();
        return atoms;
    }

    /**
     * When several rows match, the one with the earliest CREATED_AT is used. No match returns
     * null. The TTCAttribute is built from CID at index 5 and NAME at index 7.
     */
    public TTMAtom getAtom(TTMProject project, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        TTMAtom retAtom = null;
        tmp.getCount();
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            // All three JSON fields share one try block. If the display condition fails to parse,
            // the edit condition and conditional lists are skipped too. An empty string means the
            // field is absent and is never parsed.
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // Trigger sync is set outside the try, so it is filled even when a JSON field could
            // not be parsed.
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    public String getAtomValue(TTMProject project, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        String value = "";
        // The value is returned only for exactly one matching row. Several rows give "" just as no
        // row does. getAtomValueString instead takes the earliest row.
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            value = tmp.getString(0);
        }
        tmp.close();
        return value;
    }

    /**
     * This works like the attribute-name lookup but also filters on INSTANCE and on the attribute
     * config's ID, and takes the earliest row if several match.
     */
    public TTMAtom getAtom(TTMProject project, TTMDataEntity entity, TTMInstance instance, TTCAttribute attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND INSTANCE = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId()), String.valueOf(attribute.getId())}, null, null, "CREATED_AT ASC", null);
        TTMAtom retAtom = null;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    public List<TTMAtom> getCopyAtoms(TTMProject project, TTMDataEntity entity, TTMInstance instance) {
        List<TTMAtom> atoms = new ArrayList<TTMAtom>();
        // Unlike getAtoms, this filter has no PROJECT column. It matches the instance's atoms in
        // every project of the package, and each atom is attached to the given project.
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND INSTANCE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId())}, null, null, "CREATED_AT ASC", null);
        while (tmp.moveToNext()) {
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            atoms.add(atom);
        }
        tmp.close();
        return atoms;
    }

    public TTMAtom getAtomByType(TTMProject project, TTMDataEntity entity, String type) {
        // TTC_ATTRIBUTE is joined only to filter on the attribute's configured TYPE. Instance and
        // project are not part of the filter.
        String query = "SELECT DISTINCT TTV_ATTRIBUTE.ID, TTV_ATTRIBUTE.INSTANCE, " +
                "TTV_ATTRIBUTE.VALUE, TTV_ATTRIBUTE.CREATED_AT, TTV_ATTRIBUTE.CHANGED_AT, TTV_ATTRIBUTE.CID, " +
                "TTV_ATTRIBUTE.ATTRIBUTE_GROUP, TTV_ATTRIBUTE.NAME, TTV_ATTRIBUTE.TYPE, TTV_ATTRIBUTE.LIST, " +
                "TTV_ATTRIBUTE.DEFAULT_VALUE, TTV_ATTRIBUTE.DISPLAY_CONDITION, TTV_ATTRIBUTE.EDIT_CONDITION, " +
                "TTV_ATTRIBUTE.TRIGGER_SYNC, TTV_ATTRIBUTE.CONDITIONAL_LISTS  "
                + "FROM TTC_ATTRIBUTE INNER JOIN TTV_ATTRIBUTE "
                + "ON TTV_ATTRIBUTE.ATTRIBUTE = TTC_ATTRIBUTE.ID "
                + "WHERE TTV_ATTRIBUTE.USER=? AND TTV_ATTRIBUTE.PACKAGE=? AND TTC_ATTRIBUTE.TYPE=? "
                + "AND TTV_ATTRIBUTE.ENTITY=?";

        Cursor tmp = mDatabase.rawQuery(query, new String[]{project.getPackage().getUser().getId(), project.getPackage().getId(), type, entity.getId()});

        TTMAtom retAtom = null;
        tmp.getCount();
        // An atom is returned only when exactly one row matches. Zero or several matches both give
        // null.
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    /**
     * The earliest matching VALUE is returned, or "" when no row exists.
     */
    public String getAtomValueString(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        String value = "";
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            value = tmp.getString(0);
        }

        tmp.close();
        return value;
    }

    public int getAtomValueBoolean(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        int value = -1;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            // This is tri-state: -1 when no row exists, 1 only for the exact lowercase text
            // "true", and 0 for any other stored text.
            if (tmp.getString(0).equals("true")) {
                value = 1;
            } else {
                value = 0;
            }
        }

        tmp.close();
        return value;
    }

    public long getAtomValueLong(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        long value = 0;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            // VALUE must hold a decimal long, or Long.valueOf throws NumberFormatException. A
            // missing row gives 0, which cannot be told apart from a stored "0".
            value = Long.valueOf(tmp.getString(0));
        }

        tmp.close();
        return value;
    }

    public void saveAtom(TTMAtom atom) {
        ContentValues values = new ContentValues();
        values.put("ID", atom.getId());
        values.put("USER", atom.getProject().getPackage().getUser().getId());
        values.put("PACKAGE", atom.getProject().getPackage().getId());
        values.put("PROJECT", atom.getProject().getId());
        values.put("ENTITY", atom.getEntity().getId());
        values.put("INSTANCE", atom.getInstance());
        values.put("ATTRIBUTE", atom.getConfig().getId());
        values.put("VALUE", atom.getValue());
        values.put("CREATED_AT", atom.getCreatedAt());
        values.put("CHANGED_AT", atom.getChangedAt());
        // CONFLICT_REPLACE removes any row that clashes on a unique key and writes this one. A
        // second save of the same atom therefore updates it instead of failing.
        mDatabase.insertWithOnConflict("TTM_ATOM", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertAtom(TTMAtom atom) {
        ContentValues values = new ContentValues();
        values.put("ID", atom.getId());
        values.put("USER", atom.getProject().getPackage().getUser().getId());
        values.put("PACKAGE", atom.getProject().getPackage().getId());
        values.put("PROJECT", atom.getProject().getId());
        values.put("ENTITY", atom.getEntity().getId());
        values.put("INSTANCE", atom.getInstance());
        values.put("ATTRIBUTE", atom.getConfig().getId());
        values.put("VALUE", atom.getValue());
        values.put("CREATED_AT", atom.getCreatedAt());
        values.put("CHANGED_AT", atom.getChangedAt());
        // Plain insert does not replace. On a constraint conflict SQLiteDatabase.insert returns -1
        // and the row is not written, which saveAtom avoids.
        mDatabase.insert("TTM_ATOM", null, values);
    }

    public void deleteAtom(TTMAtom atom) {
        mDatabase.delete("TTM_ATOM", "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ID = ?", new String[]{String.valueOf(atom.getProject().getPackage().getUser().getId()), String.valueOf(atom.getProject().getPackage().getId()), String.valueOf(atom.getEntity().getId()), String.valueOf(atom.getId())});
        // Only atoms created strictly before the project's getSyncTablet time get a deleted-entity
        // entry of kind "attribute". With CREATED_AT 1000 and a sync time of 2000 the entry is
        // written, but at 2000 or later it is not. The TTM_ATOM row is removed in either case.
        if (atom.getCreatedAt() < atom.getProject().getSyncTablet()) {
            TTGlobals.sTabtoolDB.insertDeletedEntity(atom.getProject(), atom.getId(), "attribute");
        }
    }

    public TTMNotification getNotification(TTMUser user, String id) {
        TTMNotification notif = null;
        // The column order differs from getNotifications: PACKAGE is at 1 and ACTION at 6. The
        // result is filled only when exactly one row matches.
        Cursor tmp = mDatabase.query(true, "TTM_NOTIFICATION", new String[]{"ID", "PACKAGE", "PROJECT", "TITLE", "TEXT", "READ", "ACTION", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND ID = ?", new String[]{String.valueOf(user.getId()), String.valueOf(id)}, null, null, null, null);
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            try {
                // The package and project are resolved through separate lookups on
                // TTGlobals.sTabtoolDB for each notification.
                TTMPackage pkg = TTGlobals.sTabtoolDB.getPackage(user, tmp.getString(1));
                notif = new TTMNotification(tmp.getString(0), user, pkg, TTGlobals.sTabtoolDB.getProject(user, pkg, tmp.getString(2)), tmp.getString(3), tmp.getString(4), new JSONObject(tmp.getString(6)));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (notif != null) {
                notif.setRead(tmp.getString(5));
                notif.setCreatedAt(tmp.getLong(7));
                notif.setChangedAt(tmp.getLong(8));
            }
        }

        tmp.close();
        return notif;
    }

    public List<TTMNotification> getNotifications(TTMUser user, TTMPackage pkg) {
        List<TTMNotification> notifications = new ArrayList<TTMNotification>();
        // Notifications are listed newest first. In this column list PROJECT is at 1 and ACTION at
        // 5.
        Cursor tmp = mDatabase.query(true, "TTM_NOTIFICATION", new String[]{"ID", "PROJECT", "TITLE", "TEXT", "READ", "ACTION", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND PACKAGE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId())}, null, null, "CREATED_AT DESC", null);
        while (tmp.moveToNext()) {
            TTMNotification notif = null;
            try {
                notif = new TTMNotification(tmp.getString(0), user, pkg, TTGlobals.sTabtoolDB.getProject(user, pkg, tmp.getString(1)), tmp.getString(2), tmp.getString(3), new JSONObject(tmp.getString(5)));
            } catch (JSONException je) {
                je.printStackTrace();
                continue;
            }
            notif.setRead(tmp.getString(4));
            notif.setCreatedAt(tmp.getLong(6));
            notif.setChangedAt(tmp.getLong(7));
            notifications.add(notif);
        }
        tmp.close();
        return notifications;
    }

    public int updateNotification(TTMNotification notification) {
        ContentValues values = new ContentValues();
        values.put("USER", notification.getUser().getId());
        values.put("PACKAGE", notification.getPackage().getId());
        values.put("PROJECT", notification.getProject().getId());
        values.put("TITLE", notification.getTitle());
        values.put("TEXT", notification.getText());
        values.put("READ", notification.getRead());
        // ACTION is stored as JSON text so that getNotification and getNotifications can rebuild
        // it with new JSONObject.
        values.put("ACTION", notification.getAction().toString());
        values.put("CREATED_AT", notification.getCreatedAt());
        values.put("CHANGED_AT", notification.getChangedAt());
        // This updates only. It returns the number of changed rows, which is 0 when no row matches
        // user, package, project and ID, and nothing is inserted then. ID is a key here and is not
        // rewritten.
        return mDatabase.update("TTM_NOTIFICATION", values, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ID = ?", new String[]{String.valueOf(notification.getUser().getId()), String.valueOf(notification.getPackage().getId()), String.valueOf(notification.getProject().getId()), String.valueOf(notification.getId())});
    }


/*
 * Reads and writes the TTM_ tables through mDatabase. The deadline and appointment readers join
 * TTM_ATOM with the TTC_ATTRIBUTE tables.
 */


    /**
     * A starttime, endtime or duration of -1 means no matching atom row was read.
     */
    public class Appointment implements Comparable<Appointment> {
		private long starttime = -1;
		private long endtime = -1;
		private long duration = -1;
		private String text = "";
		private String textarea = "";
		private String location = "";
		private long deadline;
		private String instance;

		public long getStarttime() {
			return starttime;
		}

		public void setStarttime(long starttime) {
			this.starttime = starttime;
		}

		public long getEndtime() {
			return endtime;
		}

		public void setEndtime(long endtime) {
			this.endtime = endtime;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getTextarea() {
			return textarea;
		}

		public void setTextarea(String textarea) {
			this.textarea = textarea;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public String getInstance() {
			return instance;
		}

		public void setInstance(String instance) {
			this.instance = instance;
		}

		@Override
		public int compareTo(Appointment another) {
			if(this.getStarttime() > another.getStarttime()) {
				return 1;
			}
			if(this.getStarttime() < another.getStarttime()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Only notifications created before the project's last tablet sync get a deleted-entity
	 * record. Newer ones are removed with no record.
	 */
	public void deleteNotification(TTMNotification notification) {
		mDatabase.delete("TTM_NOTIFICATION", "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ID = ?",
				new String[] { String.valueOf(notification.getUser().getId()),
						String.valueOf(notification.getPackage().getId()),
						String.valueOf(notification.getProject().getId()), String.valueOf(notification.getId()) });
		if (notification.getCreatedAt() < notification.getProject().getSyncTablet()) {
			TTGlobals.sTabtoolDB.insertDeletedEntity(notification.getProject(), notification.getId(), "notification");
		}
	}

	/**
	 * TIME is the moment of deletion. User and package come from the project's package, not from
	 * the caller.
	 */
	public void insertDeletedEntity(TTMProject project, String id, String type) {
		ContentValues open = new ContentValues();
		open.put("ID", id);
		open.put("USER", project.getPackage().getUser().getId());
		open.put("PACKAGE", project.getPackage().getId());
		open.put("PROJECT", project.getId());
		open.put("TYPE", type);
		open.put("TIME", TTGlobals.getTimestamp());
		mDatabase.insert("TTM_DELETED_ENTITY", null, open);
	}

	public void deleteDeletedEntities(TTMPackage packet) {
		mDatabase.delete("TTM_DELETED_ENTITY", "USER = ? AND PACKAGE = ?",
				new String[] { String.valueOf(packet.getUser().getId()), String.valueOf(packet.getId()) });
	}

	public void deleteDeletedEntities(TTMPackage packet, TTMProject project) {
		mDatabase.delete("TTM_DELETED_ENTITY", "USER = ? AND PACKAGE = ? AND PROJECT = ?",
				new String[] { String.valueOf(packet.getUser().getId()), String.valueOf(packet.getId()),
						String.valueOf(project.getId()) });
	}

	/**
	 * Removes every row of this user from every table, including the user row itself, which is
	 * matched on ID rather than USER.
	 */
	public void deleteProjects(TTMUser user) {
		String userId = user.getId();
		String[] args = new String[] { String.valueOf(userId) };
		mDatabase.delete("TTM_USER", "ID = ?", args);
		mDatabase.delete("TTM_PACKAGE", "USER = ?", args);
		mDatabase.delete("TTM_PROJECT", "USER = ?", args);
		mDatabase.delete("TTM_FOLDER", "USER = ?", args);
		mDatabase.delete("TTM_FILE", "USER = ?", args);
		mDatabase.delete("TTM_ATOM", "USER = ?", args);
		mDatabase.delete("TTM_INSTANCE", "USER = ?", args);
		mDatabase.delete("TTM_RELATION", "USER = ?", args);
		mDatabase.delete("TTM_NOTIFICATION", "USER = ?", args);
		mDatabase.delete("TTM_DELETED_ENTITY", "USER = ?", args);
		mDatabase.delete("TTM_NOTE", "USER = ?", args);
		mDatabase.delete("TTM_DOCUMENT", "USER = ?", args);
		mDatabase.delete("TTM_REPORT", "USER = ?", args);
		mDatabase.delete("TTM_PICTURE", "USER = ?", args);
		mDatabase.delete("TTM_SIGNATURE", "USER = ?", args);
		mDatabase.delete("TTM_MARKER", "USER = ?", args);
		mDatabase.delete("TTM_AUDIO", "USER = ?", args);
		mDatabase.delete("TTM_VIDEO", "USER = ?", args);
	}

	/**
	 * The same two arguments (user, package) are bound to every statement. The package and project
	 * tables match the package on ID and PACKAGE.
	 */
	public void deleteProjects(TTMPackage packet) {
		String userId = packet.getUser().getId();
		String packetId = packet.getId();
		String[] args = new String[] { String.valueOf(userId), String.valueOf(packetId) };
		mDatabase.delete("TTM_PACKAGE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_PROJECT", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_FILE", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_FOLDER", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_ATOM", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_INSTANCE", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_RELATION", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_NOTIFICATION", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_DELETED_ENTITY", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_NOTE", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_DOCUMENT", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_REPORT", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_PICTURE", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_SIGNATURE", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_MARKER", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_AUDIO", "USER = ? AND PACKAGE = ?", args);
		mDatabase.delete("TTM_VIDEO", "USER = ? AND PACKAGE = ?", args);
	}

	/**
	 * Rows arrive grouped by instance. A text or boolean row adds 1 to counter, and a date sets it
	 * to 3. Reaching 3 emits the deadline. For example, text, boolean, datetime gives counter 1,
	 * 2, 3 and yields one deadline. Rows of any other type leave counter unchanged.
	 */
	public List<Deadline> getDeadlines(String instance) {
		List<Deadline> listDl = new ArrayList<TTDatabase.Deadline>();
		Deadline dl = null;

		int counter = 0;
		Cursor c = mDatabase.rawQuery("SELECT TTC_ATTRIBUTE.TYPE, TTM_ATOM.VALUE, TTM_ATOM.INSTANCE,"
				+ " TTC_ATTRIBUTE.NAME, TTC_ATTRIBUTE_GROUP.NAME FROM TTM_ATOM INNER JOIN TTC_ATTRIBUTE"
				+ " ON TTM_ATOM.ATTRIBUTE = TTC_ATTRIBUTE.ID INNER JOIN TTC_ATTRIBUTE_GROUP ON"
				+ " TTC_ATTRIBUTE.ATTRIBUTE_GROUP = TTC_ATTRIBUTE_GROUP.ID WHERE TTM_ATOM.ENTITY=?"
				+ " AND TTC_ATTRIBUTE_GROUP.TYPE = 'deadline' ORDER BY TTM_ATOM.INSTANCE",
				new String[] { instance });
		while (c.moveToNext()) {
			// A new Deadline starts only after the previous one was emitted, so leftover rows
			// carry into the next one.
			if(counter == 0) {
				dl = new Deadline();
			}
			String type = c.getString(0);
			String value = c.getString(1);
			// a date completes the deadline on its own
			if (type.equals("datetime")) {
				// Long.parseLong throws NumberFormatException on a non-numeric value.
				dl.setDeadline(Long.parseLong(value));
				counter = 3;
			}
			if (type.equals("date")) {
				dl.setDeadline(Long.parseLong(value));
				counter = 3;
			}
			if (type.equals("text")) {
				dl.setRemark(value);
				counter += 1;
			}
			if (type.equals("boolean")) {
				dl.setActive(value.equals("true") ? true : false);
				counter += 1;
			}
			if(counter == 3) {
				// Instance and fallback names come from the row that completed the deadline.
				dl.setInstance(c.getString(2));
				// Without a remark, the label reads "group - attribute", e.g. "Checks - Due".
				if(dl.getRemark().equals("")) {
					String attr = c.getString(3);
					String grp = c.getString(4);
					dl.setRemark(grp + " - " + attr);
				}
				listDl.add(dl);
				counter = 0;
			}
		}
		c.close();
		return listDl;
	}
	
	/**
	 * Same grouping as getDeadlines, limited to one attribute group. Only 'datetime' completes a
	 * deadline here. 'date' rows leave counter unchanged.
	 */
	public List<Deadline> getDeadlinesGroup(String instance, String groupId) {
		List<Deadline> listDl = new ArrayList<TTDatabase.Deadline>();
		Deadline dl = null;

		int counter = 0;
		Cursor c = mDatabase.rawQuery("SELECT TTC_ATTRIBUTE.TYPE, TTM_ATOM.VALUE, TTM_ATOM.INSTANCE,"
				+ " TTC_ATTRIBUTE.NAME, TTC_ATTRIBUTE_GROUP.NAME FROM TTM_ATOM INNER JOIN TTC_ATTRIBUTE"
				+ " ON TTM_ATOM.ATTRIBUTE = TTC_ATTRIBUTE.ID INNER JOIN TTC_ATTRIBUTE_GROUP ON"
				+ " TTC_ATTRIBUTE.ATTRIBUTE_GROUP = TTC_ATTRIBUTE_GROUP.ID WHERE TTM_ATOM.ENTITY=?"
				+ " AND TTC_ATTRIBUTE_GROUP.ID=? AND TTC_ATTRIBUTE_GROUP.TYPE = 'deadline' ORDER BY TTM_ATOM.INSTANCE",
				new String[] { instance, groupId });
		while (c.moveToNext()) {
			if(counter == 0) {
				dl = new Deadline();
			}
			String type = c.getString(0);
			String value = c.getString(1);
			if (type.equals("datetime")) {
				dl.setDeadline(Long.parseLong(value));
				counter = 3;
			}
			if (type.equals("text")) {
				dl.setRemark(value);
				counter += 1;
			}
			if (type.equals("boolean")) {
				dl.setActive(value.equals("true") ? true : false);
				counter += 1;
			}
			if(counter == 3) {
				dl.setInstance(c.getString(2));
				if(dl.getRemark().equals("")) {
					String attr = c.getString(3);
					String grp = c.getString(4);
					dl.setRemark(grp + " - " + attr);
				}
				listDl.add(dl);
				counter = 0;
			}
		}
		c.close();
		return listDl;
	}

	/**
	 * One Appointment per distinct instance, added to the list when its first row is seen and
	 * filled by the rows that follow.
	 */
	public List<Appointment> getAppointments(String instance) {
		List<Appointment> listApp = new ArrayList<TTDatabase.Appointment>();
		String currentInstance = "";
		Appointment app = null;

		Cursor c = mDatabase.rawQuery("SELECT TTC_ATTRIBUTE.ID, TTC_ATTRIBUTE.TYPE, TTM_ATOM.VALUE,"
				+ " TTM_ATOM.INSTANCE, TTC_ATTRIBUTE_GROUP.METADATA, TTC_ATTRIBUTE.NAME, TTC_ATTRIBUTE_GROUP.NAME FROM TTM_ATOM INNER JOIN"
				+ " TTC_ATTRIBUTE ON TTM_ATOM.ATTRIBUTE = TTC_ATTRIBUTE.ID INNER JOIN TTC_ATTRIBUTE_GROUP"
				+ " ON TTC_ATTRIBUTE.ATTRIBUTE_GROUP = TTC_ATTRIBUTE_GROUP.ID WHERE TTM_ATOM.ENTITY=?"
				+ " AND TTC_ATTRIBUTE_GROUP.TYPE = 'appointment' ORDER BY TTM_ATOM.INSTANCE",
				new String[] { instance });
		
		while (c.moveToNext()) {
			String type = c.getString(1);
			String value = c.getString(2);
			String inst = c.getString(3);
			
			// rows are ordered by instance; a new instance starts a new appointment
			if(!currentInstance.equals(inst)) {
				app = new Appointment();
				currentInstance = inst;
				app.setInstance(currentInstance);
				listApp.add(app);
			}
				
			if (type.equals("datetime")) {
				app.setStarttime(Long.parseLong(value));
			} 
			if (type.equals("time")) {
				app.setDuration(Long.parseLong(value));
			} 
			// A later text or textarea row overwrites an earlier one.
			if (type.equals("text") || type.equals("textarea")) {
				app.setText(value);
			} 
			if (type.equals("location")) {
				app.setLocation(value);
			} 
			// Checked on every row, so the "group - attribute" fallback comes from the first row
			// of the instance. A later text row still replaces it.
			if(app.getText().equals("")) {
				String attr = c.getString(5);
				String grp = c.getString(6);
				app.setText(grp + " - " + attr);
			}
		}
		c.close();
		
		return listApp;
	}
	
	/**
	 * Top-level folders only: PARENT must equal ''. A NULL parent does not match. Results are
	 * distinct and sorted by name.
	 */
	public List<TTMFileFolder> getFileFolders(TTMProject project, TTCFileType type) {
		List<TTMFileFolder> listFolder = new ArrayList<TTMFileFolder>();
		TTMFileFolder folder;
		Cursor c;
		c = mDatabase.query(true, "TTM_FOLDER", new String[] { "ID", "NAME", "TYPE", "PARENT", "CREATED_AT", "CHANGED_AT" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND PARENT =''",
				new String[] { String.valueOf(project.getPackage().getUser().getId()),
						String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()),
						String.valueOf(type.getId()) }, null, null, "NAME ASC", null);
		while (c.moveToNext()) {
			folder = new TTMFileFolder();
			folder.setId(c.getString(0));
			folder.setName(c.getString(1));
			folder.setType(c.getString(2));
			folder.setParent(c.getString(3));
			folder.setCreatedAt(c.getLong(4));
			folder.setChangedAt(c.getLong(5));
			listFolder.add(folder);
		}
		c.close();

		return listFolder;
	}

	/**
	 * Direct children of mother, sorted by name, without recursion.
	 */
	public List<TTMFileFolder> getFileFolders(TTMProject project, TTCFileType type, TTMFileFolder mother) {
		List<TTMFileFolder> listFolder = new ArrayList<TTMFileFolder>();
		TTMFileFolder folder;
		Cursor c;
		c = mDatabase.query(true, "TTM_FOLDER", new String[] { "ID", "NAME", "TYPE", "PARENT", "CREATED_AT", "CHANGED_AT" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND PARENT = ?",
				new String[] { String.valueOf(project.getPackage().getUser().getId()),
						String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()),
						String.valueOf(type.getId()), String.valueOf(mother.getId()) }, null, null, "NAME ASC", null);
		while (c.moveToNext()) {
			folder = new TTMFileFolder();
			folder.setId(c.getString(0));
			folder.setName(c.getString(1));
			folder.setType(c.getString(2));
			folder.setParent(c.getString(3));
			folder.setCreatedAt(c.getLong(4));
			folder.setChangedAt(c.getLong(5));
			listFolder.add(folder);
		}
		c.close();

		return listFolder;
	}	
	
	/**
	 * Depth-first: each folder is followed by its whole subtree, and siblings are sorted by name
	 * at every level. Parent links must not form a cycle, or the recursion does not end.
	 */
	public List<TTMFileFolder> getFileFolders(TTMProject project, TTCFileType type, String mother) {
		List<TTMFileFolder> listFolder = new ArrayList<TTMFileFolder>();
		TTMFileFolder folder;
		Cursor c;
		c = mDatabase.query(true, "TTM_FOLDER", new String[] { "ID", "NAME", "TYPE", "PARENT", "CREATED_AT", "CHANGED_AT" },
				"USER = ? AND PACKAGE = ? AND PROJECT = ? AND TYPE = ? AND PARENT = ?",
				new String[] { String.valueOf(project.getPackage().getUser().getId()),
						String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()),
						String.valueOf(type.getId()), String.valueOf(mother) }, null, null, "NAME ASC", null);
		while (c.moveToNext()) {
			folder = new TTMFileFolder();
			folder.setId(c.getString(0));
			folder.setName(c.getString(1));
			folder.setType(c.getString(2));
			folder.setParent(c.getString(3));
			folder.setCreatedAt(c.getLong(4));
			folder.setChangedAt(c.getLong(5));
			listFolder.add(folder);
			// collect all subfolders recursively
			listFolder.addAll(this.getFileFolders(project, type, folder.getId()));
		}
		c.close();

		return listFolder;
	}		
	
	/**
	 * Returns the new row ID, or -1 if the insert failed.
	 */
	public long saveFileFolder(TTMProject project, TTMFileFolder folder) {
		ContentValues values = new ContentValues();
		values.put("ID", folder.getId());
		values.put("USER", project.getPackage().getUser().getId());
		values.put("PACKAGE", project.getPackage().getId());
		values.put("PROJECT", project.getId());
		values.put("TYPE", folder.getType());
		values.put("NAME", folder.getName());
		values.put("PARENT", folder.getParent());
		values.put("CREATED_AT", folder.getCreatedAt());
		values.put("CHANGED_AT", folder.getChangedAt());
		return mDatabase.insert("TTM_FOLDER", null, values);
	}	
	
	/**
	 * Sets FOLDER to '' on every row of TTM_FILE and returns the number of rows changed.
	 */
	public int updateFileFolder() {
		ContentValues values = new ContentValues();
		values.put("FOLDER", "");
		return mDatabase.update("TTM_FILE", values, null, null);
	}
}
