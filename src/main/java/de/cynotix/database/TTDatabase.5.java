package de.cynotix.database;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMNote;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMReport;
import de.cynotix.project.TTMSignature;
import de.cynotix.project.TTMUser;
import de.cynotix.project.TTMVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TABtool database
 * 
 * Interface to the database.
 */
public class TTDatabase {
	
	/**
	 * No method here opens or closes this handle; every method expects it to be open.
	 */
	private SQLiteDatabase mDatabase;
	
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
	
}
