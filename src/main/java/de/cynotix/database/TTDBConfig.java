/*
 * Reads and deletes configuration rows kept in the TTC_ tables of one SQLiteDatabase and turns
 * them into config objects: folders, file types, relation types and groups, attributes, structure
 * elements, shortcuts, text blocks, actions and settings. Most queries are scoped by USER and
 * PACKAGE ids taken from a TTMPackage or TTMUser and bound through toArgs. Condition columns hold
 * JSON text that is parsed into JSONObject or JSONArray. Folder and file-type lists are filtered
 * by evaluating display conditions with TTConditional against TTGlobals.mSelProject. The
 * relation-group helpers assign type codes 1 to 4, and the counting methods choose their SQL by
 * those codes.
 */
package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAdditionalAction;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCEntity;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.config.TTCProjectType;
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.config.TTCRelationType;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.config.TTCShortcut;
import de.cynotix.config.TTCStructure;
import de.cynotix.config.TTCTextblock;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTConditional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one database handle and opens a new Cursor for each call. Every query method closes its
 * cursor before it returns, so a caller never receives a live cursor. Nothing here synchronizes
 * access or opens a transaction.
 */
public class TTDBConfig
{
    // Variables ***************************************************************

    private SQLiteDatabase mDatabase;

    // Constructor *************************************************************

    public TTDBConfig(SQLiteDatabase pDatabase)
    {
        // The handle is used as given. This class neither opens nor closes it, so the database's
        // lifetime belongs to whoever created this object.
        mDatabase = pDatabase;
    }

    // Selection arguments for the queries; null values are bound as the text "null"
    private static String[] toArgs(String... pValues)
    {
        // The result has one element per value, in the same order, so the ? placeholders of each
        // WHERE clause must appear in the order the values are passed.
        String[] tArgs = new String[pValues.length];

        // String.valueOf leaves a String unchanged, so toArgs("u1", "p7") yields {"u1", "p7"}.
        for (int i = 0; i < pValues.length; i++)
            tArgs[i] = String.valueOf(pValues[i]);

        return tArgs;
    }

    /**
     * Counts the folder-to-type link rows of the package's user and package.
     * DatabaseUtils.queryNumEntries returns a long, and the cast narrows it to int.
     */
    public int countFolderTypes(TTMPackage pPackage)
    {
        // This array is filled by hand rather than through toArgs, so a null id is not turned into
        // the text null here.
        String[] tArgs = new String[2];
        tArgs[0] = pPackage.getUser().getId();
        tArgs[1] = pPackage.getId();
        return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTC_FOLDER_TYPE", "USER=? AND PACKAGE=?", tArgs);
    }

    /**
     * Returns the folders of the package, ordered by NAME, that either have no display condition
     * or whose display condition evaluates to true.
     */
    public List<TTCFolder> getFolders(TTMPackage pPackage)
    {
        List<TTCFolder> tFolders = new ArrayList<>();

        // With the distinct flag set, SQLite drops rows that are identical in all four selected
        // columns.
        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FOLDER",
                new String[] { "ID", "NAME", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId()), null, null, "NAME ASC", null);

        // Each row yields at most one folder. Rows whose display condition fails the check are
        // skipped, so the result can be shorter than the cursor.
        while(tCursor.moveToNext())
        {
            // Column indexes follow the projection: 0 ID, 1 NAME, 2 DISPLAY_CONDITION, 3
            // EDIT_CONDITION. The folder takes its user from the package.
            TTCFolder tFolder = new TTCFolder(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            // These folder condition columns are compared with equals directly, so they are read
            // as text. An empty string stands for no condition.
            String tDisplayCondition = tCursor.getString(2);
            String tEditCondition = tCursor.getString(3);

            try
            {
                // Any non-empty text must be a JSON object. If the display condition throws while
                // parsing, the edit condition on the next line is not parsed for this row either.
                if (!tDisplayCondition.equals(""))
                    tFolder.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (!tEditCondition.equals(""))
                    tFolder.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // A folder without a display condition is always listed and never reaches
            // TTConditional.
            if (tDisplayCondition.equals(""))
            {
                tFolders.add(tFolder);
                continue;
            }

            // A fresh evaluator is built for each folder. The cast picks the constructor overload
            // that takes a TTCFileType when passing null. The outcome depends on
            // TTGlobals.mSelProject at the time of the call.
            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, (TTCFileType) null);

            // If parsing failed above, the value evaluated here is whatever getDisplayCondition()
            // returns on a folder that never received a parsed condition.
            if (tConditional.evaluateCondition(tFolder.getDisplayCondition()))
                tFolders.add(tFolder);
        }

        // The cursor is closed only after every row has been turned into a folder.
        tCursor.close();
        return tFolders;
    }

    /**
     * Looks up one folder by id within the package. Unlike getFolders, it does not evaluate the
     * display condition.
     */
    public TTCFolder getFolder(TTMPackage pPackage, String pFolderId)
    {
        TTCFolder tFolder = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FOLDER",
                new String[] { "ID", "NAME", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE =? AND ID=?",
                toArgs(pPackage.getUser().getId(), pPackage.getId(), pFolderId), null, null, null, null);

        // Requires exactly one matching distinct row. Zero rows, or more than one, leave tFolder
        // null, and null is returned.
        if(tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            tFolder = new TTCFolder(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            String tDisplayCondition = tCursor.getString(2);
            String tEditCondition = tCursor.getString(3);

            // The conditions are only attached to the folder. Nothing in this method evaluates
            // them.
            try
            {
                if (!tDisplayCondition.equals(""))
                    tFolder.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (!tEditCondition.equals(""))
                    tFolder.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }
        }

        tCursor.close();
        return tFolder;
    }

    /**
     * Does the same row mapping and display filtering as getFolders(TTMPackage). pList is pasted
     * into the WHERE clause as text, so it must already be a valid SQL value list. Only the user
     * and package ids are bound as arguments.
     */
    public List<TTCFolder> getFolders(TTMPackage pPackage, String pList)
    {
        List<TTCFolder> tFolders = new ArrayList<>();

        // pList is a ready list of quoted folder ids, e.g. from getFolderList
        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FOLDER",
                new String[] { "ID", "NAME", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE =? AND ID IN (" + pList + ")",
                toArgs(pPackage.getUser().getId(), pPackage.getId()), null, null, "NAME ASC", null);

        // Rows arrive ordered by NAME, and the returned list keeps that order for the folders that
        // pass both checks below.
        while(tCursor.moveToNext())
        {
            TTCFolder tFolder = new TTCFolder(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            String tDisplayCondition = tCursor.getString(2);
            String tEditCondition = tCursor.getString(3);

            try
            {
                if (!tDisplayCondition.equals(""))
                    tFolder.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (!tEditCondition.equals(""))
                    tFolder.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // This variant drops a folder whose getFileTypes() list is empty. The check runs
            // before the display condition is looked at, so such a folder is never evaluated.
            if (tFolder.getFileTypes().size() == 0)
                continue;

            if (tDisplayCondition.equals(""))
            {
                tFolders.add(tFolder);
                continue;
            }

            // The evaluator is built the same way as in getFolders: with a null file type, against
            // TTGlobals.mSelProject.
            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, (TTCFileType) null);

            if (tConditional.evaluateCondition(tFolder.getDisplayCondition()))
                tFolders.add(tFolder);
        }

        tCursor.close();
        return tFolders;
    }

    /**
     * Reads the single project type of a package. Zero matching rows, or several, give null.
     */
    public TTCProjectType getProjectType(TTMPackage pPackage)
    {
        TTCProjectType tProjectType = null;

        // The projection has ten columns. Index 7, ACCESS, is read as an int, and indexes 8 and 9
        // are the condition texts.
        Cursor tCursor = mDatabase.query(
                true,
                "TTC_PROJECT_TYPE",
                new String[] { "ID", "NAME", "NAME_PLURAL",  "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE = ?",
                toArgs(pPackage.getUser().getId(), pPackage.getId()), null, null, null, null);

        if (tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            // The constructor takes ID and NAME. The remaining text columns are passed to setters
            // as read, including NULL values.
            tProjectType = new TTCProjectType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));
            tProjectType.setNamePlural(tCursor.getString(2));
            tProjectType.setDescription(tCursor.getString(3));
            tProjectType.setStructure(tCursor.getString(4));
            tProjectType.setPattern(tCursor.getString(5));
            tProjectType.setSort(tCursor.getString(6));
            tProjectType.setAccess(tCursor.getInt(7));

            String tDisplayCondition = tCursor.getString(8);
            String tEditCondition = tCursor.getString(9);

            try
            {
                // Unlike the folder queries, this one tolerates a NULL condition column as well as
                // an empty one. Both mean no condition is set.
                if (tDisplayCondition != null && !tDisplayCondition.equals(""))
                    tProjectType.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (tEditCondition != null && !tEditCondition.equals(""))
                    tProjectType.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }
        }

        tCursor.close();
        return tProjectType;
    }

    /**
     * New file type method
     * @param pPackage the package
     * @param pFolder the folder
     * @return return the file type list
     */
    public List<TTCFileType> getFileTypesNew(TTMPackage pPackage, TTCFolder pFolder) {
        // File types are found through the TTC_FOLDER_TYPE link rows rather than through the
        // FOLDER column of TTC_FILE_TYPE, so a type linked to several folders can appear under
        // each of them. The query has no ORDER BY, so rows come back in whatever order SQLite
        // returns them.
        List<TTCFileType> tFileTypes = new ArrayList<TTCFileType>();
        // create the join
        String joinsql = "SELECT DISTINCT TTC_FILE_TYPE.ID, TTC_FILE_TYPE.NAME, TTC_FILE_TYPE.NAME_PLURAL, TTC_FILE_TYPE.DESCRIPTION, TTC_FILE_TYPE.STRUCTURE, TTC_FILE_TYPE.PATTERN, TTC_FILE_TYPE.SORT, TTC_FILE_TYPE.ACCESS, TTC_FILE_TYPE.FOLDER, TTC_FILE_TYPE.DISPLAY_CONDITION, TTC_FILE_TYPE.EDIT_CONDITION FROM TTC_FOLDER_TYPE INNER JOIN TTC_FILE_TYPE ON TTC_FOLDER_TYPE.TYPE = TTC_FILE_TYPE.ID WHERE TTC_FOLDER_TYPE.FOLDER = ? AND TTC_FILE_TYPE.USER =? AND TTC_FILE_TYPE.PACKAGE =?";
        // Argument order matches the placeholders: folder id, then user, then package. USER and
        // PACKAGE are checked only on TTC_FILE_TYPE, not on the link rows.
        String[] args = new String[]{pFolder.getId(),pPackage.getUser().getId(), pPackage.getId()};
        Cursor tCursor = mDatabase.rawQuery(joinsql, args);

        // Column indexes: 0 ID, 1 NAME, 2 NAME_PLURAL, 3 DESCRIPTION, 4 STRUCTURE, 5 PATTERN, 6
        // SORT, 7 ACCESS, 8 FOLDER, 9 DISPLAY_CONDITION, 10 EDIT_CONDITION.
        while(tCursor.moveToNext())
        {
            TTCFileType tFileType = new TTCFileType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            tFileType.setName(tCursor.getString(2));
            tFileType.setDescription(tCursor.getString(3));
            tFileType.setStructure(tCursor.getString(4));
            tFileType.setPattern(tCursor.getString(5));
            tFileType.setSort(tCursor.getString(6));
            // ACCESS is read with getInt, so it must be stored as a number or as text SQLite can
            // convert to one.
            tFileType.setAccess(tCursor.getInt(7));
            tFileType.setFolder(tCursor.getString(8));

            String tDisplayCondition = tCursor.getString(9);
            String tEditCondition = tCursor.getString(10);

            try
            {
                if (tDisplayCondition != null && !tDisplayCondition.equals(""))
                    tFileType.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (tEditCondition != null && !tEditCondition.equals(""))
                    tFileType.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // A NULL or empty display condition keeps the type without evaluating anything.
            if (tDisplayCondition == null || tDisplayCondition.equals(""))
            {
                tFileTypes.add(tFileType);
                continue;
            }

            // The evaluator receives the file type itself, whereas the folder methods pass null.
            // Conditions can therefore refer to the type being tested.
            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, tFileType);

            if (tConditional.evaluateCondition(tFileType.getDisplayCondition()))
                tFileTypes.add(tFileType);
        }

        tCursor.close();
        return tFileTypes;
    }
    /**
     * New file type list method
     * @param pPackage the package
     * @param pFolder the folder
     * @return return file type list string
     */
    public String getFileTypesListNew(TTMPackage pPackage, TTCFolder pFolder) {
        // Uses the same join and display filtering as getFileTypesNew, but collects only the
        // quoted ids of the types that are kept.
        List<String> tFileTypeList = new ArrayList<>();

        // create the join
        String tQuery = "SELECT DISTINCT TTC_FILE_TYPE.ID, TTC_FILE_TYPE.NAME, TTC_FILE_TYPE.NAME_PLURAL, TTC_FILE_TYPE.DESCRIPTION, TTC_FILE_TYPE.STRUCTURE, TTC_FILE_TYPE.PATTERN, TTC_FILE_TYPE.SORT, TTC_FILE_TYPE.ACCESS, TTC_FILE_TYPE.FOLDER, TTC_FILE_TYPE.DISPLAY_CONDITION, TTC_FILE_TYPE.EDIT_CONDITION FROM TTC_FOLDER_TYPE INNER JOIN TTC_FILE_TYPE ON TTC_FOLDER_TYPE.TYPE = TTC_FILE_TYPE.ID WHERE TTC_FOLDER_TYPE.FOLDER = ? AND TTC_FILE_TYPE.USER =? AND TTC_FILE_TYPE.PACKAGE =?";
        String[] tArgs = new String[]{pFolder.getId(), pPackage.getUser().getId(), pPackage.getId()};
        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        while (tCursor.moveToNext())
        {
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so ab
            // becomes 'ab' and a'b becomes 'a''b'. A NULL id becomes 'null' through
            // String.valueOf.
            String tFileType = DatabaseUtils.sqlEscapeString(String.valueOf(tCursor.getString(0)));

            // The full type object is built only so its display condition can be evaluated. It is
            // discarded after this iteration.
            TTCFileType tType = new TTCFileType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            tType.setName(tCursor.getString(2));
            tType.setDescription(tCursor.getString(3));
            tType.setStructure(tCursor.getString(4));
            tType.setPattern(tCursor.getString(5));
            tType.setSort(tCursor.getString(6));
            tType.setAccess(tCursor.getInt(7));
            tType.setFolder(tCursor.getString(8));

            String tDisplayCondition = tCursor.getString(9);
            String tEditCondition = tCursor.getString(10);

            try
            {
                if (tDisplayCondition != null && !tDisplayCondition.equals(""))
                    tType.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (tEditCondition != null && !tEditCondition.equals(""))
                    tType.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            if (tDisplayCondition == null || tDisplayCondition.equals(""))
            {
                // The escaped id is collected, not the object, because the caller receives the ids
                // as text.
                tFileTypeList.add(tFileType);
                continue;
            }

            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, tType);

            if (tConditional.evaluateCondition(tType.getDisplayCondition()))
                tFileTypeList.add(tFileType);
        }

        tCursor.close();
        // The ids are joined with a comma and a space, for example 'ab', 'cd'. If no type is kept,
        // the result is the empty string.
        return TextUtils.join(", ", tFileTypeList);
    }

    /**
     * Lists the file types whose FOLDER column equals the folder's id, ordered by NAME. It keeps
     * each type that has no display condition or whose condition evaluates to true.
     */
    public List<TTCFileType> getFileTypes(TTMPackage pPackage, TTCFolder pFolder)
    {
        List<TTCFileType> tFileTypes = new ArrayList<>();

        // The file type's USER and PACKAGE must match the package passed in, not the folder's own
        // package.
        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FILE_TYPE",
                new String[] { "ID", "NAME", "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE = ? AND FOLDER =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId(), pFolder.getId()), null, null, "NAME ASC", null);

        while(tCursor.moveToNext())
        {
            TTCFileType tFileType = new TTCFileType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            tFileType.setName(tCursor.getString(2));
            tFileType.setDescription(tCursor.getString(3));
            tFileType.setStructure(tCursor.getString(4));
            tFileType.setPattern(tCursor.getString(5));
            tFileType.setSort(tCursor.getString(6));
            tFileType.setAccess(tCursor.getInt(7));
            tFileType.setFolder(tCursor.getString(8));

            String tDisplayCondition = tCursor.getString(9);
            String tEditCondition = tCursor.getString(10);

            try
            {
                if (tDisplayCondition != null && !tDisplayCondition.equals(""))
                    tFileType.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (tEditCondition != null && !tEditCondition.equals(""))
                    tFileType.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // A NULL or empty display condition adds the type straight away.
            if (tDisplayCondition == null || tDisplayCondition.equals(""))
            {
                tFileTypes.add(tFileType);
                continue;
            }

            // The evaluator is built with TTGlobals.mSelProject and the type under test, one
            // instance per row.
            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, tFileType);

            if (tConditional.evaluateCondition(tFileType.getDisplayCondition()))
                tFileTypes.add(tFileType);
        }

        tCursor.close();
        return tFileTypes;
    }

    /**
     * Returns getFileTypes in text form: the same query and filter, giving the quoted ids of the
     * kept types as one comma-separated list, the shape an IN (...) clause takes.
     */
    public String getFileTypesList(TTMPackage pPackage, TTCFolder pFolder)
    {
        List<String> tFileTypeList = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FILE_TYPE",
                new String[] { "ID", "NAME", "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER", "DISPLAY_CONDITION", "EDIT_CONDITION" },
                "USER =? AND PACKAGE = ? AND FOLDER =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId(), pFolder.getId()), null, null, "NAME ASC", null);

        while (tCursor.moveToNext())
        {
            // The id is escaped as soon as the row is read, but it enters the list only if the
            // display check below lets the type through.
            String tFileType = DatabaseUtils.sqlEscapeString(String.valueOf(tCursor.getString(0)));

            TTCFileType tType = new TTCFileType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            tType.setName(tCursor.getString(2));
            tType.setDescription(tCursor.getString(3));
            tType.setStructure(tCursor.getString(4));
            tType.setPattern(tCursor.getString(5));
            tType.setSort(tCursor.getString(6));
            tType.setAccess(tCursor.getInt(7));
            tType.setFolder(tCursor.getString(8));

            String tDisplayCondition = tCursor.getString(9);
            String tEditCondition = tCursor.getString(10);

            try
            {
                if (tDisplayCondition != null && !tDisplayCondition.equals(""))
                    tType.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (tEditCondition != null && !tEditCondition.equals(""))
                    tType.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            if (tDisplayCondition == null || tDisplayCondition.equals(""))
            {
                // The order of the list follows the NAME ASC ordering of the query.
                tFileTypeList.add(tFileType);
                continue;
            }

            TTConditional tConditional = new TTConditional(TTGlobals.mSelProject, tType);

            if (tConditional.evaluateCondition(tType.getDisplayCondition()))
                tFileTypeList.add(tFileType);
        }

        tCursor.close();
        return TextUtils.join(", ", tFileTypeList);
    }

    /**
     * Fetches one file type by id without reading its condition columns, so the returned object
     * carries no display or edit condition from the database. The result is null unless exactly
     * one row matches.
     */
    public TTCFileType getFileType(TTMPackage pPackage, String pFileTypeId)
    {
        TTCFileType tFileType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FILE_TYPE",
                new String[] { "ID", "NAME", "NAME_PLURAL", "DESCRIPTION", "STRUCTURE", "PATTERN", "SORT", "ACCESS", "FOLDER" },
                "USER =? AND PACKAGE = ? AND ID =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId(), pFileTypeId), null, null, null, null);

        // A lookup miss returns null. The relation-group helpers below store that null in their
        // groups as it is.
        if (tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            tFileType = new TTCFileType(pPackage.getUser(), pPackage, tCursor.getString(0), tCursor.getString(1));

            tFileType.setNamePlural(tCursor.getString(2));
            tFileType.setDescription(tCursor.getString(3));
            tFileType.setStructure(tCursor.getString(4));
            tFileType.setPattern(tCursor.getString(5));
            tFileType.setSort(tCursor.getString(6));
            tFileType.setAccess(tCursor.getInt(7));
            tFileType.setFolder(tCursor.getString(8));
        }

        tCursor.close();
        return tFileType;
    }

    /**
     * Returns the relation types in which the entity sits on the sub side, that is, where SUB_TYPE
     * equals the entity's id. Each is labelled "super", named by its SUB_NAME and ordered by that
     * name.
     */
    public List<TTCRelationType> getSuperRelationTypes(TTCEntity pEntity)
    {
        List<TTCRelationType> tRelationTypes = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI" },
                "USER =? AND PACKAGE = ? AND SUB_TYPE =?",
                toArgs(pEntity.getPackage().getUser().getId(), pEntity.getPackage().getId(), pEntity.getId()), null, null, "SUB_NAME ASC", null);

        while (tCursor.moveToNext())
        {
            // The constructor takes ID, SUPER_TYPE, SUPER_NAME, SUB_TYPE and SUB_NAME, which are
            // columns 0, 1, 2, 5 and 6. The group and multi columns are set afterwards.
            TTCRelationType tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(5), tCursor.getString(6));

            tRelationType.setSuperGroup(tCursor.getString(3));
            // Boolean.valueOf returns true only for the text true, in any letter case. The text
            // false, NULL or anything else gives false.
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSubGroup(tCursor.getString(7));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(8)));
            // The display name comes from the sub-side name, matching the SUB_TYPE filter of the
            // query.
            tRelationType.setName(tRelationType.getSubName());
            tRelationType.setType("super");

            tRelationTypes.add(tRelationType);
        }

        tCursor.close();
        return tRelationTypes;
    }

    /**
     * Mirrors getSuperRelationTypes. It selects rows where the entity is the SUPER_TYPE, names
     * each by SUPER_NAME, labels it "sub" and orders by SUPER_NAME.
     */
    public List<TTCRelationType> getSubRelationTypes(TTCEntity pEntity)
    {
        List<TTCRelationType> tRelationTypes = new ArrayList<>();

        Cursor tCursor = mDatabase.query
                (true,
                        "TTC_RELATION_TYPE",
                        new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI" },
                        "USER =? AND PACKAGE = ? AND SUPER_TYPE =?",
                        toArgs(pEntity.getPackage().getUser().getId(), pEntity.getPackage().getId(), pEntity.getId()), null, null, "SUPER_NAME ASC", null);

        while(tCursor.moveToNext())
        {
            TTCRelationType tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(5), tCursor.getString(6));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSubGroup(tCursor.getString(7));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(8)));
            // The name and the "sub" label come from the opposite side to getSuperRelationTypes,
            // so callers can tell the two lists apart after merging them.
            tRelationType.setName(tRelationType.getSuperName());
            tRelationType.setType("sub");

            tRelationTypes.add(tRelationType);
        }

        tCursor.close();
        return tRelationTypes;
    }

    /**
     * Loads one relation type by id together with its add, new and show flags. The result is null
     * when no row matches.
     */
    public TTCRelationType getRelationType(TTMPackage pPackage, String pRelationTypeId)
    {
        TTCRelationType tRelationType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUPER_ADD", "SUPER_NEW", "SUPER_SHOW", "SUB_ADD", "SUB_NEW", "SUB_SHOW" },
                "USER =? AND PACKAGE = ? AND ID =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId(), pRelationTypeId), null, null, "ID ASC", null);

        // The loop keeps overwriting tRelationType, so if several distinct rows share the id, the
        // last row read is the one returned.
        while (tCursor.moveToNext())
        {
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(5), tCursor.getString(6));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSubGroup(tCursor.getString(7));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(8)));
            // Indexes 9 to 14 are SUPER_ADD, SUPER_NEW, SUPER_SHOW, SUB_ADD, SUB_NEW, SUB_SHOW.
            // That order differs from the projection of the name-based lookups further down.
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(9)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(10)));
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * Builds a relation group for one relation type seen from one side. For "super" it takes
     * SUPER_NAME and the SUB_TYPE file type; for "sub" it takes SUB_NAME and the SUPER_TYPE file
     * type.
     */
    public TTCRelationGroupOld getRelation(TTMDataEntity pDataEntity, String pRelationTypeId, String pRelationKind)
    {
        String tName = "";
        // A new group is returned even when nothing matches, so callers get an object rather than
        // null.
        TTCRelationGroupOld tRelationGroup = new TTCRelationGroupOld();

        String tQuery = "";

        // pRelationKind is compared exactly against "super" and "sub", giving a group of type 2
        // or 4. This query filters on ID only, with no USER or PACKAGE match.
        if (pRelationKind.equals("super"))
        {
            tRelationGroup.setType(2);
            tQuery = "SELECT SUPER_NAME, SUB_TYPE, ID FROM TTC_RELATION_TYPE WHERE ID=?";
        }

        if (pRelationKind.equals("sub"))
        {
            tRelationGroup.setType(4);
            tQuery = "SELECT SUB_NAME, SUPER_TYPE, ID FROM TTC_RELATION_TYPE WHERE ID=?";
        }

        String[] tArgs = new String[1];
        tArgs[0] = pRelationTypeId;

        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        // The name and file type are filled only when exactly one row matches. Otherwise the group
        // keeps its defaults, and the empty tName is never applied.
        if (tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            tName = tCursor.getString(0);
            tRelationGroup.setName(tName);
            // The file type is looked up through the global TTGlobals.sTabtoolDB.mDBConfig
            // instance, not through this object. The lookup is scoped by the data entity's
            // package.
            tRelationGroup.setFileType(TTGlobals.sTabtoolDB.mDBConfig.getFileType(pDataEntity.getPackage(), tCursor.getString(1)));
        }

        // The relation type is attached even when the name query found no row. In that case
        // getRelationType can return null.
        tRelationGroup.setRelType(TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pDataEntity.getPackage(), pRelationTypeId));

        tCursor.close();
        return tRelationGroup;
    }

    /**
     * Collects the super-side relation groups that are shown for the entity's config type. A row
     * qualifies when SUPER_TYPE is the config id and SUPER_SHOW holds the text 'true'.
     */
    public Set<TTCRelationGroupOld> getSuperRelationGroups(TTMDataEntity pDataEntity)
    {
        // A TreeSet orders the groups by TTCRelationGroupOld's natural ordering and silently drops
        // a group that compares equal to one already added. This is how several relations in one
        // named group collapse into one entry.
        Set<TTCRelationGroupOld> tRelationGroups = new TreeSet<>();

        // With SQLite's default BINARY collation, SUPER_SHOW = 'true' is case-sensitive. A stored
        // TRUE is therefore excluded here, even though Boolean.valueOf elsewhere would read it as
        // set.
        String tQuery = "SELECT TTC_RELATION_TYPE.SUPER_GROUP, TTC_RELATION_TYPE.SUPER_NAME, SUB_TYPE, TTC_RELATION_TYPE.ID FROM TTC_RELATION_TYPE WHERE USER=? AND PACKAGE=? AND SUPER_TYPE=? AND SUPER_SHOW = 'true'";

        String[] tArgs = new String[3];
        tArgs[0] = pDataEntity.getPackage().getUser().getId();
        tArgs[1] = pDataEntity.getPackage().getId();
        // The type id comes from the data entity's config, not from the data entity itself. The
        // counting methods below bind the entity's own id instead.
        tArgs[2] = pDataEntity.getConfig().getId();

        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        while(tCursor.moveToNext())
        {
            TTCRelationGroupOld tRelationGroup = new TTCRelationGroupOld();

            // A non-empty SUPER_GROUP makes a named group of type 1. An empty one falls back to
            // the relation's SUPER_NAME as a single relation of type 2. The counting methods
            // choose their SQL by these codes.
            if (!tCursor.getString(0).equals(""))
            {
                tRelationGroup.setName(tCursor.getString(0));
                tRelationGroup.setType(1);
            }
            else
            {
                tRelationGroup.setName(tCursor.getString(1));
                tRelationGroup.setType(2);
            }

            // Column 2 is SUB_TYPE, the file type at the other end, and column 3 is the relation
            // id. Each row therefore costs two further queries.
            tRelationGroup.setFileType(TTGlobals.sTabtoolDB.mDBConfig.getFileType(pDataEntity.getPackage(), tCursor.getString(2)));
            tRelationGroup.setRelType(TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pDataEntity.getPackage(), tCursor.getString(3)));

            tRelationGroups.add(tRelationGroup);
        }

        tCursor.close();
        return tRelationGroups;
    }

    /**
     * Expands a type-1 group. It returns each shown super-side relation whose SUPER_GROUP equals
     * the group's name, as a type-2 entry named by SUPER_NAME, in a list that keeps duplicates the
     * SQL did not remove.
     */
    public List<TTCRelationGroupOld> getSuperRelationGroups(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup)
    {
        List<TTCRelationGroupOld> tRelationGroups = new ArrayList<>();

        // DISTINCT collapses rows that are equal in super name, sub type and relation id.
        String tQuery = "SELECT DISTINCT TTC_RELATION_TYPE.SUPER_NAME, TTC_RELATION_TYPE.SUB_TYPE, TTC_RELATION_TYPE.ID FROM TTC_RELATION_TYPE WHERE  TTC_RELATION_TYPE.USER=? AND TTC_RELATION_TYPE.PACKAGE=? AND SUPER_TYPE=? AND SUPER_GROUP=? AND SUPER_SHOW = 'true'";

        String[] tArgs = new String[4];
        tArgs[0] = pDataEntity.getPackage().getUser().getId();
        tArgs[1] = pDataEntity.getPackage().getId();
        tArgs[2] = pDataEntity.getConfig().getId();
        tArgs[3] = pRelationGroup.getName();

        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        while(tCursor.moveToNext())
        {
            TTCRelationGroupOld tRelationGroup = new TTCRelationGroupOld();

            tRelationGroup.setName(tCursor.getString(0));
            // Each member is a single relation, so it gets code 2, which countRelationTypes and
            // countRelationGroups accept.
            tRelationGroup.setType(2);
            tRelationGroup.setFileType(TTGlobals.sTabtoolDB.mDBConfig.getFileType(pDataEntity.getPackage(), tCursor.getString(1)));
            tRelationGroup.setRelType(TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pDataEntity.getPackage(), tCursor.getString(2)));

            tRelationGroups.add(tRelationGroup);
        }

        tCursor.close();
        return tRelationGroups;
    }

    /**
     * Mirrors getSuperRelationGroups for the sub side. It matches SUB_TYPE and SUB_SHOW, uses code
     * 3 for a named SUB_GROUP and code 4 for a single relation named by SUB_NAME.
     */
    public Set<TTCRelationGroupOld> getSubRelationGroups(TTMDataEntity pDataEntity)
    {
        Set<TTCRelationGroupOld> tRelationGroups = new TreeSet<>();

        String tQuery = "SELECT TTC_RELATION_TYPE.SUB_GROUP, TTC_RELATION_TYPE.SUB_NAME, TTC_RELATION_TYPE.SUPER_TYPE, TTC_RELATION_TYPE.ID FROM TTC_RELATION_TYPE WHERE USER=? AND PACKAGE=? AND SUB_TYPE=? AND SUB_SHOW = 'true'";

        String[] tArgs = new String[3];
        tArgs[0] = pDataEntity.getPackage().getUser().getId();
        tArgs[1] = pDataEntity.getPackage().getId();
        tArgs[2] = pDataEntity.getConfig().getId();

        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        while(tCursor.moveToNext())
        {
            TTCRelationGroupOld tRelationGroup = new TTCRelationGroupOld();

            // An empty SUB_GROUP gives a type-4 entry named by SUB_NAME. A non-empty one gives a
            // type-3 group named by the group.
            if (!tCursor.getString(0).equals(""))
            {
                tRelationGroup.setName(tCursor.getString(0));
                tRelationGroup.setType(3);
            }
            else
            {
                tRelationGroup.setName(tCursor.getString(1));
                tRelationGroup.setType(4);
            }

            // Column 2 here is SUPER_TYPE, because from the sub side the other end is the super
            // type.
            tRelationGroup.setFileType(TTGlobals.sTabtoolDB.mDBConfig.getFileType(pDataEntity.getPackage(), tCursor.getString(2)));
            tRelationGroup.setRelType(TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pDataEntity.getPackage(), tCursor.getString(3)));

            tRelationGroups.add(tRelationGroup);
        }

        tCursor.close();
        return tRelationGroups;
    }

    /**
     * Expands a type-3 group into type-4 entries named by SUB_NAME. The inner join with TTM_FILE
     * keeps only relation types whose SUPER_TYPE equals the TYPE of at least one file row, and
     * DISTINCT removes the repeats that several such files produce.
     */
    public List<TTCRelationGroupOld> getSubRelationGroups(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup)
    {
        List<TTCRelationGroupOld> tRelationGroups = new ArrayList<>();

        String tQuery = "SELECT DISTINCT TTC_RELATION_TYPE.SUB_NAME, TTC_RELATION_TYPE.SUPER_TYPE, TTC_RELATION_TYPE.ID FROM TTC_RELATION_TYPE INNER JOIN TTM_FILE ON TTC_RELATION_TYPE.SUPER_TYPE = TTM_FILE.TYPE WHERE TTC_RELATION_TYPE.USER=? AND TTC_RELATION_TYPE.PACKAGE=? AND SUB_TYPE=? AND SUB_GROUP=? AND SUB_SHOW = 'true'";

        String[] tArgs = new String[4];
        tArgs[0] = pDataEntity.getPackage().getUser().getId();
        tArgs[1] = pDataEntity.getPackage().getId();
        tArgs[2] = pDataEntity.getConfig().getId();
        // The group name is matched against SUB_GROUP, so pRelationGroup is expected to be a
        // type-3 entry from getSubRelationGroups.
        tArgs[3] = pRelationGroup.getName();

        Cursor tCursor = mDatabase.rawQuery(tQuery, tArgs);

        while(tCursor.moveToNext())
        {
            TTCRelationGroupOld tRelationGroup = new TTCRelationGroupOld();

            tRelationGroup.setName(tCursor.getString(0));
            tRelationGroup.setType(4);
            tRelationGroup.setFileType(TTGlobals.sTabtoolDB.mDBConfig.getFileType(pDataEntity.getPackage(), tCursor.getString(1)));
            tRelationGroup.setRelType(TTGlobals.sTabtoolDB.mDBConfig.getRelationType(pDataEntity.getPackage(), tCursor.getString(2)));
            tRelationGroups.add(tRelationGroup);
        }

        tCursor.close();
        return tRelationGroups;
    }

    /**
     * Counts TTV_RELATION rows for one relation name, seen from the entity's side. Type 2 counts
     * rows where the entity is SUPER and joins the file on UUID. Type 4 counts rows where the
     * entity is UUID and joins the file on SUPER. In both cases the joined file is the one at the
     * other end, and it must belong to the same user and package.
     */
    public int countRelationTypes(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup)
    {
        String tQuery = "";
        String[] tArgs = null;
        Cursor tCursor = null;
        int tNumber = 0;

        if (pRelationGroup.getType() == 2)
        {
            // COUNT(TTV_RELATION.RID) counts only rows whose RID is not NULL, and the inner join
            // drops relations whose other-end file does not exist.
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_NAME=? AND TTV_RELATION.SUPER=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 4)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_NAME=? AND TTV_RELATION.UUID=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            // Here the entity's own id is bound, not its config id, because TTV_RELATION links
            // concrete records.
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }

        // A COUNT query returns a single row, so this loop reads it once. tNumber stays 0 if no
        // row comes back.
        while(tCursor.moveToNext())
        {
            tNumber = tCursor.getInt(0);
        }

        tCursor.close();

        return tNumber;
    }

    /**
     * Works like countRelationTypes, with one more condition: the STATUS of the file at the other
     * end must equal pStatus, which is bound as decimal text (3 becomes "3").
     */
    public int countRelationTypesColor(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup, int pStatus)
    {
        String tQuery = "";
        String[] tArgs = null;
        Cursor tCursor = null;

        int tNumber = 0;

        if (pRelationGroup.getType() == 2)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_NAME=? AND TTV_RELATION.SUPER=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            // SQLite compares the bound text "3" with an INTEGER STATUS column through type
            // affinity, so a numeric column still matches.
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 4)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_NAME=? AND TTV_RELATION.UUID=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }

        while(tCursor.moveToNext())
        {
            tNumber = tCursor.getInt(0);
        }

        tCursor.close();

        return tNumber;
    }

    /**
     * Counts relations for all four group codes. Codes 1 and 3 match on SUPER_GROUP or SUB_GROUP;
     * codes 2 and 4 match on SUPER_NAME or SUB_NAME. Codes 1 and 2 treat the entity as SUPER, and
     * codes 3 and 4 treat it as UUID.
     */
    public int countRelationGroups(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup)
    {
        String tQuery = "";
        String[] tArgs = null;
        Cursor tCursor = null;
        int tNumber = 0;

        if (pRelationGroup.getType() == 1)
        {
            // Type 1 counts every relation in the named super group. For example, a group holding
            // two relation names with 3 and 4 links gives 7.
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_GROUP=? AND TTV_RELATION.SUPER=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 2)
        {
            // The type-2 branch runs the same query as countRelationTypes does for code 2.
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_NAME=? AND TTV_RELATION.SUPER=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 3)
        {
            // The type-3 branch joins on SUPER because the entity sits on the sub side, so the
            // file at the other end is the super record.
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_GROUP=? AND TTV_RELATION.UUID=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 4)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_NAME=? AND TTV_RELATION.UUID=?";

            tArgs = new String[4];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }

        while(tCursor.moveToNext())
        {
            tNumber = tCursor.getInt(0);
        }

        tCursor.close();

        return tNumber;
    }

    /**
     * A status-filtered form of countRelationGroups. For example, a type-3 group with pStatus 1
     * counts relations whose UUID is the entity, whose SUB_GROUP is the group name and whose SUPER
     * file has STATUS 1.
     */
    public int countRelationGroupsColor(TTMDataEntity pDataEntity, TTCRelationGroupOld pRelationGroup, int pStatus)
    {
        String tQuery = "";
        String[] tArgs = null;
        Cursor tCursor = null;
        int tNumber = 0;

        if (pRelationGroup.getType() == 1)
        {
            // The four branches share one shape. They differ only in the group or name column, in
            // which relation column holds the entity, and in the join column.
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_GROUP=? AND TTV_RELATION.SUPER=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 2)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.UUID = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUPER_NAME=? AND TTV_RELATION.SUPER=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 3)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_GROUP=? AND TTV_RELATION.UUID=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }
        else if (pRelationGroup.getType() == 4)
        {
            tQuery = "SELECT COUNT (TTV_RELATION.RID) FROM TTV_RELATION INNER JOIN TTM_FILE ON TTV_RELATION.SUPER = TTM_FILE.ID WHERE TTM_FILE.USER=? AND TTM_FILE.PACKAGE=? AND TTV_RELATION.SUB_NAME=? AND TTV_RELATION.UUID=? AND TTM_FILE.STATUS=?";

            tArgs = new String[5];
            tArgs[0] = pDataEntity.getPackage().getUser().getId();
            tArgs[1] = pDataEntity.getPackage().getId();
            tArgs[2] = pRelationGroup.getName();
            tArgs[3] = pDataEntity.getId();
            tArgs[4] = String.valueOf(pStatus);

            tCursor = mDatabase.rawQuery(tQuery, tArgs);
        }

        while(tCursor.moveToNext())
        {
            tNumber = tCursor.getInt(0);
        }

        tCursor.close();

        return tNumber;
    }

    /**
     * Finds a relation type by its super-side name within a user and package. The result is null
     * when nothing matches.
     */
    public TTCRelationType getRelationTypeBySuperName(TTMUser pUser, TTMPackage pPackage, String pSuperName)
    {
        TTCRelationType tRelationType = null;

        // This projection lists all super columns before SUB_TYPE, so the indexes differ from
        // getRelationType.
        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUPER_SHOW", "SUPER_ADD", "SUPER_NEW", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUB_SHOW", "SUB_ADD", "SUB_NEW" },
                "USER =? AND PACKAGE = ? AND SUPER_NAME =?",
                toArgs(pUser.getId(), pPackage.getId(), pSuperName), null, null, "ID ASC", null);

        // With several matches, the loop keeps the last row in ID ASC order, so the match with the
        // greatest ID by SQLite's ordering is returned.
        while (tCursor.moveToNext())
        {
            // The constructor takes columns 0, 1, 2, 8 and 9, which are ID, SUPER_TYPE,
            // SUPER_NAME, SUB_TYPE and SUB_NAME in this projection.
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(8), tCursor.getString(9));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            // Every flag is parsed with Boolean.valueOf, so only the stored text true, in any
            // case, counts as set.
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(5)));
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(6)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(7)));
            tRelationType.setSubGroup(tCursor.getString(10));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * Narrows the super-name lookup to one pair of super and sub types. The arguments are bound in
     * the order of the WHERE clause.
     */
    public TTCRelationType getRelationTypeBySuperName(TTMUser pUser, TTMPackage pPackage, String pSuperType, String pSubType, String pSuperName)
    {
        TTCRelationType tRelationType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUPER_SHOW", "SUPER_ADD", "SUPER_NEW", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUB_SHOW", "SUB_ADD", "SUB_NEW" },
                "USER =? AND PACKAGE = ? AND SUPER_TYPE =? AND SUB_TYPE=? AND SUPER_NAME=?",
                toArgs(pUser.getId(), pPackage.getId(), pSuperType, pSubType, pSuperName), null, null, "ID ASC", null);

        while (tCursor.moveToNext())
        {
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(8), tCursor.getString(9));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(5)));
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(6)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(7)));
            tRelationType.setSubGroup(tCursor.getString(10));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * This is the most specific lookup: both types and both names must match. When several rows
     * still match, the one read last wins.
     */
    public TTCRelationType getRelationTypeByName(TTMUser pUser, TTMPackage pPackage, String pSuperType, String pSubType, String pSuperName, String pSubName)
    {
        TTCRelationType tRelationType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUPER_SHOW", "SUPER_ADD", "SUPER_NEW", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUB_SHOW", "SUB_ADD", "SUB_NEW" },
                "USER =? AND PACKAGE = ? AND SUPER_TYPE =? AND SUB_TYPE=? AND SUPER_NAME=? AND SUB_NAME=?",
                toArgs(pUser.getId(), pPackage.getId(), pSuperType, pSubType, pSuperName, pSubName), null, null, "ID ASC", null);

        while (tCursor.moveToNext())
        {
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(8), tCursor.getString(9));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(5)));
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(6)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(7)));
            tRelationType.setSubGroup(tCursor.getString(10));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * The sub-side counterpart of the three-argument getRelationTypeBySuperName. It matches
     * SUB_NAME only, and the same last-row rule applies.
     */
    public TTCRelationType getRelationTypeBySubName(TTMUser pUser, TTMPackage pPackage, String pSubName)
    {
        TTCRelationType tRelationType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUPER_SHOW", "SUPER_ADD", "SUPER_NEW", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUB_SHOW", "SUB_ADD", "SUB_NEW" },
                "USER =? AND PACKAGE = ? AND SUB_NAME =?",
                toArgs(pUser.getId(), pPackage.getId(), pSubName), null, null, "ID ASC", null);

        while (tCursor.moveToNext())
        {
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(8), tCursor.getString(9));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(5)));
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(6)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(7)));
            tRelationType.setSubGroup(tCursor.getString(10));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * This overload takes pSubType before pSuperType, the reverse of the other overloads. toArgs
     * receives pSuperType first so that it lines up with SUPER_TYPE in the WHERE clause.
     */
    public TTCRelationType getRelationTypeBySubName(TTMUser pUser, TTMPackage pPackage, String pSubType, String pSuperType, String pSubName)
    {
        TTCRelationType tRelationType = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE",
                new String[] { "ID", "SUPER_TYPE", "SUPER_NAME", "SUPER_GROUP", "SUPER_MULTI", "SUPER_SHOW", "SUPER_ADD", "SUPER_NEW", "SUB_TYPE", "SUB_NAME", "SUB_GROUP", "SUB_MULTI", "SUB_SHOW", "SUB_ADD", "SUB_NEW" },
                "USER =? AND PACKAGE = ? AND SUPER_TYPE =? AND SUB_TYPE=? AND SUB_NAME=?",
                toArgs(pUser.getId(), pPackage.getId(), pSuperType, pSubType, pSubName), null, null, "ID ASC", null);

        while (tCursor.moveToNext())
        {
            tRelationType = new TTCRelationType(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(8), tCursor.getString(9));

            tRelationType.setSuperGroup(tCursor.getString(3));
            tRelationType.setSuperMulti(Boolean.valueOf(tCursor.getString(4)));
            tRelationType.setSuperShow(Boolean.valueOf(tCursor.getString(5)));
            tRelationType.setSuperAdd(Boolean.valueOf(tCursor.getString(6)));
            tRelationType.setSuperNew(Boolean.valueOf(tCursor.getString(7)));
            tRelationType.setSubGroup(tCursor.getString(10));
            tRelationType.setSubMulti(Boolean.valueOf(tCursor.getString(11)));
            tRelationType.setSubShow(Boolean.valueOf(tCursor.getString(12)));
            tRelationType.setSubAdd(Boolean.valueOf(tCursor.getString(13)));
            tRelationType.setSubNew(Boolean.valueOf(tCursor.getString(14)));
        }

        tCursor.close();
        return tRelationType;
    }

    /**
     * Lists the attribute groups of an entity with no ordering requested. MULTI, PICTURE and NOTE
     * are text flags read with Boolean.valueOf.
     */
    public List<TTCAttributeGroup> getAttributeGroups(TTCEntity pEntity)
    {
        List<TTCAttributeGroup> tAttributeGroups = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_ATTRIBUTE_GROUP",
                new String[] { "ID", "NAME", "DESCRIPTION", "DESCRIPTION_TYPE", "MULTI", "PICTURE", "NOTE", "TYPE", "METADATA" },
                "USER =? AND PACKAGE = ? AND ENTITY =?",
                toArgs(pEntity.getPackage().getUser().getId(), pEntity.getPackage().getId(), pEntity.getId()), null, null, null, null);

        while(tCursor.moveToNext())
        {
            // Each group takes its user and package from the entity, not from any column of the
            // row.
            TTCAttributeGroup tAttributeGroup = new TTCAttributeGroup(pEntity.getPackage().getUser(), pEntity.getPackage(), tCursor.getString(0), tCursor.getString(1));

            tAttributeGroup.setDescription(tCursor.getString(2));
            tAttributeGroup.setDescriptionType(tCursor.getString(3));
            tAttributeGroup.setMulti(Boolean.valueOf(tCursor.getString(4)));
            tAttributeGroup.setPicture(Boolean.valueOf(tCursor.getString(5)));
            tAttributeGroup.setNote(Boolean.valueOf(tCursor.getString(6)));
            tAttributeGroup.setType(tCursor.getString(7));
            // METADATA and TYPE are stored as plain text. Nothing here parses them.
            tAttributeGroup.setMetadata(tCursor.getString(8));

            tAttributeGroups.add(tAttributeGroup);
        }

        tCursor.close();
        return tAttributeGroups;
    }

    /**
     * Reads one attribute group by id, scoped by the user and package passed in rather than ones
     * taken from an entity. The result is null unless exactly one row matches.
     */
    public TTCAttributeGroup getAttributeGroup(TTMUser pUser, TTMPackage pPackage, String pAttributeGroupId)
    {
        TTCAttributeGroup tAttributeGroup = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_ATTRIBUTE_GROUP",
                new String[] { "ID", "NAME", "DESCRIPTION", "DESCRIPTION_TYPE", "MULTI", "PICTURE", "NOTE", "TYPE", "METADATA" },
                "USER =? AND PACKAGE = ? AND ID =?",
                toArgs(pUser.getId(), pPackage.getId(), pAttributeGroupId), null, null, null, null);

        if (tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            tAttributeGroup = new TTCAttributeGroup(pUser, pPackage, tCursor.getString(0), tCursor.getString(1));

            tAttributeGroup.setDescription(tCursor.getString(2));
            tAttributeGroup.setDescriptionType(tCursor.getString(3));
            tAttributeGroup.setMulti(Boolean.valueOf(tCursor.getString(4)));
            tAttributeGroup.setPicture(Boolean.valueOf(tCursor.getString(5)));
            tAttributeGroup.setNote(Boolean.valueOf(tCursor.getString(6)));
            tAttributeGroup.setType(tCursor.getString(7));
            tAttributeGroup.setMetadata(tCursor.getString(8));
        }

        tCursor.close();
        return tAttributeGroup;
    }

    /**
     * Maps each TTC_ATTRIBUTE row of the group. The last projection entry holds three column names
     * in one string. The query builder joins entries with commas, so that entry becomes
     * EDIT_CONDITION, TRIGGER_SYNC and CONDITIONAL_LISTS at indexes 7, 8 and 9.
     */
    public List<TTCAttribute> getAttributes(TTCAttributeGroup pGroup)
    {
        List<TTCAttribute> tAttributes = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_ATTRIBUTE",
                new String[] { "ID", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "ATTRIBUTE_GROUP", "DISPLAY_CONDITION", "EDIT_CONDITION, TRIGGER_SYNC, CONDITIONAL_LISTS" },
                "USER =? AND PACKAGE = ? AND ATTRIBUTE_GROUP =?",
                toArgs(pGroup.getPackage().getUser().getId(), pGroup.getPackage().getId(), pGroup.getId()), null, null, null, null);

        while (tCursor.moveToNext())
        {
            // The attribute is built from ID and NAME alone. Its group id is set from column 5
            // rather than taken from pGroup.
            TTCAttribute tAttribute = new TTCAttribute(tCursor.getString(0), tCursor.getString(1));

            tAttribute.setType(tCursor.getString(2));
            tAttribute.setList(tCursor.getString(3));
            tAttribute.setDefaultValue(tCursor.getString(4));
            tAttribute.setGroup(tCursor.getString(5));

            try
            {
                // Condition texts go through JSONObject and the conditional lists through
                // JSONArray. A parse error stops the remaining parses for this row, but the
                // attribute is still added.
                if (!tCursor.getString(6).equals(""))
                    tAttribute.setDisplayCondition(new JSONObject(tCursor.getString(6)));

                if (!tCursor.getString(7).equals(""))
                    tAttribute.setEditCondition(new JSONObject(tCursor.getString(7)));

                if (!tCursor.getString(9).equals(""))
                    tAttribute.setConditionalLists(new JSONArray(tCursor.getString(9)));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // TRIGGER_SYNC is set outside the try block, so it is stored even when a JSON parse
            // fails.
            tAttribute.setTriggerSync(tCursor.getString(8));

            tAttributes.add(tAttribute);
        }

        tCursor.close();
        return tAttributes;
    }

    /**
     * The single-attribute form of getAttributes, keyed by id within the user and package. It uses
     * the same column layout and the same JSON handling.
     */
    public TTCAttribute getAttribute(TTMUser pUser, TTMPackage pPackage, String pAttributeId)
    {
        TTCAttribute tAttribute = null;

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_ATTRIBUTE",
                new String[] { "ID", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "ATTRIBUTE_GROUP", "DISPLAY_CONDITION", "EDIT_CONDITION, TRIGGER_SYNC, CONDITIONAL_LISTS" },
                "USER =? AND PACKAGE = ? AND ID =?",
                toArgs(pUser.getId(), pPackage.getId(), pAttributeId), null, null, null, null);

        if (tCursor.getCount() == 1)
        {
            tCursor.moveToFirst();

            tAttribute = new TTCAttribute(tCursor.getString(0), tCursor.getString(1));

            tAttribute.setType(tCursor.getString(2));
            tAttribute.setList(tCursor.getString(3));
            tAttribute.setDefaultValue(tCursor.getString(4));
            tAttribute.setGroup(tCursor.getString(5));

            try
            {
                if (!tCursor.getString(6).equals(""))
                    tAttribute.setDisplayCondition(new JSONObject(tCursor.getString(6)));

                if (!tCursor.getString(7).equals(""))
                    tAttribute.setEditCondition(new JSONObject(tCursor.getString(7)));

                if (!tCursor.getString(9).equals(""))
                    tAttribute.setConditionalLists(new JSONArray(tCursor.getString(9)));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // As in getAttributes, TRIGGER_SYNC is applied after the JSON block and therefore
            // survives a parse error.
            tAttribute.setTriggerSync(tCursor.getString(8));
        }

        tCursor.close();
        return tAttribute;
    }

    /**
     * Returns the structure elements of the data entity's config, ordered by POSITION. Each
     * element receives the package and its user after the row is read.
     */
    public List<TTCStructure> getStructureElements(TTMDataEntity pDataEntity)
    {
        List<TTCStructure> tStructure = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_STRUCTURE",
                new String[] { "ID", "SECTION", "NAME", "POSITION", "DISPLAY_CONDITION", "EDIT_CONDITION", "STYLE", "DESCRIPTION", "TEXT", "URI" },
                "USER =? AND PACKAGE = ? AND ENTITY =?",
                toArgs(pDataEntity.getPackage().getUser().getId(), pDataEntity.getPackage().getId(), pDataEntity.getConfig().getId()), null, null, "POSITION ASC", null);

        while (tCursor.moveToNext())
        {
            // The constructor takes ID, SECTION, NAME and POSITION. POSITION is read with getInt.
            TTCStructure tStructureElement = new TTCStructure(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getInt(3));

            String tDisplayCondition = tCursor.getString(4);
            String tEditCondition = tCursor.getString(5);

            try
            {
                // These condition columns are compared with equals directly and are read as text.
                // An empty string means no condition.
                if (!tDisplayCondition.equals(""))
                    tStructureElement.setDisplayCondition(new JSONObject(tDisplayCondition));

                if (!tEditCondition.equals(""))
                    tStructureElement.setEditCondition(new JSONObject(tEditCondition));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // STYLE, DESCRIPTION, TEXT and URI are set after the try block, so a condition parse
            // error does not leave them unset.
            tStructureElement.setStyle(tCursor.getString(6));
            tStructureElement.setDescription(tCursor.getString(7));
            tStructureElement.setText(tCursor.getString(8));
            tStructureElement.setUri(tCursor.getString(9));
            tStructureElement.setUser(pDataEntity.getPackage().getUser());
            tStructureElement.setPackage(pDataEntity.getPackage());

            tStructure.add(tStructureElement);
        }

        tCursor.close();
        return tStructure;
    }

    /**
     * Returns the shortcuts of one structure section, ordered by POSITION. The structure's id is
     * matched against the SECTION column.
     */
    public List<TTCShortcut> getShortcuts(TTMUser pUser, TTMPackage pPackage, TTCStructure pStructure)
    {
        List<TTCShortcut> tShortcuts = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_SHORTCUT",
                new String[] { "ID", "SECTION", "TARGET", "TARGET_TYPE", "TARGET_ACTION", "NAME", "SVG", "BACKGROUND", "BORDER", "SELECTION", "POSITION", "DISPLAY_CONDITION", "EDIT_CONDITION", "SIDE" },
                "USER =? AND PACKAGE = ? AND SECTION =?",
                toArgs(pUser.getId(), pPackage.getId(), pStructure.getId()), null, null, "POSITION ASC", null);

        while (tCursor.moveToNext())
        {
            TTCShortcut tShortcut = new TTCShortcut(tCursor.getString(0), tCursor.getString(1));

            // The TARGET_TYPE column goes to setType and TARGET_ACTION to setAction. The
            // projection order (2, 3, 4) must stay in step with these getters.
            tShortcut.setTarget(tCursor.getString(2));
            tShortcut.setType(tCursor.getString(3));
            tShortcut.setAction(tCursor.getString(4));
            tShortcut.setName(tCursor.getString(5));
            tShortcut.setSvg(tCursor.getString(6));
            tShortcut.setBackground(tCursor.getString(7));
            tShortcut.setBorder(tCursor.getString(8));
            tShortcut.setSelection(tCursor.getString(9));
            tShortcut.setPosition(tCursor.getInt(10));

            try
            {
                // An empty condition text means none is attached. Any other text must parse as a
                // JSON object.
                if (!tCursor.getString(11).equals(""))
                    tShortcut.setDisplayCondition(new JSONObject(tCursor.getString(11)));

                if(!tCursor.getString(12).equals(""))
                    tShortcut.setEditCondition(new JSONObject(tCursor.getString(12)));
            }
            catch (JSONException pE)
            {
                pE.printStackTrace();
            }

            // SIDE is read after the try block, so a condition parse error still leaves it set.
            tShortcut.setSide(tCursor.getString(13));

            tShortcuts.add(tShortcut);
        }

        tCursor.close();
        return tShortcuts;
    }

    /**
     * Returns the relation groups whose SECTION is the structure's id, ordered by POSITION. Each
     * is built directly from ID, SECTION, NAME and POSITION.
     */
    public List<TTCRelationGroup> getRelationGroups(TTMUser pUser, TTMPackage pPackage, TTCStructure pStructure) {
        List<TTCRelationGroup> tRelationGroups = new ArrayList<TTCRelationGroup>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_GROUP",
                new String[] { "ID", "SECTION", "NAME","POSITION" },
                "USER =? AND PACKAGE = ? AND SECTION =?",
                toArgs(pUser.getId(), pPackage.getId(), pStructure.getId()), null, null, "POSITION ASC", null);

        while (tCursor.moveToNext())
        {
            tRelationGroups.add(new TTCRelationGroup(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getInt(3)));
        }

        tCursor.close();
        return tRelationGroups;
    }

    /**
     * Returns the entries of one relation group, ordered by POSITION. The filter is on
     * RELATION_GROUP alone, with no user or package condition.
     */
    public List<TTCRelationTypeGroup> getRelationTypeGroups(TTCRelationGroup pGroup) {
        List<TTCRelationTypeGroup> tRelationTypeGroups = new ArrayList<TTCRelationTypeGroup>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_RELATION_TYPE_GROUP",
                new String[] {"RELATION_TYPE", "RELATION_GROUP", "NAME", "SIDE", "POSITION"},
                "RELATION_GROUP =?",
                toArgs(pGroup.getId()), null, null,"POSITION ASC", null);

        while(tCursor.moveToNext()) {
            // The constructor takes RELATION_TYPE, RELATION_GROUP, NAME, SIDE and POSITION in
            // projection order.
            tRelationTypeGroups.add(new TTCRelationTypeGroup(tCursor.getString(0), tCursor.getString(1),tCursor.getString(2), tCursor.getString(3), tCursor.getInt(4)));
        }

        tCursor.close();
        return tRelationTypeGroups;
    }

    /**
     * Builds a comma-separated list of quoted folder ids linked to a structure through
     * TTC_FOLDER_STRUCTURE, for example 'f1', 'f2', in the shape getFolders(TTMPackage, String)
     * takes as pList. No ordering is requested.
     */
    public String getFolderList(TTMUser pUser, TTMPackage pPackage, TTCStructure pStructure)
    {
        List<String> tFolderList = new ArrayList();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_FOLDER_STRUCTURE",
                new String[] {"FOLDER"},
                "USER =? AND PACKAGE = ? AND STRUCTURE=?",
                toArgs(pUser.getId(), pPackage.getId(), pStructure.getId()), null, null, null, null);

        while (tCursor.moveToNext())
        {
            // Each id is quoted the same way as in getFileTypesList, so a quote inside an id is
            // doubled, and a NULL id becomes 'null'.
            tFolderList.add(DatabaseUtils.sqlEscapeString(String.valueOf(tCursor.getString(0))));
        }

        // With no linked folders, the list is the empty string.
        String tList = TextUtils.join(", ", tFolderList);
        tCursor.close();
        return tList;
    }

    /**
     * Returns all text blocks of the package, ordered by TITLE. Each is built from ID, TITLE and
     * CONTENT.
     */
    public List<TTCTextblock> getTextblocks(TTMPackage pPackage)
    {
        List<TTCTextblock> tTextBlocks = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_TEXTBLOCK",
                new String[] { "ID", "TITLE", "CONTENT" },
                "USER =? AND PACKAGE =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId()), null, null, "TITLE ASC", null);

        while (tCursor.moveToNext())
        {
            tTextBlocks.add(new TTCTextblock(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2)));
        }

        tCursor.close();
        return tTextBlocks;
    }

    /**
     * Returns all additional actions of the package, each built from ID, NAME, TYPE and URI, with
     * no ordering requested.
     */
    public List<TTCAdditionalAction> getAdditionalActions(TTMPackage pPackage)
    {
        List<TTCAdditionalAction> tAdditionalActions = new ArrayList<>();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_ADDITIONAL_ACTION",
                new String[] {"ID", "NAME", "TYPE", "URI"},
                "USER =? AND PACKAGE =?",
                toArgs(pPackage.getUser().getId(), pPackage.getId()), null, null, null, null);

        while (tCursor.moveToNext())
        {
            tAdditionalActions.add(new TTCAdditionalAction(tCursor.getString(0), tCursor.getString(1), tCursor.getString(2), tCursor.getString(3)));
        }

        tCursor.close();
        return tAdditionalActions;
    }

    /**
     * Reads every TTC_SETTING row into a key-to-value map. There is no user or package filter, so
     * the settings are global to the database.
     */
    public HashMap<String, String> getSettings()
    {
        HashMap<String, String> tSettings = new HashMap();

        Cursor tCursor = mDatabase.query(
                true,
                "TTC_SETTING",
                new String[] {"KEY", "VALUE"},
                null,
                null, null, null, null, null);

        while (tCursor.moveToNext())
        {
            // If distinct rows share a key, the later row replaces the earlier value in the map.
            tSettings.put(tCursor.getString(0), tCursor.getString(1));
        }

        tCursor.close();
        return tSettings;
    }

    /**
     * Writes each entry through updateSettingValue and ignores the result, so a key that has no
     * row in TTC_SETTING is not added.
     */
    public void saveSettings(HashMap<String, String> pSettings)
    {
        for (Map.Entry entry : pSettings.entrySet())
        {
            // Map.Entry is used as a raw type here, so the key and value are cast back to String.
            updateSettingValue((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Only updates existing rows and never inserts. It returns true when at least one row whose
     * KEY equals pKey was changed.
     */
    public boolean updateSettingValue(String pKey, String pValue)
    {
        ContentValues cv = new ContentValues();
        // KEY is rewritten with its own value, so the row keeps its key and only VALUE actually
        // changes.
        cv.put("KEY", pKey);
        cv.put("VALUE", pValue);
        return mDatabase.update("TTC_SETTING", cv, "KEY = ?", toArgs(pKey)) > 0;
    }

    // Delete Config ***********************************************************

    public void deleteConfig(TTMUser pUser)
    {
        // Removes every configuration row of the user from the TTC_ tables, whatever the package.
        // TTC_SETTING is not touched. Each delete runs by itself, so a caller that needs
        // all-or-nothing must wrap the call in a transaction.
        String[] tArgs = toArgs(pUser.getId());

        // The same argument array serves every delete, because each WHERE clause has the single
        // USER placeholder.
        mDatabase.delete("TTC_PROJECT_TYPE", "USER =?", tArgs);
        mDatabase.delete("TTC_FOLDER", "USER =?", tArgs);
        mDatabase.delete("TTC_FOLDER_TYPE", "USER =?", tArgs);
        mDatabase.delete("TTC_FOLDER_STRUCTURE", "USER =?", tArgs);
        mDatabase.delete("TTC_FILE_TYPE", "USER =?", tArgs);
        mDatabase.delete("TTC_STRUCTURE", "USER =?", tArgs);
        mDatabase.delete("TTC_SHORTCUT", "USER =?", tArgs);
        mDatabase.delete("TTC_RELATION_TYPE", "USER =?", tArgs);
        mDatabase.delete("TTC_RELATION_GROUP", "USER =?", tArgs);
        mDatabase.delete("TTC_RELATION_TYPE_GROUP", "USER =?", tArgs);
        mDatabase.delete("TTC_ATTRIBUTE_GROUP", "USER =?", tArgs);
        mDatabase.delete("TTC_ATTRIBUTE", "USER =?", tArgs);
        mDatabase.delete("TTC_TEXTBLOCK", "USER =?", tArgs);
        mDatabase.delete("TTC_ADDITIONAL_ACTION", "USER =?", tArgs);
        mDatabase.delete("TTC_SHORTCUT", "USER =?", tArgs);
    }

    public void deleteConfig(TTMPackage pPackage)
    {
        // Covers the same tables as the user-wide delete but is limited to one package. Both ids
        // are bound in user-then-package order to match the placeholders.
        String tUserID = pPackage.getUser().getId();
        String[] tArgs = toArgs(tUserID, pPackage.getId());

        // Each delete affects only rows matching both ids. Rows of the user's other packages stay
        // in place.
        mDatabase.delete("TTC_PROJECT_TYPE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_FOLDER", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_FOLDER_TYPE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_FOLDER_STRUCTURE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_FILE_TYPE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_STRUCTURE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_SHORTCUT", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_RELATION_TYPE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_RELATION_GROUP", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_RELATION_TYPE_GROUP", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_ATTRIBUTE_GROUP", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_ATTRIBUTE", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_TEXTBLOCK", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_ADDITIONAL_ACTION", "USER =? AND PACKAGE = ?", tArgs);
        mDatabase.delete("TTC_SHORTCUT", "USER =? AND PACKAGE = ?", tArgs);
    }

}
