/*
 * Copies a configuration delivered as JSON into the TTC_ SQLite tables, with one insert method per
 * kind of entry. Each method binds fields of JSON objects to a compiled INSERT statement that it
 * reuses for every row, and scopes each row to the given user and package. The methods call each
 * other to follow the nesting: file and project types lead to attribute groups and attributes and,
 * when TTGlobals.isNewStructure is set, to structure sections, which lead on to relation groups,
 * relation-type links, shortcuts and folder links. Every insert method runs in a nested
 * transaction, and beginTranaction and endTranaction let a caller gather several calls into one
 * outer transaction. insertJSONFolders updates existing TTC_FILE_TYPE rows, so file types have to
 * be inserted before folders.
 */
package de.cynotix.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import de.cynotix.TTGlobals;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTDBSyncConfig {
    
    /**
     * Connection shared by every method. Android keeps transaction state per thread, so the nested
     * begin and end calls here only join an outer transaction that was opened on the same thread.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Takes a database that is already open. This class never opens or closes it and only closes
     * the statements it compiles itself.
     */
    public TTDBSyncConfig(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Every insert method below opens its own nested transaction. With Android's SQLiteDatabase,
     * an inner transaction that ends without setTransactionSuccessful makes the enclosing
     * transaction roll back when it ends. A JSON error deep inside one call is therefore passed on
     * to the caller, and the whole batch opened here is undone.
     */
    public void beginTranaction() {
        // Opens the transaction in IMMEDIATE mode rather than EXCLUSIVE, so with write-ahead
        // logging other connections can still read during the batch.
        mDatabase.beginTransactionNonExclusive();
    }

    /**
     * Must follow beginTranaction on the same thread, because setTransactionSuccessful throws
     * IllegalStateException when no transaction is open. If an inner method failed, marking
     * success here does not save the batch: the child failure still rolls the outer transaction
     * back. After an exception the caller still has to end the transaction, or it stays open on
     * this thread.
     */
    public void endTranaction() {
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }
    
    /**
     * Inserts one TTC_FOLDER row per element of folders. Then, for each entry in that folder's
     * "types" array, it sets FOLDER on the matching TTC_FILE_TYPE row and adds a TTC_FOLDER_TYPE
     * link. The keys "id", "name" and "types" are required, because getString and getJSONArray
     * throw JSONException when a key is missing; the two conditions are optional.
     */
    public void insertJSONFolders(String user, String packageName, JSONArray folders) throws JSONException {
        // Compiled once and reused for every folder. All six parameters are rebound on each pass,
        // and clearBindings resets them after each insert.
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_FOLDER (ID, USER, PACKAGE, NAME, DISPLAY_CONDITION, EDIT_CONDITION) VALUES (?, ?, ?, ?, ?, ?);");
        // Nested inside any outer transaction the caller opened. When called alone, it commits on
        // its own at endTransaction.
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < folders.length(); i++) {
                JSONObject folder = folders.getJSONObject(i);
                statement.bindString(1, folder.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, folder.getString("name"));
                // A condition that is present must be a JSON object, or getJSONObject throws. Its
                // toString form is stored so it can be parsed again, and an absent condition is
                // stored as "".
                if (folder.has("display_condition")) {
                    statement.bindString(5, folder.getJSONObject("display_condition").toString());
                } else {
                    statement.bindString(5, "");
                }
                if (folder.has("edit_condition")) {
                    statement.bindString(6, folder.getJSONObject("edit_condition").toString());
                } else {
                    statement.bindString(6, "");
                }
                statement.executeInsert();
                statement.clearBindings();
                // Link the folder's file types and insert them into TTC_FOLDER_TYPE
                JSONArray types = folder.getJSONArray("types");
                // Example: the folder {"id":"F1","types":["A","B"]} sets FOLDER='F1' on file types
                // A and B and adds the links (F1,A) and (F1,B). An empty types array inserts only
                // the folder row.
                for (int t = 0; t < types.length(); t++) {
                    // The update matches on user, package and file type id, so it changes nothing
                    // unless insertJSONFileTypes already stored that type. It never adds a row.
                    updateJSONFileType(user, packageName, folder.getString("id"), types.getString(t));
                    insertFolder2Type(user, packageName,folder.getString("id"), types.getString(t));
                }
            }
            // Reached only if every folder and link was processed. On a JSONException this is
            // skipped, and endTransaction rolls back all folder rows inserted by this call. The
            // exception reaches the caller.
            mDatabase.setTransactionSuccessful();
        } finally {
            // Ends this call's nested transaction and releases the compiled statement whether the
            // loop finished or threw.
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing. A link
     * that cannot be stored therefore does not roll back the surrounding transaction.
     */
    public void insertFolder2Type(String user, String packageName, String folder, String type){
        ContentValues values = new ContentValues();
        values.put("USER", user);
        values.put("PACKAGE", packageName);
        values.put("FOLDER", folder);
        values.put("TYPE", type);
        mDatabase.insert("TTC_FOLDER_TYPE", null, values);
    }
    

    /**
     * Handles a single project type object, not an array. It writes one TTC_PROJECT_TYPE row, then
     * its attribute groups and, optionally, its structure sections, all inside one nested
     * transaction.
     */
    public void insertJSONProjectType(String user, String packageName, JSONObject projectType) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_PROJECT_TYPE (ID, USER, PACKAGE, NAME, NAME_PLURAL, DESCRIPTION, PATTERN, SORT, ACCESS, STRUCTURE, DISPLAY_CONDITION, EDIT_CONDITION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();

        try {
            statement.bindString(1, projectType.getString("id"));
            statement.bindString(2, user);
            statement.bindString(3, packageName);
            statement.bindString(4, projectType.getString("name"));
            statement.bindString(5, projectType.getString("name_plural"));
            statement.bindString(6, projectType.getString("description"));
            statement.bindString(7, projectType.getString("pattern"));
            // SORT is stored upper-cased using the device's default locale, so "asc" becomes
            // "ASC".
            statement.bindString(8, projectType.getString("sort").toUpperCase(Locale.getDefault()));
            // ACCESS is not read from the JSON and is always stored as an empty string.
            statement.bindString(9, "");
            // getString turns a non-string value into its JSON text. When "structure" is an array,
            // this column therefore holds that array as a string, besides the rows created below.
            statement.bindString(10, projectType.getString("structure"));
    
            if (projectType.has("display_condition")) {
                statement.bindString(11, projectType.getJSONObject("display_condition").toString());
            } else {
                statement.bindString(11, "");
            }
    
            if (projectType.has("edit_condition")) {
                statement.bindString(12, projectType.getJSONObject("edit_condition").toString());
            } else {
                statement.bindString(12, "");
            }

            statement.executeInsert();
            statement.clearBindings();

            // Child rows are written after the parent row and carry the project type id as their
            // ENTITY, which ties each group to this type.
            if (projectType.has("attributegroups")) {
                JSONArray groups = projectType.getJSONArray("attributegroups");
                insertJSONAttributeGroups(user, packageName, projectType.getString("id"), groups);
            }

            // "structure" is read as an array only when TTGlobals.isNewStructure is set. In that
            // case a non-array value makes getJSONArray throw, and the whole insert rolls back.
            if (TTGlobals.isNewStructure && projectType.has("structure")){
                JSONArray structure = projectType.getJSONArray("structure");
                insertJSONStructures(user, packageName, projectType.getString("id"), structure);
            }
            
            // Marks only this nested level. The rows become permanent only when the outermost
            // transaction ends successfully.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Uses the same column mapping as insertJSONProjectType, applied to every element of
     * fileTypes. Each type's attribute groups and sections are inserted right after that type's
     * own row. This must run before insertJSONFolders, whose updates set FOLDER on these rows.
     */
    public void insertJSONFileTypes(String user, String packageName, JSONArray fileTypes) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_FILE_TYPE (ID, USER, PACKAGE, NAME, NAME_PLURAL, DESCRIPTION, PATTERN, SORT, ACCESS, STRUCTURE, DISPLAY_CONDITION, EDIT_CONDITION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < fileTypes.length(); i++) {
                JSONObject fileType = fileTypes.getJSONObject(i);
                statement.bindString(1, fileType.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, fileType.getString("name"));
                statement.bindString(5, fileType.getString("name_plural"));
                statement.bindString(6, fileType.getString("description"));
                statement.bindString(7, fileType.getString("pattern"));
                // Upper-cased with the default locale, as for project types.
                statement.bindString(8, fileType.getString("sort").toUpperCase(Locale.getDefault()));
                statement.bindString(9, "");
                statement.bindString(10, fileType.getString("structure"));

                if (fileType.has("display_condition")) {
                    statement.bindString(11, fileType.getJSONObject("display_condition").toString());
                } else {
                    statement.bindString(11, "");
                }

                if (fileType.has("edit_condition")) {
                    statement.bindString(12, fileType.getJSONObject("edit_condition").toString());
                } else {
                    statement.bindString(12, "");
                }

                statement.executeInsert();
                statement.clearBindings();

                if (fileType.has("attributegroups")) {
                    JSONArray groups = fileType.getJSONArray("attributegroups");
                    insertJSONAttributeGroups(user, packageName, fileType.getString("id"), groups);
                }

                // The file type id passed on here becomes the ENTITY of each of its TTC_STRUCTURE
                // rows.
                if (TTGlobals.isNewStructure && fileType.has("structure")){
                    JSONArray structure = fileType.getJSONArray("structure");
                    insertJSONStructures(user, packageName, fileType.getString("id"), structure);
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Sets FOLDER on the file type row for this user and package. If no row has that id, nothing
     * changes and no error is raised.
     */
    public void updateJSONFileType(String user, String packageName, String folderID, String fileType) {
        ContentValues values = new ContentValues();
        values.put("FOLDER", folderID);
        mDatabase.update("TTC_FILE_TYPE", values, "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{user, packageName, fileType});
    }

    /**
     * Copies both ends of each relation type into one TTC_RELATION_TYPE row: the super side goes
     * into parameters 4 to 10 and the sub side into 11 to 17. All fifteen keys, id included, are
     * required, and "super_multi_value" and "sub_multi_value" fill the MULTI columns.
     */
    public void insertJSONRelationTypes(String user, String packageName, JSONArray relationTypes) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_RELATION_TYPE (ID, USER, PACKAGE, SUPER_TYPE, SUPER_NAME, SUPER_GROUP, SUPER_MULTI, SUPER_SHOW, SUPER_ADD, SUPER_NEW, SUB_TYPE, SUB_NAME, SUB_GROUP, SUB_MULTI, SUB_SHOW, SUB_ADD, SUB_NEW) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < relationTypes.length(); i++) {
                JSONObject relationType = relationTypes.getJSONObject(i);
                statement.bindString(1, relationType.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, relationType.getString("super_type"));
                statement.bindString(5, relationType.getString("super_name"));
                statement.bindString(6, relationType.getString("super_group"));
                statement.bindString(7, relationType.getString("super_multi_value"));
                statement.bindString(8, relationType.getString("super_show"));
                statement.bindString(9, relationType.getString("super_add"));
                statement.bindString(10, relationType.getString("super_new"));
                statement.bindString(11, relationType.getString("sub_type"));
                statement.bindString(12, relationType.getString("sub_name"));
                statement.bindString(13, relationType.getString("sub_group"));
                statement.bindString(14, relationType.getString("sub_multi_value"));
                statement.bindString(15, relationType.getString("sub_show"));
                statement.bindString(16, relationType.getString("sub_add"));
                statement.bindString(17, relationType.getString("sub_new"));
                statement.executeInsert();
                statement.clearBindings();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * entity is the id of the project or file type that owns the groups and is stored in ENTITY.
     * Each group's own id is then passed on as the ATTRIBUTE_GROUP of its attributes.
     */
    public void insertJSONAttributeGroups(String user, String packageName, String entity, JSONArray groups) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_ATTRIBUTE_GROUP (ID, USER, PACKAGE, ENTITY, NAME, DESCRIPTION, DESCRIPTION_TYPE, MULTI, PICTURE, NOTE, TYPE, METADATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                statement.bindString(1, group.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, entity);
                statement.bindString(5, group.getString("name"));
                statement.bindString(6, group.getString("description"));
                statement.bindString(7, group.getString("description_type"));
                statement.bindString(8, group.getString("multi_value"));
                // PICTURE and NOTE are not read from the JSON; both start as the string "false".
                statement.bindString(9, "false");
                statement.bindString(10, "false");
                statement.bindString(11, group.getString("type"));

                // metadata is required and stored as text. An object or array value is kept as its
                // JSON string.
                statement.bindString(12, group.getString("metadata"));

                statement.executeInsert();
                statement.clearBindings();

                // Add attributes of group
                if (group.has("attributes")) {
                    JSONArray attributes = group.getJSONArray("attributes");
                    // Attributes are inserted right after their group row, inside this call's
                    // transaction, so a bad attribute also undoes this group and every earlier
                    // one.
                    insertJSONAttributes(user, packageName, group.getString("id"), attributes);
                }
            }

            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Writes one TTC_ATTRIBUTE row per attribute, all tied to group. The keys id, name, type,
     * list, trigger_sync and default_value are required; the two conditions and conditional_lists
     * are optional.
     */
    public void insertJSONAttributes(String user, String packageName, String group, JSONArray attributes) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_ATTRIBUTE (ID, USER, PACKAGE, ATTRIBUTE_GROUP, NAME, TYPE, LIST, TRIGGER_SYNC, DEFAULT_VALUE, DISPLAY_CONDITION, EDIT_CONDITION, CONDITIONAL_LISTS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attribute = attributes.getJSONObject(i);
                statement.bindString(1, attribute.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, group);
                statement.bindString(5, attribute.getString("name"));
                statement.bindString(6, attribute.getString("type"));
                statement.bindString(7, attribute.getString("list"));
                statement.bindString(8, attribute.getString("trigger_sync"));
                statement.bindString(9, attribute.getString("default_value"));

                if (attribute.has("display_condition")) {
                    statement.bindString(10, attribute.getJSONObject("display_condition").toString());
                } else {
                    statement.bindString(10, "");
                }

                if (attribute.has("edit_condition")) {
                    statement.bindString(11, attribute.getJSONObject("edit_condition").toString());
                } else {
                    statement.bindString(11, "");
                }

                if (attribute.has("conditional_lists")) {
                    // conditional_lists must be an array when present and is stored as its JSON
                    // text.
                    statement.bindString(12, attribute.getJSONArray("conditional_lists").toString());
                } else {
                    statement.bindString(12, "");
                }

                statement.executeInsert();
                statement.clearBindings();
            }

            mDatabase.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * type is the id of the owning project or file type and fills ENTITY, while the element's own
     * "type" goes into SECTION. Only id, type and name are required; every other column defaults
     * to "".
     */
    public void insertJSONStructures(String user, String packageName, String type, JSONArray structures) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_STRUCTURE (ID, USER, PACKAGE, ENTITY, SECTION, NAME, POSITION, DISPLAY_CONDITION, EDIT_CONDITION, STYLE, DESCRIPTION, TEXT, URI) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < structures.length(); i++) {
                JSONObject structure = structures.getJSONObject(i);
                statement.bindString(1, structure.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, type);
                statement.bindString(5, structure.getString("type"));
                statement.bindString(6, structure.getString("name"));

                // position is kept as a string, so the number 2 is stored as "2".
                if (structure.has("position")) {
                    statement.bindString(7, structure.getString("position"));
                } else {
                    statement.bindString(7, "");
                }
                if (structure.has("display_condition")) {
                    statement.bindString(8, structure.getJSONObject("display_condition").toString());
                } else {
                    statement.bindString(8, "");
                }
                if (structure.has("edit_condition")) {
                    statement.bindString(9, structure.getJSONObject("edit_condition").toString());
                } else {
                    statement.bindString(9, "");
                }
                if (structure.has("style")) {
                    statement.bindString(10, structure.getString("style"));
                } else {
                    statement.bindString(10, "");
                }
                if (structure.has("description")) {
                    statement.bindString(11, structure.getString("description"));
                } else {
                    statement.bindString(11, "");
                }
                if (structure.has("text")) {
                    statement.bindString(12, structure.getString("text"));
                } else {
                    statement.bindString(12, "");
                }
                if (structure.has("uri")) {
                    statement.bindString(13, structure.getString("uri"));
                } else {
                    statement.bindString(13, "");
                }

                // Add relation groups for structure section
                if (structure.has("groups")) {
                    // Unlike the methods above, this one inserts the child rows (relation groups,
                    // shortcuts and folder links) before the section row itself. The parameters
                    // already bound survive these calls, because each nested method compiles its
                    // own statement.
                    JSONArray groups = structure.getJSONArray("groups");
                    insertJSONRelationGroups(user, packageName, structure.getString("id"), groups);
                }

                // Add shortcuts for structure section
                if (structure.has("shortcuts")) {
                    JSONArray shortcuts = structure.getJSONArray("shortcuts");
                    insertJSONShortcuts(user, packageName, structure.getString("id"), shortcuts);
                }

                // Add folders into structure section
                if (structure.has("folders")) {
                    JSONArray folders = structure.getJSONArray("folders");
                    insertJSONFolder2Structure(user, packageName, structure.getString("id"), folders);
                }

                // Runs only after all children of this section were stored. If one of them throws,
                // the section row is never written and the whole transaction rolls back.
                statement.executeInsert();
                statement.clearBindings();
            }

            mDatabase.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * section is the id of the structure section that owns the groups. As in insertJSONStructures,
     * each group binds its row, inserts its relation links, and only then executes its own insert.
     */
    public void insertJSONRelationGroups(String user, String packageName, String section, JSONArray groups) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_RELATION_GROUP (ID, USER, PACKAGE, SECTION, NAME, POSITION) VALUES (?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            try {
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);

                    statement.bindString(1, group.getString("id"));
                    statement.bindString(2, user);
                    statement.bindString(3, packageName);
                    statement.bindString(4, section);
                    statement.bindString(5, group.getString("name"));
                    // position is required here, unlike in insertJSONStructures.
                    statement.bindString(6, group.getString("position"));

                    // Add relation types for relation group
                    if (group.has("relations")) {
                        JSONArray relations = group.getJSONArray("relations");
                        // The group id becomes the RELATION_GROUP of each link.
                        insertJSONRelationType2Group(user, packageName, group.getString("id"), relations);
                    }

                    statement.executeInsert();
                    statement.clearBindings();
                }

                mDatabase.setTransactionSuccessful();
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * These rows have no ID column, so each link is identified by user, package, relation type id
     * and group. The keys id, name, side and position are all required strings.
     */
    public void insertJSONRelationType2Group(String user, String packageName, String group, JSONArray relations) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_RELATION_TYPE_GROUP (USER, PACKAGE, RELATION_TYPE, RELATION_GROUP, NAME, SIDE, POSITION) VALUES (?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            try {
                for (int i = 0; i < relations.length(); i++) {
                    JSONObject relation = relations.getJSONObject(i);

                    statement.bindString(1, user);
                    statement.bindString(2, packageName);
                    statement.bindString(3, relation.getString("id"));
                    statement.bindString(4, group);
                    statement.bindString(5, relation.getString("name"));
                    statement.bindString(6, relation.getString("side"));
                    statement.bindString(7, relation.getString("position"));

                    statement.executeInsert();
                    statement.clearBindings();
                }

                mDatabase.setTransactionSuccessful();
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Links folders to a structure section: FOLDER is each element's id and STRUCTURE is the
     * section id. Unlike insertJSONFolders, this creates no TTC_FOLDER rows.
     */
    public void insertJSONFolder2Structure(String user, String packageName, String sectionID, JSONArray folders) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_FOLDER_STRUCTURE (USER, PACKAGE, FOLDER, STRUCTURE, NAME, POSITION) VALUES (?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            try {
                for (int i = 0; i < folders.length(); i++) {
                    JSONObject folder = folders.getJSONObject(i);

                    statement.bindString(1, user);
                    statement.bindString(2, packageName);
                    statement.bindString(3, folder.getString("id"));
                    statement.bindString(4, sectionID);
                    statement.bindString(5, folder.getString("name"));
                    statement.bindString(6, folder.getString("position"));

                    statement.executeInsert();
                    statement.clearBindings();
                }

                mDatabase.setTransactionSuccessful();
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Each shortcut needs an "action" object holding type and target_id. The optional side is read
     * from the action, not from the shortcut.
     */
    public void insertJSONShortcuts(String user, String packageName, String section, JSONArray shortcuts) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_SHORTCUT (ID, USER, PACKAGE, SECTION, TARGET, TARGET_TYPE, TARGET_ACTION, NAME, SVG, BACKGROUND, BORDER, SELECTION, POSITION, DISPLAY_CONDITION, EDIT_CONDITION, SIDE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < shortcuts.length(); i++) {
                JSONObject shortcut = shortcuts.getJSONObject(i);

                statement.bindString(1, shortcut.getString("id"));
                statement.bindString(2, user);
                statement.bindString(3, packageName);
                statement.bindString(4, section);

                JSONObject action = shortcut.getJSONObject("action");
                // The second part of the action type becomes TARGET_TYPE, so "open_project" gives
                // "project". A type without an underscore is taken whole.
                String[] array = action.getString("type").split("_");

                statement.bindString(5, action.getString("target_id"));
                // With more than one underscore only the second part is kept, so "a_b_c" stores
                // "b".
                statement.bindString(6, array.length > 1 ? array[1] : array[0]);
                // TARGET_ACTION keeps the full type string, so the split above loses nothing.
                statement.bindString(7, action.getString("type"));
                statement.bindString(8, shortcut.getString("name"));
                statement.bindString(9, shortcut.getString("svg_string"));
                statement.bindString(10, shortcut.getString("background"));
                statement.bindString(11, shortcut.getString("border"));
                statement.bindString(12, shortcut.getString("selection"));
                statement.bindString(13, shortcut.getString("position"));

                if (shortcut.has("display_condition")) {
                    statement.bindString(14, shortcut.getJSONObject("display_condition").toString());
                } else {
                    statement.bindString(14, "");
                }

                if (shortcut.has("edit_condition")) {
                    statement.bindString(15, shortcut.getJSONObject("edit_condition").toString());
                } else {
                    statement.bindString(15, "");
                }

                if (action.has("side")) {
                    statement.bindString(16, action.getString("side"));
                } else {
                    statement.bindString(16, "");
                }

                statement.executeInsert();
                statement.clearBindings();
            }

            mDatabase.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }

    /**
     * Each row's ID comes from TTGlobals.getUUID() rather than from the JSON; only title and
     * content are read.
     */
    public void insertJSONTextblocks(String user, String packageName, JSONArray textblocks) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_TEXTBLOCK (ID, USER, PACKAGE, TITLE, CONTENT) VALUES (?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            try {
                for (int i = 0; i < textblocks.length(); i++) {
                    JSONObject textblock = textblocks.getJSONObject(i);

                    statement.bindString(1, TTGlobals.getUUID());
                    statement.bindString(2, user);
                    statement.bindString(3, packageName);
                    statement.bindString(4, textblock.getString("title"));
                    statement.bindString(5, textblock.getString("content"));

                    statement.executeInsert();
                    statement.clearBindings();
                }

                mDatabase.setTransactionSuccessful();
            } catch (JSONException | SQLiteException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }
    
    /**
     * Each element's "uuid" becomes ID and its "name" becomes NAME, while TYPE and URI come from
     * the nested "action" object. uri is optional and defaults to "".
     */
    public void insertJSONAdditionalActions(String user, String packageName, JSONArray actions) throws JSONException {
        SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO TTC_ADDITIONAL_ACTION (ID, USER, PACKAGE, NAME, TYPE, URI) VALUES (?, ?, ?, ?, ?, ?);");
        mDatabase.beginTransactionNonExclusive();
        try {
            try {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // A missing or non-object "action" throws before anything is bound for this
                    // element, and the transaction rolls back.
                    JSONObject content = action.getJSONObject("action");

                    statement.bindString(1, action.getString("uuid"));
                    statement.bindString(2, user);
                    statement.bindString(3, packageName);
                    statement.bindString(4, action.getString("name"));
                    
                    statement.bindString(5, content.getString("type"));
                    if (content.has("uri")) {
                        statement.bindString(6, content.getString("uri"));
                    } else {
                        statement.bindString(6, "");
                    }
                    
                    statement.executeInsert();
                    statement.clearBindings();
                }
                
                mDatabase.setTransactionSuccessful();
            } catch (JSONException | SQLiteException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            mDatabase.endTransaction();
            statement.close();
        }
    }
    
}
