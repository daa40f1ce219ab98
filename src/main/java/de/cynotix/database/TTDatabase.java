package de.cynotix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.cynotix.TTGlobals;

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
    mDBVersion = 4;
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
        // it. Nothing here opens a transaction, so statements that already ran stay applied. The
        // log text is the same whichever statement failed.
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

        } catch (SQLException e) {
            Log.e("TABTOOL", "Column already exists!");
        }


        /*TTM_ATOM - Update all project entries*/

        Cursor cTTMAtomData = mDatabase.query(true, "TTM_ATOM", new String[]{"ID", "USER", "PACKAGE", "ENTITY"},
                null, null, null, null, null, null);

        // Runs whether or not the try above completed. Each row gets its PROJECT from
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
}
