package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTConditional;
import de.cynotix.utils.TTFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the TTM_ and TTV_ tables through mDatabase. A project row is keyed by USER,
 * PACKAGE and ID; rows that belong to a project carry USER, PACKAGE and PROJECT.
 */
public class TTDatabase {

    private SQLiteDatabase mDatabase;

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
    
}
