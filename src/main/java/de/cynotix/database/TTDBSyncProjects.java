/*
 * Copies project data between JSON sync payloads and the local SQLite tables through one shared
 * database handle. On the way in, the insertJSON* methods bulk-insert server rows, one table per
 * call, inside a transaction and skip rows that fail. The updateJSON* and delete* methods apply
 * single changes keyed by user, package and id. On the way out, getAddedEntites, getChangedEntites
 * and getDeletedEntites compare row timestamps with the project's sync mark, or read stored
 * deletion rows, and wrap each row as a {type, entity} JSON object. Asset status columns track
 * transfers: asset inserts and updates write ASSET_DOWN, getAddedEntites and
 * updateMissingTransferAsset write ASSET_UP, and updateTransferAsset writes ASSET_OK.
 */
package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the database handle, so one instance can serve any user, package and
 * project, because each method takes these per call.
 */
public class TTDBSyncProjects
{

  /**
   * Supplied by the caller and used by every method. This class never opens or closes it, so the
   * handle's lifetime belongs to whoever passed it in.
   */
  private SQLiteDatabase mDatabase;


  /**
   * Stores the handle without checking it, so a null handle fails only at the first database call.
   */
  public TTDBSyncProjects (SQLiteDatabase db)
  {

    mDatabase = db;

  }


  /**
   * Opens an IMMEDIATE-mode transaction that still lets readers proceed. It must be paired with
   * setTranactionSuccessful and then endTranaction, or the end rolls everything back. Every
   * insertJSON* method and getAddedEntites opens its own transaction. Run inside this one, they
   * nest, and nothing commits until this outer transaction ends successfully.
   */
  public void beginTranaction ()
  {

    mDatabase.beginTransactionNonExclusive ();

  }


  /**
   * Must run on the thread that called beginTranaction. It commits only if setTranactionSuccessful
   * was called after the matching begin, and otherwise rolls back every write made since the
   * begin.
   */
  public void endTranaction ()
  {

    mDatabase.endTransaction ();

  }


  /**
   * Call this after the last write and before endTranaction. The platform expects no further
   * database work between this call and the end.
   */
  public void setTranactionSuccessful ()
  {

    mDatabase.setTransactionSuccessful ();

  }


  /**
   * Returns the FOLDER value stored in TTC_FILE_TYPE for one user, package and id. The query is
   * DISTINCT, so several rows with the same folder collapse into one row. A value is returned only
   * when exactly one distinct value exists, and otherwise the result is null. Example: two
   * matching rows both holding 'f1' give 'f1', rows holding 'f1' and 'f2' give null, and no
   * matching row gives null.
   */
  public String getFolderId (String user, String packag, String id)
  {

    // String.valueOf turns a null argument into the text null, so a null id is bound as that text
    // instead of causing an error while binding.
    Cursor cursor = mDatabase.query (true, "TTC_FILE_TYPE", new String[] { "FOLDER" }, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { String.valueOf (user), String.valueOf (packag), String.valueOf (id) }, null, null, null, null);
    String kind = null;
    if (cursor.getCount () == 1)
    {

      // A fresh cursor sits before the first row, so getString would fail without this move.
      cursor.moveToFirst ();
      kind = cursor.getString (0);

    }

    cursor.close ();

    return kind;

  }


  /**
   * Same lookup rule as getFolderId, applied to the ATTRIBUTE_GROUP column of TTC_ATTRIBUTE. The
   * insertJSONAtoms methods call it to fill the group of each instance row. A null result there
   * stores NULL in that column.
   */
  public String getAttributeGroupId (String user, String packag, String id)
  {

    Cursor cursor = mDatabase.query (true, "TTC_ATTRIBUTE", new String[] { "ATTRIBUTE_GROUP" }, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { String.valueOf (user), String.valueOf (packag), String.valueOf (id) }, null, null, null, null);
    String kind = null;
    if (cursor.getCount () == 1)
    {

      cursor.moveToFirst ();
      kind = cursor.getString (0);

    }

    cursor.close ();

    return kind;

  }


  /**
   * Inserts each server file row into TTM_FILE and creates a local directory for it. One compiled
   * statement is reused for every row: bind all ten positions, execute, then clear. A row with a
   * missing key or a constraint failure throws, is caught and ignored, and is skipped without a
   * directory. The other rows still commit because the transaction is always marked successful.
   * The payload's identifier becomes NAME.
   */
  public void insertJSONFiles (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_FILE (ID, USER, PACKAGE, PROJECT, FOLDER, TYPE, NAME, STATUS, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    // Compiled once and reused for all rows, then closed at the end of the method, after the
    // transaction has ended.
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    // Directory root shared by every row. Example: user 'u1' and package 'p2' give sBasePath +
    // '/TabTool/u1/p2/', so file 'f3' later gets sBasePath + '/TabTool/u1/p2/f3'.
    String dir = TTGlobals.sBasePath + "/TabTool/" + user.getId () + "/" + ttPackage.getId () + "/";

    // Putting all inserts in one transaction avoids a commit per row. If the caller already opened
    // a transaction, this one nests inside it.
    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        // getString throws JSONException when the key is absent. Control then jumps to the catch
        // before executeInsert, so an incomplete row is never inserted.
        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("project"));
        stmt.bindString (5, row.getString ("folder"));
        stmt.bindString (6, row.getString ("type"));
        stmt.bindString (7, row.getString ("identifier"));
        stmt.bindString (8, row.getString ("status"));
        // The timestamps are bound as longs. A value that is neither a number nor a numeric string
        // throws, which skips the row.
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));

        stmt.executeInsert ();
        // Resets the bindings before the next row. Every position is rebound for each row anyway,
        // so a row that fails midway leaves no stale value that reaches the database.
        stmt.clearBindings ();

        // Reached only after executeInsert succeeds, so a directory exists only for rows that made
        // it into TTM_FILE.
        TTFile folder = new TTFile (dir + row.getString ("id"));
        folder.mkdirs ();

      }
      catch (Exception e)
      {
      }

    }

    // Marked successful unconditionally: failures were already handled row by row, so every row
    // that did insert is kept.
    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Same batch pattern as insertJSONFiles, but for TTM_FOLDER and without creating directories. A
   * failing row prints its stack trace and is skipped while the others continue.
   */
  public void insertJSONFolders (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_FOLDER (ID, USER, PACKAGE, PROJECT, TYPE, NAME, PARENT, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("project"));
        stmt.bindString (5, row.getString ("type"));
        stmt.bindString (6, row.getString ("identifier"));
        // The parent key is required here, so a folder row without it throws and is skipped like
        // any other incomplete row.
        stmt.bindString (7, row.getString ("parent"));
        stmt.bindLong (8, row.getLong ("created_at"));
        stmt.bindLong (9, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Package-wide variant: PROJECT is not in the column list, so inserted rows get the column's
   * default. Such rows match the PROJECT = ? filter in getAddedEntites only if that default equals
   * the project id. The payload's uuid_super is stored in SUPER.
   */
  public void insertJSONRelations (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_RELATION (ID, USER, PACKAGE, RELATION, UUID, SUPER, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("relation"));
        stmt.bindString (5, row.getString ("uuid"));
        stmt.bindString (6, row.getString ("uuid_super"));
        stmt.bindLong (7, row.getLong ("created_at"));
        stmt.bindLong (8, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Same as the package-wide overload, but every row is stamped with the given project's id. This
   * lets the PROJECT = ? filter in getAddedEntites find these relations again.
   */
  public void insertJSONRelations (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_RELATION (ID, USER, PACKAGE, PROJECT, RELATION, UUID, SUPER, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("relation"));
        stmt.bindString (6, row.getString ("uuid"));
        stmt.bindString (7, row.getString ("uuid_super"));
        stmt.bindLong (8, row.getLong ("created_at"));
        stmt.bindLong (9, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Each payload row produces two writes: an instance row in TTM_INSTANCE keyed by
   * attribute_instance, then the atom itself in TTM_ATOM. The instance insert uses
   * CONFLICT_IGNORE, so when a conflicting row already exists it stays unchanged and no error is
   * raised. The two writes sit in separate try blocks, so the atom is still attempted when its
   * instance insert fails. Without the project argument, neither write sets PROJECT.
   */
  public void insertJSONAtoms (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_ATOM (ID, USER, PACKAGE, ENTITY, INSTANCE, ATTRIBUTE, VALUE, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      // Read outside both try blocks so the instance write and the atom write use the same payload
      // row.
      JSONObject row = rows.get (x);

      try
      {

        ContentValues values = new ContentValues ();
        values.put ("ID", row.getString ("attribute_instance"));
        values.put ("USER", user.getId ());
        values.put ("PACKAGE", ttPackage.getId ());
        values.put ("ENTITY", row.getString ("file"));
        // Resolved for each row through getAttributeGroupId. When the attribute has no single
        // group, the column receives NULL and the instance row is still attempted.
        values.put ("ATTRIBUTE_GROUP", this.getAttributeGroupId (user.getId (), ttPackage.getId (), row.getString ("attribute")));
        // insertWithOnConflict reports an ignored conflict by returning -1 instead of throwing.
        // The return value is not used here.
        mDatabase.insertWithOnConflict ("TTM_INSTANCE", null, values, SQLiteDatabase.CONFLICT_IGNORE);

      }
      catch (Exception e)
      {
      }

      try
      {

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        // INSTANCE holds the same attribute_instance value used as ID for the TTM_INSTANCE row
        // written just above, which links the atom to that instance.
        stmt.bindString (5, row.getString ("attribute_instance"));
        stmt.bindString (6, row.getString ("attribute"));
        stmt.bindString (7, row.getString ("value"));
        stmt.bindLong (8, row.getLong ("created_at"));
        stmt.bindLong (9, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Same two-step write as the package-wide overload, but PROJECT is set on both the instance row
   * and the atom row. Only atoms written this way carry the project id that getAddedEntites and
   * getChangedEntites filter on.
   */
  public void insertJSONAtoms (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_ATOM (ID, USER, PACKAGE, PROJECT, ENTITY, INSTANCE, ATTRIBUTE, VALUE, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      JSONObject row = rows.get (x);

      try
      {

        ContentValues values = new ContentValues ();
        values.put ("ID", row.getString ("attribute_instance"));
        values.put ("USER", user.getId ());
        values.put ("PACKAGE", ttPackage.getId ());
        values.put ("PROJECT", project.getId ());
        values.put ("ENTITY", row.getString ("file"));
        values.put ("ATTRIBUTE_GROUP", this.getAttributeGroupId (user.getId (), ttPackage.getId (), row.getString ("attribute")));
        mDatabase.insertWithOnConflict ("TTM_INSTANCE", null, values, SQLiteDatabase.CONFLICT_IGNORE);

      }
      catch (Exception e)
      {
      }

      try
      {

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("attribute_instance"));
        stmt.bindString (7, row.getString ("attribute"));
        stmt.bindString (8, row.getString ("value"));
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Only a project-scoped variant exists for notifications. ACTION is stored as whatever text
   * getString returns for the action key. getChangedEntites later parses this column with new
   * JSONObject, so the stored text has to be a JSON object for that later read to succeed.
   */
  public void insertJSONNotifications (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_NOTIFICATION (ID, USER, PACKAGE, PROJECT, TITLE, TEXT, READ, ACTION, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("title"));
        stmt.bindString (6, row.getString ("text"));
        // read is bound as text, so a JSON boolean true is stored as the string 'true' and sent
        // back as that string.
        stmt.bindString (7, row.getString ("read"));
        stmt.bindString (8, row.getString ("action"));
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Notes point to their file through ENTITY, filled from the payload's file key. Both note
   * overloads call getString on structure_id without first checking for it, so a note row without
   * that key is skipped.
   */
  public void insertJSONNotes (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_NOTE (ID, USER, PACKAGE, ENTITY, NAME, DESCRIPTION, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("description"));
        stmt.bindLong (7, row.getLong ("created_at"));
        stmt.bindLong (8, row.getLong ("changed_at"));
        stmt.bindString (9, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped note insert. It is identical to the package-wide one except that PROJECT is
   * set, which makes the note visible to the project's added and changed queries.
   */
  public void insertJSONNotes (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_NOTE (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, DESCRIPTION, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("description"));
        stmt.bindLong (8, row.getLong ("created_at"));
        stmt.bindLong (9, row.getLong ("changed_at"));
        stmt.bindString (10, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Writes picture metadata rows to TTM_PICTURE. The payload's filetype goes to TYPE, and STATUS
   * is always ASSET_DOWN, whatever the payload says. In this package-wide variant structure_id is
   * required. A failing row prints its stack trace and is skipped, and the remaining rows commit.
   */
  public void insertJSONPictures (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_PICTURE (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("filetype"));
        stmt.bindString (7, row.getString ("description"));
        // Every inserted picture starts as ASSET_DOWN, the status value getTransferAssets can be
        // asked to filter on.
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Unlike the package-wide overload, a missing structure_id is accepted and stored as an empty
   * string, so rows without a structure still insert. PROJECT is stamped from the project
   * argument.
   */
  public void insertJSONPictures (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_PICTURE (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("description"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        // Checked first because getString would throw for an absent key and skip the whole row.
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Document counterpart of insertJSONPictures writing to TTM_DOCUMENT. It has the same column
   * mapping and the forced ASSET_DOWN status, and in this overload structure_id is required.
   */
  public void insertJSONDocuments (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_DOCUMENT (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("filetype"));
        stmt.bindString (7, row.getString ("description"));
        // Any status sent by the server is ignored, and each new document starts as ASSET_DOWN.
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped document insert. An absent structure_id becomes an empty STRUCTURE value
   * instead of a skipped row.
   */
  public void insertJSONDocuments (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_DOCUMENT (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("description"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Unlike the other inserts, this one uses INSERT OR REPLACE. A row that collides with an
   * existing unique key replaces the stored row instead of being skipped. Re-sending a report
   * therefore overwrites its metadata and resets STATUS to ASSET_DOWN.
   */
  public void insertJSONReports (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    // The REPLACE clause lets this batch run again over reports already stored without the per-row
    // failures that plain INSERT would hit on repeated keys.
    String query = "INSERT OR REPLACE INTO TTM_REPORT (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("filetype"));
        stmt.bindString (7, row.getString ("description"));
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped report insert. It keeps the replace-on-conflict behavior and stores an empty
   * STRUCTURE when the payload has no structure_id.
   */
  public void insertJSONReports (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT OR REPLACE INTO TTM_REPORT (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("description"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Audio counterpart of the picture insert for TTM_AUDIO. filetype maps to TYPE, STATUS starts at
   * ASSET_DOWN, and structure_id must be present.
   */
  public void insertJSONAudios (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_AUDIO (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("filetype"));
        stmt.bindString (7, row.getString ("description"));
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped audio insert. Rows without structure_id are stored with an empty STRUCTURE.
   */
  public void insertJSONAudios (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_AUDIO (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("description"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Video counterpart for TTM_VIDEO, with the same mapping and ASSET_DOWN start status.
   * structure_id must be present in this overload.
   */
  public void insertJSONVideos (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_VIDEO (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("filetype"));
        stmt.bindString (7, row.getString ("description"));
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped video insert. A missing structure_id falls back to an empty string.
   */
  public void insertJSONVideos (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_VIDEO (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("description"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Signatures reuse the generic asset columns: signee is stored in NAME and svg_path in
   * DESCRIPTION. updateJSONSignature and both entity readers use the same mapping in reverse, so
   * the three places must change together.
   */
  public void insertJSONSignatures (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_SIGNATURE (ID, USER, PACKAGE, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        // NAME holds the signee, not a file name.
        stmt.bindString (5, row.getString ("signee"));
        stmt.bindString (6, row.getString ("filetype"));
        // DESCRIPTION holds the svg_path text.
        stmt.bindString (7, row.getString ("svg_path"));
        stmt.bindLong (8, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (9, row.getLong ("created_at"));
        stmt.bindLong (10, row.getLong ("changed_at"));
        stmt.bindString (11, row.getString ("structure_id"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped signature insert. It uses the same signee and svg_path column mapping, and an
   * absent structure_id becomes an empty string.
   */
  public void insertJSONSignatures (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_SIGNATURE (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, TYPE, DESCRIPTION, STATUS, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("signee"));
        stmt.bindString (7, row.getString ("filetype"));
        stmt.bindString (8, row.getString ("svg_path"));
        stmt.bindLong (9, TTMFileAsset.ASSET_DOWN);
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (12, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (12, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }
      catch (Exception e)
      {

        e.printStackTrace ();

      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Package-wide marker insert into TTM_MARKER. This overload writes no STRUCTURE column, while
   * the project overload does. The payload's asset_id goes to TEMPLATE, and the x_position and
   * y_position values are read with getString and bound as text.
   */
  public void insertJSONMarkers (TTMUser user, TTMPackage ttPackage, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_MARKER (ID, USER, PACKAGE, ENTITY, NAME, DESCRIPTION, TEMPLATE, POSITION_X, POSITION_Y, CREATED_AT, CHANGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, row.getString ("file"));
        stmt.bindString (5, row.getString ("name"));
        stmt.bindString (6, row.getString ("description"));
        // TEMPLATE is emitted back under the asset_id key by getChangedEntites and
        // getAddedEntites.
        stmt.bindString (7, row.getString ("asset_id"));
        stmt.bindString (8, row.getString ("x_position"));
        stmt.bindString (9, row.getString ("y_position"));
        stmt.bindLong (10, row.getLong ("created_at"));
        stmt.bindLong (11, row.getLong ("changed_at"));

        stmt.executeInsert ();
        stmt.clearBindings ();

      }

      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Project-scoped marker insert. It adds PROJECT and a STRUCTURE column, which is filled with an
   * empty string when structure_id is absent. It has thirteen positions, so the indices run one
   * higher than in the package-wide overload from PROJECT on.
   */
  public void insertJSONMarkers (TTMUser user, TTMPackage ttPackage, TTMProject project, List<JSONObject> rows)
  {

    String query = "INSERT INTO TTM_MARKER (ID, USER, PACKAGE, PROJECT, ENTITY, NAME, DESCRIPTION, TEMPLATE, POSITION_X, POSITION_Y, CREATED_AT, CHANGED_AT, STRUCTURE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    SQLiteStatement stmt = mDatabase.compileStatement (query);

    mDatabase.beginTransactionNonExclusive ();

    for (int x = 0; x < rows.size (); x ++)
    {

      try
      {

        JSONObject row = rows.get (x);

        stmt.bindString (1, row.getString ("id"));
        stmt.bindString (2, user.getId ());
        stmt.bindString (3, ttPackage.getId ());
        stmt.bindString (4, project.getId ());
        stmt.bindString (5, row.getString ("file"));
        stmt.bindString (6, row.getString ("name"));
        stmt.bindString (7, row.getString ("description"));
        stmt.bindString (8, row.getString ("asset_id"));
        stmt.bindString (9, row.getString ("x_position"));
        stmt.bindString (10, row.getString ("y_position"));
        stmt.bindLong (11, row.getLong ("created_at"));
        stmt.bindLong (12, row.getLong ("changed_at"));
        // Without this check a marker lacking structure_id would throw at getString and be
        // dropped.
        if (row.has ("structure_id") == true)
        {

          stmt.bindString (13, row.getString ("structure_id"));

        }
        else
        {

          stmt.bindString (13, "");

        }

        stmt.executeInsert ();
        stmt.clearBindings ();

      }

      catch (Exception e)
      {
      }

    }

    mDatabase.setTransactionSuccessful ();
    mDatabase.endTransaction ();
    stmt.close ();

  }


  /**
   * Sets ID, USER and PACKAGE to the same values the WHERE clause matches on, so in effect only
   * the two timestamps change. A project not stored locally matches no row, and the call does
   * nothing. A missing key throws JSONException to the caller before any write.
   */
  public void updateJSONProject (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("ID", change.getString ("id"));
    values.put ("USER", user);
    values.put ("PACKAGE", packag);
    // getInt also parses numeric strings. Non-numeric text throws JSONException, so nothing is
    // updated.
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_PROJECT", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Updates a file's NAME from identifier, its TYPE and its timestamps. PROJECT and FOLDER are
   * left as they are.
   */
  public void updateJSONFile (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("identifier"));
    values.put ("TYPE", change.getString ("type"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_FILE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Unlike updateJSONFile, this also rewrites PROJECT and PARENT, so a folder change can move the
   * folder under another parent or project.
   */
  public void updateJSONFolder (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("PROJECT", change.getString ("project"));
    values.put ("PARENT", change.getString ("parent"));
    values.put ("NAME", change.getString ("identifier"));
    values.put ("TYPE", change.getString ("type"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_FOLDER", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Rewrites the relation's endpoints (uuid and uuid_super stored in SUPER), its kind and its
   * timestamps for the row with the change's id.
   */
  public void updateJSONRelation (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("RELATION", change.getString ("relation"));
    values.put ("UUID", change.getString ("uuid"));
    values.put ("SUPER", change.getString ("uuid_super"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_RELATION", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Value-only atom update with no side effects. The TTMProject overload also refreshes status and
   * names derived from the value.
   */
  public void updateJSONAtom (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("VALUE", change.getString ("value"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_ATOM", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Writes the new value, then propagates it. The method looks up the atom's file and the
   * attribute's configuration through the global database. A status-type attribute sets the file's
   * numeric status. An attribute used in the file's name pattern re-evaluates the file's name.
   * When the atom's file key is the project's own id, an attribute used in the project's pattern
   * renames the project. If the attribute lookup returns null, only the row update happens.
   */
  public void updateJSONAtom (TTMProject ttProject, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("VALUE", change.getString ("value"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    // User and package come from the project's own package chain, so callers pass only the project
    // and the change.
    mDatabase.update ("TTM_ATOM", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { ttProject.getPackage ().getUser ().getId (), ttProject.getPackage ().getId (), change.getString ("id") });

    // This lookup can return null, which is why the file branches below test ttFile. The project
    // branch does not use it.
    TTMFile ttFile = TTGlobals.sTabtoolDB.getFile (ttProject, change.getString ("file"));
    TTCAttribute ttAttribute = TTGlobals.sTabtoolDB.mDBConfig.getAttribute (ttProject.getPackage ().getUser (), ttProject.getPackage (), change.getString ("attribute"));

    if (ttAttribute != null)
    {

      // The status value arrives as text. parseInt turns '3' into status 3, but non-numeric text
      // throws NumberFormatException. That exception is unchecked and is not caught here, so it
      // leaves the method after the row update has already been made.
      if (ttAttribute.getType ().equals ("status") == true && ttFile != null)
      {

        ttFile.setSelectable (true);
        int status = Integer.parseInt (change.getString ("value"));
        ttFile.setStatus (status);
        ttFile.update ();
        ttFile.updateStatusValue ();

      }

      // Independent of the status branch: an attribute that is both a status and part of the name
      // pattern triggers both branches, and update is called twice.
      if (ttFile != null && ttFile.getConfig ().getPattern ().contains (ttAttribute.getId ()) == true)
      {

        ttFile.setName (ttFile.evalPattern ());
        ttFile.update ();

      }

      // Applies when the atom's file key equals the project's id. The project is then renamed from
      // its pattern and saved with save instead of update.
      if (ttProject.getId ().equals (change.getString ("file")) == true)
      {

        if (ttProject.getConfig ().getPattern ().contains (ttAttribute.getId ()) == true)
        {

          ttProject.setName (ttProject.evalPattern ());
          ttProject.save ();

        }
      }

    }

  }


  /**
   * Updates the title, text, read flag and action text of one notification. As with the insert,
   * ACTION must hold text that getChangedEntites can later parse as a JSON object.
   */
  public void updateJSONNotification (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("TITLE", change.getString ("title"));
    values.put ("TEXT", change.getString ("text"));
    values.put ("READ", change.getString ("read"));
    values.put ("ACTION", change.getString ("action"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    mDatabase.update ("TTM_NOTIFICATION", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Rewrites a note's name, description and timestamps. A missing structure_id clears STRUCTURE to
   * an empty string rather than keeping the old value.
   */
  public void updateJSONNote (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }

    mDatabase.update ("TTM_NOTE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Updates picture metadata and resets STATUS to ASSET_DOWN on every change, the same state a
   * fresh insert gets. A change without structure_id blanks STRUCTURE.
   */
  public void updateJSONPicture (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_PICTURE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Document version of the metadata update. It also resets STATUS to ASSET_DOWN and blanks
   * STRUCTURE when structure_id is absent.
   */
  public void updateJSONDocument (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_DOCUMENT", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Report metadata update. Unlike insertJSONReports it never creates a row, so a report missing
   * locally stays missing.
   */
  public void updateJSONReport (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_REPORT", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Audio metadata update with the same ASSET_DOWN reset and STRUCTURE fallback as the other asset
   * updates.
   */
  public void updateJSONAudio (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }

    mDatabase.update ("TTM_AUDIO", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Video metadata update. filetype maps to TYPE, and STATUS goes back to ASSET_DOWN.
   */
  public void updateJSONVideo (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_VIDEO", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Uses the signature column mapping: signee goes to NAME and svg_path to DESCRIPTION, as in
   * insertJSONSignatures, and STATUS is reset to ASSET_DOWN.
   */
  public void updateJSONSignature (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("signee"));
    values.put ("TYPE", change.getString ("filetype"));
    values.put ("DESCRIPTION", change.getString ("svg_path"));
    values.put ("STATUS", TTMFileAsset.ASSET_DOWN);
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_SIGNATURE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Marker positions are read with getInt here, so numeric strings are accepted and non-numeric
   * ones throw. STRUCTURE becomes an empty string when structure_id is absent.
   */
  public void updateJSONMarker (String user, String packag, JSONObject change) throws JSONException
  {

    ContentValues values = new ContentValues ();
    values.put ("NAME", change.getString ("name"));
    values.put ("DESCRIPTION", change.getString ("description"));
    values.put ("TEMPLATE", change.getString ("asset_id"));
    values.put ("POSITION_X", change.getInt ("x_position"));
    values.put ("POSITION_Y", change.getInt ("y_position"));
    values.put ("CREATED_AT", change.getInt ("created_at"));
    values.put ("CHANGED_AT", change.getInt ("changed_at"));
    if (change.has ("structure_id") == true)
    {

      values.put ("STRUCTURE", change.getString ("structure_id"));

    }
    else
    {

      values.put ("STRUCTURE", "");

    }
    mDatabase.update ("TTM_MARKER", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes only the TTM_PROJECT row with the change's id. This method removes no rows from other
   * tables. A missing id throws JSONException before the delete, and an unknown id deletes
   * nothing.
   */
  public void deleteProject (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_PROJECT", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Removes only the TTM_FILE row. The directory insertJSONFiles created for it is not touched
   * here.
   */
  public void deleteFile (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_FILE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes a single folder row. Nothing here touches files or subfolders that name it as parent.
   */
  public void deleteFolder (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_FOLDER", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one relation by user, package and id.
   */
  public void deleteRelation (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_RELATION", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes the atom row with the change's id from TTM_ATOM. The TTM_INSTANCE row written
   * alongside it by insertJSONAtoms is left in place.
   */
  public void deleteAttribute (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_ATOM", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one notification. An id that matches no row makes this a no-op.
   */
  public void deleteNotification (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_NOTIFICATION", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one note row. Only the id key of the change is read.
   */
  public void deleteJSONNote (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_NOTE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes the picture row. Its transfer status goes with it, so the picture no longer appears in
   * the asset queries.
   */
  public void deleteJSONPicture (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_PICTURE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one document row by user, package and id.
   */
  public void deleteJSONDocument (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_DOCUMENT", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one report row by user, package and id.
   */
  public void deleteJSONReport (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_REPORT", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one audio row by user, package and id.
   */
  public void deleteJSONAudio (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_AUDIO", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one video row by user, package and id.
   */
  public void deleteJSONVideo (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_VIDEO", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one signature row by user, package and id.
   */
  public void deleteJSONSignature (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_SIGNATURE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Deletes one marker row by user, package and id.
   */
  public void deleteJSONMarker (String user, String packag, JSONObject change) throws JSONException
  {

    mDatabase.delete ("TTM_MARKER", "USER = ? AND PACKAGE = ? AND ID = ?", new String[] { user, packag, change.getString ("id") });

  }


  /**
   * Reads TTV_FILE_ASSET rows for one user and package whose STATUS equals the given value, for
   * example ASSET_DOWN to collect what the insert and update methods marked. Each row becomes a
   * TTMFileAsset: ENTITY is set as the parent and ASSET as the identifier. An empty list means
   * nothing matched.
   */
  public List<TTMFileAsset> getTransferAssets (TTMUser ttUser, TTMPackage ttPackage, int status)
  {

    List<TTMFileAsset> assets = new ArrayList<TTMFileAsset> ();

    // status is an int appended to the SQL as a literal. Example: status 2 gives USER = ? AND
    // PACKAGE = ? AND STATUS = 2. Only user and package are bound as arguments.
    Cursor cursor = mDatabase.query (true, "TTV_FILE_ASSET", new String[] { "ID", "ENTITY", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "ASSET" }, "USER = ? AND PACKAGE = ? AND STATUS = " + status, new String[] { String.valueOf (ttUser.getId ()), String.valueOf (ttPackage.getId ()) }, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      // Passes null for the project. The four-argument getTransferAssets passes its project
      // instead.
      TTMFileAsset asset = new TTMFileAsset (ttUser, ttPackage, null);
      asset.setId (cursor.getString (0));
      asset.setParent (cursor.getString (1));
      asset.setName (cursor.getString (2));
      asset.setType (cursor.getString (3));
      asset.setDescription (cursor.getString (4));
      asset.setStatus (cursor.getInt (5));
      asset.setCreatedAt (cursor.getLong (6));
      asset.setChangedAt (cursor.getLong (7));
      asset.setIdentifier (cursor.getString (8));

      assets.add (asset);

    }

    cursor.close ();

    return assets;

  }


  /**
   * Filters like the four-argument getTransferAssets, including PROJECT = ?, but builds each asset
   * with a null project like the package-wide query. The constructor argument is the only
   * difference between the two project-filtered methods.
   */
  public List<TTMFileAsset> getTransferProjectAssets (TTMUser ttUser, TTMPackage ttPackage, TTMProject ttProject, int status)
  {

    List<TTMFileAsset> assets = new ArrayList<TTMFileAsset> ();

    Cursor cursor = mDatabase.query (true, "TTV_FILE_ASSET", new String[] { "ID", "ENTITY", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "ASSET" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND STATUS = " + status, new String[] { String.valueOf (ttUser.getId ()), String.valueOf (ttPackage.getId ()), String.valueOf (ttProject.getId ()) }, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      TTMFileAsset asset = new TTMFileAsset (ttUser, ttPackage, null);
      asset.setId (cursor.getString (0));
      asset.setParent (cursor.getString (1));
      asset.setName (cursor.getString (2));
      asset.setType (cursor.getString (3));
      asset.setDescription (cursor.getString (4));
      asset.setStatus (cursor.getInt (5));
      asset.setCreatedAt (cursor.getLong (6));
      asset.setChangedAt (cursor.getLong (7));
      asset.setIdentifier (cursor.getString (8));

      assets.add (asset);

    }

    cursor.close ();

    return assets;

  }


  /**
   * Project-filtered asset query that also hands the project to each TTMFileAsset it builds.
   */
  public List<TTMFileAsset> getTransferAssets (TTMUser ttUser, TTMPackage ttPackage, TTMProject ttProject, int status)
  {

    List<TTMFileAsset> assets = new ArrayList<TTMFileAsset> ();

    Cursor cursor = mDatabase.query (true, "TTV_FILE_ASSET", new String[] { "ID", "ENTITY", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "ASSET" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND STATUS = " + status, new String[] { String.valueOf (ttUser.getId ()), String.valueOf (ttPackage.getId ()), String.valueOf (ttProject.getId ()) }, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      TTMFileAsset asset = new TTMFileAsset (ttUser, ttPackage, ttProject);
      asset.setId (cursor.getString (0));
      asset.setParent (cursor.getString (1));
      asset.setName (cursor.getString (2));
      asset.setType (cursor.getString (3));
      asset.setDescription (cursor.getString (4));
      asset.setStatus (cursor.getInt (5));
      asset.setCreatedAt (cursor.getLong (6));
      asset.setChangedAt (cursor.getLong (7));
      asset.setIdentifier (cursor.getString (8));

      assets.add (asset);

    }

    cursor.close ();

    return assets;

  }


  /**
   * Marks one asset ASSET_OK in TTV_FILE_ASSET, matching by id alone, whatever the user or
   * package. Any exception is printed and not rethrown, so the caller cannot tell whether the
   * write happened.
   */
  public void updateTransferAsset (TTMFileAsset asset)
  {

    try
    {

      ContentValues values = new ContentValues ();
      values.put ("STATUS", TTMFileAsset.ASSET_OK);
      mDatabase.update ("TTV_FILE_ASSET", values, "ID = ?", new String[] { asset.getId () });

    }
    catch (Exception e)
    {

      e.printStackTrace ();

    }

  }


  /**
   * Sets ASSET_UP on the asset table chosen by the type tag, matching by id alone. The tags are
   * the ones getChangedEntites and getAddedEntites emit. The strings differ, so at most one branch
   * matches. An unknown tag updates nothing, and a null type throws NullPointerException, which is
   * caught and printed.
   */
  public void updateMissingTransferAsset (String id, String type)
  {

    try
    {

      ContentValues values = new ContentValues ();
      values.put ("STATUS", TTMFileAsset.ASSET_UP);

      if (type.equals ("asset.picture") == true)
      {

        mDatabase.update ("TTM_PICTURE", values, "ID = ?", new String[] { id });

      }

      if (type.equals ("asset.document") == true)
      {

        mDatabase.update ("TTM_DOCUMENT", values, "ID = ?", new String[] { id });

      }

      if (type.equals ("asset.audio") == true)
      {

        mDatabase.update ("TTM_AUDIO", values, "ID = ?", new String[] { id });

      }

      if (type.equals ("asset.video") == true)
      {

        mDatabase.update ("TTM_VIDEO", values, "ID = ?", new String[] { id });

      }

      if (type.equals ("asset.report") == true)
      {

        mDatabase.update ("TTM_REPORT", values, "ID = ?", new String[] { id });

      }

      if (type.equals ("asset.signature") == true)
      {

        mDatabase.update ("TTM_SIGNATURE", values, "ID = ?", new String[] { id });

      }

    }
    catch (Exception e)
    {

      e.printStackTrace ();

    }

  }


  /**
   * Collects rows that already existed at the project's last tablet sync and changed after it:
   * CHANGED_AT > mark and CREATED_AT <= mark. Example with mark 1000: a row created at 900 and
   * changed at 1200 is reported, a row created at 1100 is left to getAddedEntites, and one created
   * at 900 and changed at 1000 is not reported. Each row becomes {type, entity} with the keys the
   * insert methods read. Folders and relations are not queried here.
   */
  public JSONArray getChangedEntites (TTMProject ttProject) throws JSONException
  {

    String user = ttProject.getPackage ().getUser ().getId ();
    String packag = ttProject.getPackage ().getId ();

    // user, package and project id for every query below
    String[] args = new String[] { String.valueOf (user), String.valueOf (packag), String.valueOf (ttProject.getId ()) };

    JSONArray array = new JSONArray ();

    // The project row is matched on its own ID rather than PROJECT, using the same three
    // arguments. The sync mark is appended to the SQL as text.
    Cursor cursor = mDatabase.query (true, "TTM_PROJECT", new String[] { "ID", "TYPE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND ID = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject project = new JSONObject ();
      project.put ("id", cursor.getString (0));
      project.put ("type", cursor.getString (1));
      project.put ("created_at", cursor.getInt (2));
      project.put ("changed_at", cursor.getInt (3));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "project");
      entity.put ("entity", project);

      array.put (entity);

    }

    cursor.close ();

    // Files changed since the sync, reported with their project and type but without folder or
    // name.
    cursor = mDatabase.query (true, "TTM_File", new String[] { "ID", "PROJECT", "TYPE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject file = new JSONObject ();
      file.put ("id", cursor.getString (0));
      file.put ("type", cursor.getString (2));
      file.put ("project", cursor.getString (1));
      file.put ("created_at", cursor.getInt (3));
      file.put ("changed_at", cursor.getInt (4));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "file");
      entity.put ("entity", file);

      array.put (entity);

    }

    cursor.close ();

    // Atoms go out under the type tag attribute. INSTANCE is emitted as attribute_instance so the
    // receiving side can rebuild the instance link.
    cursor = mDatabase.query (true, "TTM_ATOM", new String[] { "ID", "ATTRIBUTE", "INSTANCE", "ENTITY", "VALUE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject atom = new JSONObject ();
      atom.put ("id", cursor.getString (0));
      atom.put ("attribute", cursor.getString (1));
      atom.put ("attribute_instance", cursor.getString (2));
      atom.put ("file", cursor.getString (3));
      atom.put ("value", cursor.getString (4));
      atom.put ("created_at", cursor.getInt (5));
      atom.put ("changed_at", cursor.getInt (6));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "attribute");
      entity.put ("entity", atom);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_NOTIFICATION", new String[] { "ID", "PROJECT", "TITLE", "TEXT", "READ", "ACTION", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      // ACTION is parsed back into an object. Text that is not a JSON object throws JSONException
      // out of the method, and everything collected so far is lost to the caller.
      JSONObject action = new JSONObject (cursor.getString (5));

      JSONObject notification = new JSONObject ();
      notification.put ("id", cursor.getString (0));
      notification.put ("project", cursor.getString (1));
      notification.put ("title", cursor.getString (2));
      notification.put ("text", cursor.getString (3));
      notification.put ("read", cursor.getString (4));
      notification.put ("action", action);
      notification.put ("created_at", cursor.getInt (6));
      notification.put ("changed_at", cursor.getInt (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "notification");
      entity.put ("entity", notification);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_NOTE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject note = new JSONObject ();
      note.put ("id", cursor.getString (0));
      note.put ("file", cursor.getString (1));
      note.put ("name", cursor.getString (2));
      note.put ("description", cursor.getString (3));
      note.put ("created_at", cursor.getInt (4));
      note.put ("changed_at", cursor.getInt (5));
      note.put ("structure_id", cursor.getString (6));

      JSONObject entity = new JSONObject ();
      // Asset entities are tagged asset.<kind>. The same tags drive updateMissingTransferAsset.
      entity.put ("type", "asset.note");
      entity.put ("entity", note);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_PICTURE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject picture = new JSONObject ();
      picture.put ("id", cursor.getString (0));
      picture.put ("file", cursor.getString (1));
      picture.put ("name", cursor.getString (2));
      picture.put ("description", cursor.getString (3));
      picture.put ("filetype", cursor.getString (4));
      picture.put ("created_at", cursor.getInt (5));
      picture.put ("changed_at", cursor.getInt (6));
      // structure_id echoes STRUCTURE, which can be the empty string the project-scoped inserts
      // store when the payload had none.
      picture.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.picture");
      entity.put ("entity", picture);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_DOCUMENT", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject document = new JSONObject ();
      document.put ("id", cursor.getString (0));
      document.put ("file", cursor.getString (1));
      document.put ("name", cursor.getString (2));
      document.put ("description", cursor.getString (3));
      document.put ("filetype", cursor.getString (4));
      document.put ("created_at", cursor.getInt (5));
      document.put ("changed_at", cursor.getInt (6));
      document.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.document");
      entity.put ("entity", document);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_REPORT", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject report = new JSONObject ();
      report.put ("id", cursor.getString (0));
      report.put ("file", cursor.getString (1));
      report.put ("name", cursor.getString (2));
      report.put ("description", cursor.getString (3));
      report.put ("filetype", cursor.getString (4));
      report.put ("created_at", cursor.getInt (5));
      report.put ("changed_at", cursor.getInt (6));
      report.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.report");
      entity.put ("entity", report);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_AUDIO", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject audio = new JSONObject ();
      audio.put ("id", cursor.getString (0));
      audio.put ("file", cursor.getString (1));
      audio.put ("name", cursor.getString (2));
      audio.put ("description", cursor.getString (3));
      audio.put ("filetype", cursor.getString (4));
      audio.put ("created_at", cursor.getInt (5));
      audio.put ("changed_at", cursor.getInt (6));
      audio.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.audio");
      entity.put ("entity", audio);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_VIDEO", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject video = new JSONObject ();
      video.put ("id", cursor.getString (0));
      video.put ("file", cursor.getString (1));
      video.put ("name", cursor.getString (2));
      video.put ("description", cursor.getString (3));
      video.put ("filetype", cursor.getString (4));
      video.put ("created_at", cursor.getInt (5));
      video.put ("changed_at", cursor.getInt (6));
      video.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.video");
      entity.put ("entity", video);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_SIGNATURE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject signature = new JSONObject ();
      signature.put ("id", cursor.getString (0));
      signature.put ("file", cursor.getString (1));
      // Reverses the signature mapping: NAME goes out as signee and DESCRIPTION as svg_path.
      signature.put ("signee", cursor.getString (2));
      signature.put ("svg_path", cursor.getString (3));
      signature.put ("filetype", cursor.getString (4));
      signature.put ("created_at", cursor.getInt (5));
      signature.put ("changed_at", cursor.getInt (6));
      signature.put ("structure_id", cursor.getString (7));

      JSONObject entity = new JSONObject ();
      entity.put ("type", "asset.signature");
      entity.put ("entity", signature);

      array.put (entity);

    }

    cursor.close ();

    cursor = mDatabase.query (true, "TTM_MARKER", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TEMPLATE", "POSITION_X", "POSITION_Y", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CHANGED_AT > " + ttProject.getSyncTablet () + " AND CREATED_AT <= " + ttProject.getSyncTablet (), args, null, null, null, null);
    while (cursor.moveToNext () == true)
    {

      JSONObject marker = new JSONObject ();
      marker.put ("id", cursor.getString (0));
      marker.put ("file", cursor.getString (1));
      marker.put ("name", cursor.getString (2));
      marker.put ("description", cursor.getString (3));
      marker.put ("asset_id", cursor.getString (4));
      // Positions leave as ints, whatever text the marker insert stored, through the cursor's
      // integer conversion.
      marker.put ("x_position", cursor.getInt (5));
      marker.put ("y_position", cursor.getInt (6));
      marker.put ("created_at", cursor.getInt (7));
      marker.put ("changed_at", cursor.getInt (8));
      marker.put ("structure_id", cursor.getString (9));

      JSONObject entity = new JSONObject ();
      // Markers are tagged asset.pin, not asset.marker.
      entity.put ("type", "asset.pin");
      entity.put ("entity", marker);

      array.put (entity);

    }

    cursor.close ();

    return array;

  }


  /**
   * Collects rows created after the sync mark (CREATED_AT > mark). Inside one transaction it also
   * sets STATUS to ASSET_UP on every picture, document, audio, video and signature it reports. On
   * a JSONException the catch lets the finally end the transaction without the success mark, which
   * rolls those status changes back, and the array gathered so far is still returned. Compared
   * with getChangedEntites it adds folders and relations but leaves out notifications and reports.
   */
  public JSONArray getAddedEntites (TTMProject ttProject) throws JSONException
  {

    String user = ttProject.getPackage ().getUser ().getId ();
    String packag = ttProject.getPackage ().getId ();

    // user, package and project id for every query below
    String[] args = new String[] { String.valueOf (user), String.valueOf (packag), String.valueOf (ttProject.getId ()) };

    JSONArray array = new JSONArray ();

    // Opened so the status updates below commit together, and only once every query and JSON step
    // has succeeded.
    mDatabase.beginTransactionNonExclusive ();

    try
    {

      // The project row itself counts as added when it was created after the mark, which is how a
      // new project is reported.
      Cursor cursor = mDatabase.query (true, "TTM_PROJECT", new String[] { "ID", "TYPE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND ID = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject project = new JSONObject ();
        project.put ("id", cursor.getString (0));
        project.put ("type", cursor.getString (1));
        project.put ("created_at", cursor.getInt (2));
        project.put ("changed_at", cursor.getInt (3));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "project");
        entity.put ("entity", project);

        array.put (entity);

      }

      cursor.close ();

      // New files also carry their folder, which the changed-entity query leaves out.
      cursor = mDatabase.query (true, "TTM_FILE", new String[] { "ID", "PROJECT", "FOLDER", "TYPE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject file = new JSONObject ();
        file.put ("id", cursor.getString (0));
        file.put ("type", cursor.getString (3));
        file.put ("project", cursor.getString (1));
        file.put ("folder", cursor.getString (2));
        file.put ("created_at", cursor.getInt (4));
        file.put ("changed_at", cursor.getInt (5));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "file");
        entity.put ("entity", file);

        array.put (entity);

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_FOLDER", new String[] { "ID", "PROJECT", "TYPE", "NAME", "PARENT", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject folder = new JSONObject ();
        folder.put ("id", cursor.getString (0));
        folder.put ("parent", cursor.getString (4));
        folder.put ("type", cursor.getString (2));
        folder.put ("project", cursor.getString (1));
        folder.put ("created_at", cursor.getInt (5));
        folder.put ("changed_at", cursor.getInt (6));
        // The folder's NAME goes out as identifier, the key insertJSONFolders reads.
        folder.put ("identifier", cursor.getString (3));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "folder");
        entity.put ("entity", folder);

        array.put (entity);

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_ATOM", new String[] { "ID", "ATTRIBUTE", "INSTANCE", "ENTITY", "VALUE", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject atom = new JSONObject ();
        atom.put ("id", cursor.getString (0));
        atom.put ("attribute", cursor.getString (1));
        atom.put ("attribute_instance", cursor.getString (2));
        atom.put ("file", cursor.getString (3));
        atom.put ("value", cursor.getString (4));
        atom.put ("created_at", cursor.getInt (5));
        atom.put ("changed_at", cursor.getInt (6));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "attribute");
        entity.put ("entity", atom);

        array.put (entity);

      }

      cursor.close ();

      // Only relations whose PROJECT equals this project's id are returned, such as those written
      // by the project-scoped insertJSONRelations.
      cursor = mDatabase.query (true, "TTM_RELATION", new String[] { "ID", "RELATION", "UUID", "SUPER", "CREATED_AT", "CHANGED_AT" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject relation = new JSONObject ();
        relation.put ("id", cursor.getString (0));
        relation.put ("relation", cursor.getString (1));
        relation.put ("uuid", cursor.getString (2));
        relation.put ("uuid_super", cursor.getString (3));
        relation.put ("created_at", cursor.getInt (4));
        relation.put ("changed_at", cursor.getInt (5));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "relation");
        entity.put ("entity", relation);

        array.put (entity);

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_NOTE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject note = new JSONObject ();
        note.put ("id", cursor.getString (0));
        note.put ("file", cursor.getString (1));
        note.put ("name", cursor.getString (2));
        note.put ("description", cursor.getString (3));
        note.put ("created_at", cursor.getInt (4));
        note.put ("changed_at", cursor.getInt (5));
        note.put ("structure_id", cursor.getString (6));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.note");
        entity.put ("entity", note);

        array.put (entity);

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_PICTURE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject picture = new JSONObject ();
        picture.put ("id", cursor.getString (0));
        picture.put ("file", cursor.getString (1));
        picture.put ("name", cursor.getString (2));
        picture.put ("description", cursor.getString (3));
        picture.put ("filetype", cursor.getString (4));
        picture.put ("created_at", cursor.getInt (5));
        picture.put ("changed_at", cursor.getInt (6));
        picture.put ("structure_id", cursor.getString (7));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.picture");
        entity.put ("entity", picture);

        array.put (entity);

        ContentValues values = new ContentValues ();
        values.put ("STATUS", TTMFileAsset.ASSET_UP);
        // Marks the reported picture ASSET_UP, matching by id alone. The change takes effect only
        // when the surrounding transaction commits.
        mDatabase.update ("TTM_PICTURE", values, "ID = ?", new String[] { cursor.getString (0) });

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_DOCUMENT", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject document = new JSONObject ();
        document.put ("id", cursor.getString (0));
        document.put ("file", cursor.getString (1));
        document.put ("name", cursor.getString (2));
        document.put ("description", cursor.getString (3));
        document.put ("filetype", cursor.getString (4));
        document.put ("created_at", cursor.getInt (5));
        document.put ("changed_at", cursor.getInt (6));
        document.put ("structure_id", cursor.getString (7));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.document");
        entity.put ("entity", document);

        array.put (entity);

        ContentValues values = new ContentValues ();
        values.put ("STATUS", TTMFileAsset.ASSET_UP);
        // Same ASSET_UP marking for each reported document.
        mDatabase.update ("TTM_DOCUMENT", values, "ID = ?", new String[] { cursor.getString (0) });

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_AUDIO", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject audio = new JSONObject ();
        audio.put ("id", cursor.getString (0));
        audio.put ("file", cursor.getString (1));
        audio.put ("name", cursor.getString (2));
        audio.put ("description", cursor.getString (3));
        audio.put ("filetype", cursor.getString (4));
        audio.put ("created_at", cursor.getInt (5));
        audio.put ("changed_at", cursor.getInt (6));
        audio.put ("structure_id", cursor.getString (7));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.audio");
        entity.put ("entity", audio);

        array.put (entity);

        ContentValues values = new ContentValues ();
        values.put ("STATUS", TTMFileAsset.ASSET_UP);
        // Same ASSET_UP marking for each reported audio row.
        mDatabase.update ("TTM_AUDIO", values, "ID = ?", new String[] { cursor.getString (0) });

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_VIDEO", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject video = new JSONObject ();
        video.put ("id", cursor.getString (0));
        video.put ("file", cursor.getString (1));
        video.put ("name", cursor.getString (2));
        video.put ("description", cursor.getString (3));
        video.put ("filetype", cursor.getString (4));
        video.put ("created_at", cursor.getInt (5));
        video.put ("changed_at", cursor.getInt (6));
        video.put ("structure_id", cursor.getString (7));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.video");
        entity.put ("entity", video);

        array.put (entity);

        ContentValues values = new ContentValues ();
        values.put ("STATUS", TTMFileAsset.ASSET_UP);
        // Same ASSET_UP marking for each reported video row.
        mDatabase.update ("TTM_VIDEO", values, "ID = ?", new String[] { cursor.getString (0) });

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_SIGNATURE", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TYPE", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject signature = new JSONObject ();
        signature.put ("id", cursor.getString (0));
        signature.put ("file", cursor.getString (1));
        signature.put ("signee", cursor.getString (2));
        signature.put ("svg_path", cursor.getString (3));
        signature.put ("filetype", cursor.getString (4));
        signature.put ("created_at", cursor.getInt (5));
        signature.put ("changed_at", cursor.getInt (6));
        signature.put ("structure_id", cursor.getString (7));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.signature");
        entity.put ("entity", signature);

        array.put (entity);

        ContentValues values = new ContentValues ();
        values.put ("STATUS", TTMFileAsset.ASSET_UP);
        // Same ASSET_UP marking for each reported signature. Markers below are reported without
        // any status change.
        mDatabase.update ("TTM_SIGNATURE", values, "ID = ?", new String[] { cursor.getString (0) });

      }

      cursor.close ();

      cursor = mDatabase.query (true, "TTM_MARKER", new String[] { "ID", "ENTITY", "NAME", "DESCRIPTION", "TEMPLATE", "POSITION_X", "POSITION_Y", "CREATED_AT", "CHANGED_AT", "STRUCTURE" }, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND CREATED_AT > " + ttProject.getSyncTablet (), args, null, null, null, null);
      while (cursor.moveToNext () == true)
      {

        JSONObject marker = new JSONObject ();
        marker.put ("id", cursor.getString (0));
        marker.put ("file", cursor.getString (1));
        marker.put ("name", cursor.getString (2));
        marker.put ("description", cursor.getString (3));
        marker.put ("asset_id", cursor.getString (4));
        marker.put ("x_position", cursor.getInt (5));
        marker.put ("y_position", cursor.getInt (6));
        marker.put ("created_at", cursor.getInt (7));
        marker.put ("changed_at", cursor.getInt (8));
        marker.put ("structure_id", cursor.getString (9));

        JSONObject entity = new JSONObject ();
        entity.put ("type", "asset.pin");
        entity.put ("entity", marker);

        array.put (entity);

      }

      cursor.close ();

      // Reached only if nothing threw. Without this call, endTransaction discards the ASSET_UP
      // updates.
      mDatabase.setTransactionSuccessful ();

    }
    catch (JSONException e)
    {
    }
    finally
    {

      // Runs on every path, so the transaction never stays open after the method returns or
      // throws.
      mDatabase.endTransaction ();

    }

    // May be partial if a JSONException was caught above, and in that case the status updates were
    // rolled back.
    return array;

  }


  /**
   * Reports every row in TTM_DELETED_ENTITY for the project, with no time filter, so the same
   * deletions come back on each call while those rows remain. The stored TYPE becomes the entity's
   * type tag, and TIME goes out as deleted_at.
   */
  public JSONArray getDeletedEntites (TTMProject ttProject) throws JSONException
  {

    JSONArray array = new JSONArray ();

    Cursor cursor = mDatabase.query (true, "TTM_DELETED_ENTITY", new String[] { "ID", "TYPE", "TIME" }, "USER = ? AND PACKAGE = ? AND PROJECT = ?", new String[] { String.valueOf (ttProject.getPackage ().getUser ().getId ()), String.valueOf (ttProject.getPackage ().getId ()), String.valueOf (ttProject.getId ()) }, null, null, null, null);
    while (cursor.moveToNext ())
    {

      JSONObject object = new JSONObject ();
      object.put ("id", cursor.getString (0));
      object.put ("deleted_at", cursor.getInt (2));

      JSONObject entity = new JSONObject ();
      entity.put ("type", cursor.getString (1));
      entity.put ("entity", object);

      array.put (entity);

    }

    cursor.close ();

    return array;

  }


}
