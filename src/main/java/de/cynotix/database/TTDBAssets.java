/*
 * Reads, writes and removes the asset records attached to a project or file entity: notes,
 * pictures, documents, reports, audio, video, signatures and markers, each kept in its own TTM_
 * table of the SQLiteDatabase given to the constructor. Every asset kind follows one pattern. One
 * get method turns cursor rows into model objects linked back to the caller's entity, and a second
 * get narrows those rows by structure id. Insert, update and delete map object fields to columns.
 * Every query is scoped by USER and PACKAGE ids taken from the object graph. Deletes also log a
 * deletion entry through TTGlobals.sTabtoolDB when the asset predates a project value, and most
 * remove the asset's file from the entity folder.
 */
package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMNote;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMReport;
import de.cynotix.project.TTMSignature;
import de.cynotix.project.TTMVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state apart from the database handle; each method builds its own query and
 * ContentValues, so calls do not depend on one another's order.
 */
public class TTDBAssets
{
	/**
	 * Shared database handle; the class only queries and changes rows through it and never opens,
	 * closes or starts transactions on it, so grouping several calls atomically is left to the
	 * caller.
	 */
	private SQLiteDatabase mDatabase;
	
	public TTDBAssets(SQLiteDatabase tabtooldb)
	{
		mDatabase = tabtooldb;
	}
	
	// Binds the values as strings; null becomes "null", the same text a concatenated selection would compare against
	private static String[] selectionArgs(String... values)
	{
		String[] args = new String[values.length];
		
		for (int i = 0; i < values.length; i++)
			args[i] = String.valueOf(values[i]);
		
		return args;
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  ASSETS  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  NOTE  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMNote> getNotes(TTMDataEntity ent)
	{
		List<TTMNote> notes = new ArrayList<TTMNote>();
		
		// Distinct query over one entity's notes; with distinct set, rows identical in all five
		// selected columns collapse into one object. Results are newest first by CREATED_AT.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_NOTE",
			new String[] { "ID", "NAME", "DESCRIPTION", "CREATED_AT", "CHANGED_AT" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			"CREATED_AT DESC",
			null
		);
		
		// Each row becomes one model object; the ids used in the filter come from ent, so ent, its
		// package and its user must be non-null or the selectionArgs call above already throws.
		while (cursor.moveToNext())
		{
			// The owning project is the entity itself when it is a TTMProject; otherwise the
			// entity is cast to TTMFile and that file's project is used. Any other TTMDataEntity
			// subtype throws ClassCastException here, but only once a row exists; with no rows the
			// cast never runs.
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Built from the caller's entity, its package and user rather than from the row's own
			// USER, PACKAGE or PROJECT columns, which are not read. STRUCTURE is not selected
			// either, so notes read here carry no structure.
			TTMNote note = new TTMNote(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			note.setId(cursor.getString(0));
			note.setName(cursor.getString(1));
			note.setDescription(cursor.getString(2));
			note.setCreatedAt(cursor.getLong(3));
			note.setChangedAt(cursor.getLong(4));
			
			notes.add(note);
		}
		
		// Closed once all rows are read; no matching rows gives an empty list, never null.
		cursor.close();
		
		return notes;
	}
	
	/**
	 * Like getNotes(ent), but keeps only notes tied to structureId or to no structure at all; the
	 * structure value itself is still not loaded into the notes.
	 */
	public List<TTMNote> getNotes(TTMDataEntity ent, String structureId)
	{
		List<TTMNote> notes = new ArrayList<TTMNote>();
		
		// Example: with structureId "S1", rows whose STRUCTURE is 'S1' or '' match and a row with
		// 'S2' does not. A null structureId is bound as the text "null", so only '' rows and rows
		// holding that literal text match. A row with SQL NULL in STRUCTURE matches neither
		// branch.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_NOTE",
			new String[] { "ID", "NAME", "DESCRIPTION", "CREATED_AT", "CHANGED_AT" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT DESC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			TTMNote note = new TTMNote(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			note.setId(cursor.getString(0));
			note.setName(cursor.getString(1));
			note.setDescription(cursor.getString(2));
			note.setCreatedAt(cursor.getLong(3));
			note.setChangedAt(cursor.getLong(4));
			
			notes.add(note);
		}
		
		cursor.close();
		
		return notes;
	}
	
	/**
	 * The return value of insert, the new row id or -1 on error, is not passed back, so a caller
	 * cannot tell from this method whether the row was written.
	 */
	public void insertNote(TTMNote note)
	{
		ContentValues cv = new ContentValues();
		
		// ID is taken from the object; nothing here asks the database to assign it, so the caller
		// must set it before inserting.
		cv.put("ID", note.getId());
		cv.put("USER", note.getUser().getId());
		cv.put("PACKAGE", note.getPackage().getId());
		// PROJECT is stored, but no filter in these methods uses it; reads rebuild the project
		// from the entity instead.
		cv.put("PROJECT", note.getProject().getId());
		cv.put("ENTITY", note.getEntity().getId());
		cv.put("NAME", note.getName());
		cv.put("DESCRIPTION", note.getDescription());
		cv.put("CREATED_AT", note.getCreatedAt());
		cv.put("CHANGED_AT", note.getChangedAt());
		// This is the column the structureId variant of getNotes filters on; an empty string makes
		// the note appear for every structure id.
		cv.put("STRUCTURE", note.getStructure());
		
		mDatabase.insert("TTM_NOTE", null, cv);
	}
	
	/**
	 * Rewrites the name, description and both timestamps of an existing note and returns the
	 * number of rows changed, 0 when no row has this user, package and id. ENTITY and STRUCTURE
	 * keep their stored values.
	 */
	public int updateNote(TTMNote note)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", note.getName());
		cv.put("DESCRIPTION", note.getDescription());
		// CREATED_AT is written back as well, so the object's value replaces the stored one;
		// deleteNote later compares this same value against the project.
		cv.put("CREATED_AT", note.getCreatedAt());
		cv.put("CHANGED_AT", note.getChangedAt());
		
		// Matched on user, package and id only, not entity, so the id alone must single out the
		// note within a package.
		return mDatabase.update
		(
			"TTM_NOTE",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(note.getUser().getId(), note.getPackage().getId(), note.getId())
		);
	}
	
	/**
	 * Removes the row first, then decides about a deletion entry from the in-memory note, so that
	 * decision does not depend on whether any row was actually deleted.
	 */
	public void deleteNote(TTMNote note)
	{
		mDatabase.delete
		(
			"TTM_NOTE",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(note.getUser().getId(), note.getPackage().getId(), note.getEntity().getId(), note.getId())
		);

		// Example: createdAt 1000 against a getSyncTablet2 of 2000 records an "asset.note" entry
		// for the project; createdAt 2500 records none. Equal values also record none because the
		// test is strict.
		if (note.getCreatedAt() < note.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(note.getProject(), note.getId(), "asset.note");
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  PICTURE  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMPicture> getPictures(TTMDataEntity ent)
	{
		List<TTMPicture> pictures = new ArrayList<TTMPicture>();
		
		// No ORDER BY here, so pictures come back in whatever order SQLite yields, unlike the
		// structure variant below.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_PICTURE",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Pictures are built from project and entity only; the user and package are not handed
			// to this constructor, unlike the other asset kinds.
			TTMPicture picture = new TTMPicture(proj, ent);
			
			picture.setId(cursor.getString(0));
			picture.setName(cursor.getString(1));
			picture.setType(cursor.getString(2));
			picture.setDescription(cursor.getString(3));
			// STATUS is read as an int, and CREATED_AT and CHANGED_AT as longs, so those columns
			// must hold integer values for the read to be meaningful.
			picture.setStatus(cursor.getInt(4));
			picture.setCreatedAt(cursor.getLong(5));
			picture.setChangedAt(cursor.getLong(6));
			picture.setStructure(cursor.getString(7));
			
			pictures.add(picture);
		}
		
		cursor.close();
		
		return pictures;
	}
	
	/**
	 * Structure-filtered pictures, oldest first by CREATED_AT; notes in the same kind of query are
	 * sorted newest first.
	 */
	public List<TTMPicture> getPictures(TTMDataEntity ent, String structureId)
	{
		List<TTMPicture> pictures = new ArrayList<TTMPicture>();
		
		// Same structure rule as for notes: rows with the given STRUCTURE or with '' match, and a
		// null structureId is compared as the text "null".
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_PICTURE",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			TTMPicture picture = new TTMPicture(proj, ent);
			
			picture.setId(cursor.getString(0));
			picture.setName(cursor.getString(1));
			picture.setType(cursor.getString(2));
			picture.setDescription(cursor.getString(3));
			picture.setStatus(cursor.getInt(4));
			picture.setCreatedAt(cursor.getLong(5));
			picture.setChangedAt(cursor.getLong(6));
			picture.setStructure(cursor.getString(7));
			
			pictures.add(picture);
		}
		
		cursor.close();
		
		return pictures;
	}
	
	/**
	 * Writes the same eight fields getPictures reads back, plus the owning user, package, project
	 * and entity ids; ID and TYPE are also the parts getTemplatePath joins into a path.
	 */
	public void insertPicture(TTMPicture picture)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", picture.getId());
		cv.put("USER", picture.getUser().getId());
		cv.put("PACKAGE", picture.getPackage().getId());
		cv.put("PROJECT", picture.getProject().getId());
		cv.put("ENTITY", picture.getEntity().getId());
		cv.put("NAME", picture.getName());
		cv.put("TYPE", picture.getType());
		cv.put("DESCRIPTION", picture.getDescription());
		cv.put("STATUS", picture.getStatus());
		cv.put("CREATED_AT", picture.getCreatedAt());
		cv.put("CHANGED_AT", picture.getChangedAt());
		cv.put("STRUCTURE", picture.getStructure());
		
		mDatabase.insert("TTM_PICTURE", null, cv);
	}
	
	/**
	 * Rewrites every stored field except the owning ids, STRUCTURE included, and returns how many
	 * rows changed, 0 when the id is not found for this user and package.
	 */
	public int updatePicture(TTMPicture picture)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", picture.getName());
		cv.put("TYPE", picture.getType());
		cv.put("DESCRIPTION", picture.getDescription());
		cv.put("STATUS", picture.getStatus());
		cv.put("CREATED_AT", picture.getCreatedAt());
		cv.put("CHANGED_AT", picture.getChangedAt());
		cv.put("STRUCTURE", picture.getStructure());
		
		// As for notes, ENTITY is not part of the filter, while deletePicture does require it.
		return mDatabase.update
		(
			"TTM_PICTURE",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(picture.getUser().getId(), picture.getPackage().getId(), picture.getId())
		);
	}
	
	/**
	 * Three steps in a fixed order: row delete, optional deletion entry, file removal. The file
	 * path comes only from the object, so the file is removed even when no row matched.
	 */
	public void deletePicture(TTMPicture picture)
	{
		mDatabase.delete
		(
			"TTM_PICTURE",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(picture.getUser().getId(), picture.getPackage().getId(), picture.getEntity().getId(), picture.getId())
		);

		// Pictures take the deletion entry's kind label from picture.getIdentifier(); the other
		// asset kinds pass a fixed "asset." string.
		if (picture.getCreatedAt() < picture.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(picture.getProject(), picture.getId(), picture.getIdentifier());

		// Entity folder from TTGlobals.getEntityPath joined with the picture's getFilename by a
		// single "/".
		String pictureFilePath = TTGlobals.getEntityPath(picture.getEntity()) + "/" + picture.getFilename();
		
		// The single file path is handed to TTGlobals.deleteDirectory; the row is already gone by
		// then, whatever that call does.
		TTGlobals.deleteDirectory(new File(pictureFilePath));
	}
	
	/**
	 * Builds a relative path for one picture straight from its row, without creating model
	 * objects.
	 */
	public String getTemplatePath(TTMPackage ttmp, String pictureId)
	{
		String templatePath = null;

		// Only ID, ENTITY and TYPE are needed, and the user and package come from the package
		// object rather than from an entity.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_PICTURE",
			new String[] { "ID", "ENTITY", "TYPE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(ttmp.getUser().getId(), ttmp.getId(), pictureId),
			null,
			null,
			null,
			null
		);

		// The path is ENTITY + "/" + ID + "." + TYPE; for entity "E7", id "P3" and type "jpg" it
		// is "E7/P3.jpg". If several rows matched, the last one read wins, and a null column is
		// appended as the text "null".
		while (cursor.moveToNext())
			templatePath = cursor.getString(1) + "/" +
					cursor.getString(0) + "." +
					cursor.getString(2);

		cursor.close();

		// Null when no row matched the user, package and picture id.
		return templatePath;
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  DOCUMENT  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMDocument> getDocuments(TTMDataEntity ent)
	{
		List<TTMDocument> documents = new ArrayList<TTMDocument>();
		
		// Documents have the same columns as pictures, and again no ORDER BY in this unfiltered
		// form.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_DOCUMENT",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Unlike pictures, documents get the user and package from the caller's entity as well
			// as the project and entity.
			TTMDocument document = new TTMDocument(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			document.setId(cursor.getString(0));
			document.setName(cursor.getString(1));
			document.setType(cursor.getString(2));
			document.setDescription(cursor.getString(3));
			document.setStatus(cursor.getInt(4));
			document.setCreatedAt(cursor.getLong(5));
			document.setChangedAt(cursor.getLong(6));
			document.setStructure(cursor.getString(7));
			
			documents.add(document);
		}
		
		cursor.close();
		
		return documents;
	}
	
	public List<TTMDocument> getDocuments(TTMDataEntity ent, String structureId)
	{
		List<TTMDocument> documents = new ArrayList<TTMDocument>();
		
		// Oldest first, with the same STRUCTURE or '' rule as the other structure variants.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_DOCUMENT",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			TTMDocument document = new TTMDocument(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			document.setId(cursor.getString(0));
			document.setName(cursor.getString(1));
			document.setType(cursor.getString(2));
			document.setDescription(cursor.getString(3));
			document.setStatus(cursor.getInt(4));
			document.setCreatedAt(cursor.getLong(5));
			document.setChangedAt(cursor.getLong(6));
			document.setStructure(cursor.getString(7));
			
			documents.add(document);
		}
		
		cursor.close();
		
		return documents;
	}
	
	/**
	 * Same column set as insertPicture; the returned row id from insert is dropped here as well.
	 */
	public void insertDocument(TTMDocument document)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", document.getId());
		cv.put("USER", document.getUser().getId());
		cv.put("PACKAGE", document.getPackage().getId());
		cv.put("PROJECT", document.getProject().getId());
		cv.put("ENTITY", document.getEntity().getId());
		cv.put("NAME", document.getName());
		cv.put("TYPE", document.getType());
		cv.put("DESCRIPTION", document.getDescription());
		cv.put("STATUS", document.getStatus());
		cv.put("CREATED_AT", document.getCreatedAt());
		cv.put("CHANGED_AT", document.getChangedAt());
		cv.put("STRUCTURE", document.getStructure());
		
		mDatabase.insert("TTM_DOCUMENT", null, cv);
	}
	
	/**
	 * Returns nothing, so unlike updateNote and updatePicture a caller cannot learn whether any
	 * document row matched.
	 */
	public void updateDocument(TTMDocument document)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", document.getName());
		cv.put("TYPE", document.getType());
		cv.put("DESCRIPTION", document.getDescription());
		cv.put("STATUS", document.getStatus());
		cv.put("CREATED_AT", document.getCreatedAt());
		cv.put("CHANGED_AT", document.getChangedAt());
		cv.put("STRUCTURE", document.getStructure());
		
		// Matched by user, package and id; ENTITY is neither changed nor checked, and STRUCTURE is
		// overwritten from the object.
		mDatabase.update
		(
			"TTM_DOCUMENT",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(document.getUser().getId(), document.getPackage().getId(), document.getId())
		);
	}
	
	/**
	 * Same order as the other file-backed deletes: row, then deletion entry, then the file under
	 * the entity folder.
	 */
	public void deleteDocument(TTMDocument document)
	{
		mDatabase.delete
		(
			"TTM_DOCUMENT",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(document.getUser().getId(), document.getPackage().getId(), document.getEntity().getId(), document.getId())
		);

		// A document created strictly before the project's getSyncTablet2 value is logged as
		// "asset.document"; a newer one is not.
		if (document.getCreatedAt() < document.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(document.getProject(), document.getId(), "asset.document");

		// The path again depends only on the entity folder and the document's getFilename, not on
		// anything read from the database.
		String documentFilePath = TTGlobals.getEntityPath(document.getEntity()) + "/" + document.getFilename();
		
		TTGlobals.deleteDirectory(new File(documentFilePath));
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  REPORT  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMReport> getReports(TTMDataEntity ent)
	{
		List<TTMReport> reports = new ArrayList<TTMReport>();
		
		// Reports share the column layout of pictures and documents; no ORDER BY in this
		// unfiltered form.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_REPORT",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// The id goes into the constructor here, whereas the structure variant below uses the
			// four-argument constructor and then setId.
			TTMReport report = new TTMReport(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			report.setName(cursor.getString(1));
			report.setType(cursor.getString(2));
			report.setDescription(cursor.getString(3));
			report.setStatus(cursor.getInt(4));
			report.setCreatedAt(cursor.getLong(5));
			report.setChangedAt(cursor.getLong(6));
			report.setStructure(cursor.getString(7));
			
			reports.add(report);
		}
		
		cursor.close();
		
		return reports;
	}
	
	public List<TTMReport> getReports(TTMDataEntity ent, String structureId)
	{
		List<TTMReport> reports = new ArrayList<TTMReport>();
		
		// Oldest first; rows whose STRUCTURE is the given id or empty are returned.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_REPORT",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// The four-argument constructor is followed by setId from column 0, so the two report
			// reads differ in how the id is supplied.
			TTMReport report = new TTMReport(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			report.setId(cursor.getString(0));
			report.setName(cursor.getString(1));
			report.setType(cursor.getString(2));
			report.setDescription(cursor.getString(3));
			report.setStatus(cursor.getInt(4));
			report.setCreatedAt(cursor.getLong(5));
			report.setChangedAt(cursor.getLong(6));
			report.setStructure(cursor.getString(7));
			
			reports.add(report);
		}
		
		cursor.close();
		
		return reports;
	}
	
	/**
	 * Inserts every field the report reads return, plus the owning ids; STATUS is stored as an
	 * int.
	 */
	public void insertReport(TTMReport report)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", report.getId());
		cv.put("USER", report.getUser().getId());
		cv.put("PACKAGE", report.getPackage().getId());
		cv.put("PROJECT", report.getProject().getId());
		cv.put("ENTITY", report.getEntity().getId());
		cv.put("NAME", report.getName());
		cv.put("TYPE", report.getType());
		cv.put("DESCRIPTION", report.getDescription());
		cv.put("STATUS", report.getStatus());
		cv.put("CREATED_AT", report.getCreatedAt());
		cv.put("CHANGED_AT", report.getChangedAt());
		cv.put("STRUCTURE", report.getStructure());
		
		mDatabase.insert("TTM_REPORT", null, cv);
	}
	
	/**
	 * Returns nothing; the report's CREATED_AT is overwritten with the object's value, which
	 * deleteReport later compares.
	 */
	public void updateReport(TTMReport report)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", report.getName());
		cv.put("TYPE", report.getType());
		cv.put("DESCRIPTION", report.getDescription());
		cv.put("STATUS", report.getStatus());
		cv.put("CREATED_AT", report.getCreatedAt());
		cv.put("CHANGED_AT", report.getChangedAt());
		cv.put("STRUCTURE", report.getStructure());
		
		mDatabase.update
		(
			"TTM_REPORT",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(report.getUser().getId(), report.getPackage().getId(), report.getId())
		);
	}
	
	/**
	 * Deletes the report row matched by user, package, entity and id, then handles the deletion
	 * entry and the file.
	 */
	public void deleteReport(TTMReport report)
	{
		mDatabase.delete
		(
			"TTM_REPORT",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(report.getUser().getId(), report.getPackage().getId(), report.getEntity().getId(), report.getId())
		);

		// Report deletions compare against the project's getSyncTablet value, while the other
		// asset kinds use getSyncTablet2; an "asset.report" entry is written only when the report
		// was created strictly earlier.
		if (report.getCreatedAt() < report.getProject().getSyncTablet())
			TTGlobals.sTabtoolDB.insertDeletedEntity(report.getProject(), report.getId(), "asset.report");

		// Entity folder plus "/" plus getFilename, passed to TTGlobals.deleteDirectory below.
		String reportFilePath = TTGlobals.getEntityPath(report.getEntity()) + "/" + report.getFilename();
		
		TTGlobals.deleteDirectory(new File(reportFilePath));
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  AUDIO  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMAudio> getAudios(TTMDataEntity ent)
	{
		List<TTMAudio> audios = new ArrayList<TTMAudio>();
		
		// Audio rows use the shared eight-column layout; no ORDER BY in this unfiltered form.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_AUDIO",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// As with reports, the unfiltered read passes the id through the constructor rather
			// than through setId.
			TTMAudio audio = new TTMAudio(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			audio.setName(cursor.getString(1));
			audio.setType(cursor.getString(2));
			audio.setDescription(cursor.getString(3));
			audio.setStatus(cursor.getInt(4));
			audio.setCreatedAt(cursor.getLong(5));
			audio.setChangedAt(cursor.getLong(6));
			audio.setStructure(cursor.getString(7));
			
			audios.add(audio);
		}
		
		cursor.close();
		
		return audios;
	}
	
	public List<TTMAudio> getAudios(TTMDataEntity ent, String structureId)
	{
		List<TTMAudio> audios = new ArrayList<TTMAudio>();
		
		// Oldest first, with the usual STRUCTURE or '' rule, and a null structureId bound as the
		// text "null".
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_AUDIO",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// The structure variant builds the audio with the four-argument constructor and sets
			// the id afterwards from column 0.
			TTMAudio audio = new TTMAudio(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			audio.setId(cursor.getString(0));
			audio.setName(cursor.getString(1));
			audio.setType(cursor.getString(2));
			audio.setDescription(cursor.getString(3));
			audio.setStatus(cursor.getInt(4));
			audio.setCreatedAt(cursor.getLong(5));
			audio.setChangedAt(cursor.getLong(6));
			audio.setStructure(cursor.getString(7));
			
			audios.add(audio);
		}
		
		cursor.close();
		
		return audios;
	}
	
	/**
	 * Stores the owning user, package, project and entity ids alongside the eight fields getAudios
	 * reads back.
	 */
	public void insertAudio(TTMAudio audio)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", audio.getId());
		cv.put("USER", audio.getUser().getId());
		cv.put("PACKAGE", audio.getPackage().getId());
		cv.put("PROJECT", audio.getProject().getId());
		cv.put("ENTITY", audio.getEntity().getId());
		cv.put("NAME", audio.getName());
		cv.put("TYPE", audio.getType());
		cv.put("DESCRIPTION", audio.getDescription());
		cv.put("STATUS", audio.getStatus());
		cv.put("CREATED_AT", audio.getCreatedAt());
		cv.put("CHANGED_AT", audio.getChangedAt());
		cv.put("STRUCTURE", audio.getStructure());
		
		mDatabase.insert("TTM_AUDIO", null, cv);
	}
	
	/**
	 * Returns nothing; the ID and owning ids stay as they are, and STRUCTURE is replaced from the
	 * object.
	 */
	public void updateAudio(TTMAudio audio)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", audio.getName());
		cv.put("TYPE", audio.getType());
		cv.put("DESCRIPTION", audio.getDescription());
		cv.put("STATUS", audio.getStatus());
		cv.put("CREATED_AT", audio.getCreatedAt());
		cv.put("CHANGED_AT", audio.getChangedAt());
		cv.put("STRUCTURE", audio.getStructure());
		
		mDatabase.update
		(
			"TTM_AUDIO",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(audio.getUser().getId(), audio.getPackage().getId(), audio.getId())
		);
	}
	
	/**
	 * Removes the audio row first; the deletion entry and the file removal below run whether or
	 * not a row matched.
	 */
	public void deleteAudio(TTMAudio audio)
	{
		mDatabase.delete
		(
			"TTM_AUDIO",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(audio.getUser().getId(), audio.getPackage().getId(), audio.getEntity().getId(), audio.getId())
		);

		// Audio created strictly before the project's getSyncTablet2 value is logged as
		// "asset.audio".
		if (audio.getCreatedAt() < audio.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(audio.getProject(), audio.getId(), "asset.audio");

		// File path built the same way as for the other file-backed assets: entity folder, "/",
		// then getFilename.
		String audioFilePath = TTGlobals.getEntityPath(audio.getEntity()) + "/" + audio.getFilename();
		
		TTGlobals.deleteDirectory(new File(audioFilePath));
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  VIDEO  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMVideo> getVideos(TTMDataEntity ent)
	{
		List<TTMVideo> videos = new ArrayList<TTMVideo>();
		
		// Video rows use the shared eight-column layout; no ORDER BY in this unfiltered form.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_VIDEO",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// The id goes into the constructor here; the structure variant below uses setId
			// instead.
			TTMVideo video = new TTMVideo(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			video.setName(cursor.getString(1));
			video.setType(cursor.getString(2));
			video.setDescription(cursor.getString(3));
			video.setStatus(cursor.getInt(4));
			video.setCreatedAt(cursor.getLong(5));
			video.setChangedAt(cursor.getLong(6));
			video.setStructure(cursor.getString(7));
			
			videos.add(video);
		}
		
		cursor.close();
		
		return videos;
	}
	
	public List<TTMVideo> getVideos(TTMDataEntity ent, String structureId)
	{
		List<TTMVideo> videos = new ArrayList<TTMVideo>();
		
		// Oldest first; rows match when STRUCTURE equals the given id or is empty.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_VIDEO",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Four-argument constructor followed by setId from column 0.
			TTMVideo video = new TTMVideo(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			video.setId(cursor.getString(0));
			video.setName(cursor.getString(1));
			video.setType(cursor.getString(2));
			video.setDescription(cursor.getString(3));
			video.setStatus(cursor.getInt(4));
			video.setCreatedAt(cursor.getLong(5));
			video.setChangedAt(cursor.getLong(6));
			video.setStructure(cursor.getString(7));
			
			videos.add(video);
		}
		
		cursor.close();
		
		return videos;
	}
	
	/**
	 * The returned row id is dropped, as in the other insert methods.
	 */
	public void insertVideo(TTMVideo video)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", video.getId());
		cv.put("USER", video.getUser().getId());
		cv.put("PACKAGE", video.getPackage().getId());
		cv.put("PROJECT", video.getProject().getId());
		cv.put("ENTITY", video.getEntity().getId());
		cv.put("NAME", video.getName());
		cv.put("TYPE", video.getType());
		cv.put("DESCRIPTION", video.getDescription());
		cv.put("STATUS", video.getStatus());
		cv.put("CREATED_AT", video.getCreatedAt());
		cv.put("CHANGED_AT", video.getChangedAt());
		cv.put("STRUCTURE", video.getStructure());
		
		mDatabase.insert("TTM_VIDEO", null, cv);
	}
	
	/**
	 * Returns nothing; the owning ids are not updated and the row is matched by user, package and
	 * id.
	 */
	public void updateVideo(TTMVideo video)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", video.getName());
		cv.put("TYPE", video.getType());
		cv.put("DESCRIPTION", video.getDescription());
		cv.put("STATUS", video.getStatus());
		cv.put("CREATED_AT", video.getCreatedAt());
		cv.put("CHANGED_AT", video.getChangedAt());
		cv.put("STRUCTURE", video.getStructure());
		
		mDatabase.update
		(
			"TTM_VIDEO",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(video.getUser().getId(), video.getPackage().getId(), video.getId())
		);
	}
	
	/**
	 * Same three steps as the other file-backed deletes: row, optional deletion entry, file.
	 */
	public void deleteVideo(TTMVideo video)
	{
		mDatabase.delete
		(
			"TTM_VIDEO",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(video.getUser().getId(), video.getPackage().getId(), video.getEntity().getId(), video.getId())
		);

		// Video created strictly before the project's getSyncTablet2 value is logged as
		// "asset.video".
		if (video.getCreatedAt() < video.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(video.getProject(), video.getId(), "asset.video");
		
		// The file is removed right after the path is built, using the video's getFilename under
		// the entity folder.
		String videoFilePath = TTGlobals.getEntityPath(video.getEntity()) + "/" + video.getFilename();
		TTGlobals.deleteDirectory(new File(videoFilePath));
	}
	
	// ▶	▶▶▶▶▶▶▶▶▶▶▶  SIGNATURE  ◀◀◀◀◀◀◀◀◀◀◀◀
	
	public List<TTMSignature> getSignatures(TTMDataEntity ent)
	{
		List<TTMSignature> signatures = new ArrayList<TTMSignature>();
		
		// Signature rows use the shared eight-column layout; no ORDER BY in this unfiltered form.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_SIGNATURE",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// The id goes into the constructor; the structure variant sets it afterwards with
			// setId.
			TTMSignature signature = new TTMSignature(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			signature.setName(cursor.getString(1));
			signature.setType(cursor.getString(2));
			signature.setDescription(cursor.getString(3));
			signature.setStatus(cursor.getInt(4));
			signature.setCreatedAt(cursor.getLong(5));
			signature.setChangedAt(cursor.getLong(6));
			signature.setStructure(cursor.getString(7));
			
			signatures.add(signature);
		}
		
		cursor.close();
		
		return signatures;
	}
	
	public List<TTMSignature> getSignatures(TTMDataEntity ent, String structureId)
	{
		List<TTMSignature> signatures = new ArrayList<TTMSignature>();
		
		// Oldest first, with the usual STRUCTURE or '' rule.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_SIGNATURE",
			new String[] { "ID", "NAME", "TYPE", "DESCRIPTION", "STATUS", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Four-argument constructor followed by setId from column 0.
			TTMSignature signature = new TTMSignature(ent.getPackage().getUser(), ent.getPackage(), proj, ent);
			
			signature.setId(cursor.getString(0));
			signature.setName(cursor.getString(1));
			signature.setType(cursor.getString(2));
			signature.setDescription(cursor.getString(3));
			signature.setStatus(cursor.getInt(4));
			signature.setCreatedAt(cursor.getLong(5));
			signature.setChangedAt(cursor.getLong(6));
			signature.setStructure(cursor.getString(7));
			
			signatures.add(signature);
		}
		
		cursor.close();
		
		return signatures;
	}
	
	/**
	 * Counts every signature row for the entity across all structures, without building objects;
	 * queryNumEntries returns a long, which is narrowed to int.
	 */
	public int countSignatures(TTMDataEntity ent)
	{
		// The ids go in as a plain array rather than through selectionArgs, so they are bound
		// without the null-to-"null" conversion the other queries use.
		return (int) DatabaseUtils.queryNumEntries
		(
			mDatabase,
			"TTM_SIGNATURE",
			"USER=? AND PACKAGE=? AND ENTITY=?",
			new String[] { ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId() }
		);
	}
	
	/**
	 * Stores the owning ids plus the eight fields getSignatures reads back; countSignatures counts
	 * these rows by USER, PACKAGE and ENTITY.
	 */
	public void insertSignature(TTMSignature signature)
	{
		ContentValues cv = new ContentValues();

		cv.put("ID", signature.getId());
		cv.put("USER", signature.getUser().getId());
		cv.put("PACKAGE", signature.getPackage().getId());
		cv.put("PROJECT", signature.getProject().getId());
		cv.put("ENTITY", signature.getEntity().getId());
		cv.put("NAME", signature.getName());
		cv.put("TYPE", signature.getType());
		cv.put("DESCRIPTION", signature.getDescription());
		cv.put("STATUS", signature.getStatus());
		cv.put("CREATED_AT", signature.getCreatedAt());
		cv.put("CHANGED_AT", signature.getChangedAt());
		cv.put("STRUCTURE", signature.getStructure());

		mDatabase.insert("TTM_SIGNATURE", null, cv);
	}
	
	/**
	 * Returns nothing; the row is matched by user, package and id, and STRUCTURE is overwritten
	 * from the object.
	 */
	public void updateSignature(TTMSignature signature)
	{
		ContentValues cv = new ContentValues();

		cv.put("NAME", signature.getName());
		cv.put("TYPE", signature.getType());
		cv.put("DESCRIPTION", signature.getDescription());
		cv.put("STATUS", signature.getStatus());
		cv.put("CREATED_AT", signature.getCreatedAt());
		cv.put("CHANGED_AT", signature.getChangedAt());
		cv.put("STRUCTURE", signature.getStructure());

		mDatabase.update
		(
			"TTM_SIGNATURE",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(signature.getUser().getId(), signature.getPackage().getId(), signature.getId())
		);
	}
	
	/**
	 * Row delete first, then the deletion entry and the file removal.
	 */
	public void deleteSignature(TTMSignature signature)
	{
		mDatabase.delete
		(
			"TTM_SIGNATURE",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(signature.getUser().getId(), signature.getPackage().getId(), signature.getEntity().getId(), signature.getId())
		);

		// A signature created strictly before the project's getSyncTablet2 value is logged as
		// "asset.signature".
		if (signature.getCreatedAt() < signature.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(signature.getProject(), signature.getId(), "asset.signature");

		// File path is the entity folder, "/" and getFilename, handed to TTGlobals.deleteDirectory
		// next.
		String signatureFilePath = TTGlobals.getEntityPath(signature.getEntity()) + "/" + signature.getFilename();

		TTGlobals.deleteDirectory(new File(signatureFilePath));
	}

	// ▶	▶▶▶▶▶▶▶▶▶▶▶  MARKER  ◀◀◀◀◀◀◀◀◀◀◀◀

	public List<TTMMarker> getMarkers(TTMDataEntity ent)
	{
		List<TTMMarker> markers = new ArrayList<TTMMarker>();
		
		// Markers carry TEMPLATE and two position columns instead of TYPE and STATUS, so their
		// column indexes differ from the other asset kinds.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_MARKER",
			new String[] { "ID", "NAME", "DESCRIPTION", "TEMPLATE", "POSITION_X", "POSITION_Y", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ?",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId()),
			null,
			null,
			null,
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			// Both marker reads pass the id through the constructor; neither uses setId.
			TTMMarker marker = new TTMMarker(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			marker.setName(cursor.getString(1));
			marker.setDescription(cursor.getString(2));
			marker.setTemplate(cursor.getString(3));
			// POSITION_X and POSITION_Y are read as ints, so fractional values stored there would
			// be truncated.
			marker.setPositionX(cursor.getInt(4));
			marker.setPositionY(cursor.getInt(5));
			marker.setCreatedAt(cursor.getLong(6));
			marker.setChangedAt(cursor.getLong(7));
			marker.setStructure(cursor.getString(8));
			
			markers.add(marker);
		}
		
		cursor.close();
		
		return markers;
	}
	
	public List<TTMMarker> getMarkers(TTMDataEntity ent, String structureId)
	{
		List<TTMMarker> markers = new ArrayList<TTMMarker>();
		
		// Oldest first; rows match when STRUCTURE equals the given id or is empty.
		Cursor cursor = mDatabase.query
		(
			true,
			"TTM_MARKER",
			new String[] { "ID", "NAME", "DESCRIPTION", "TEMPLATE", "POSITION_X", "POSITION_Y", "CREATED_AT", "CHANGED_AT", "STRUCTURE" },
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND (STRUCTURE = ? OR STRUCTURE = '')",
			selectionArgs(ent.getPackage().getUser().getId(), ent.getPackage().getId(), ent.getId(), structureId),
			null,
			null,
			"CREATED_AT ASC",
			null
		);
		
		while (cursor.moveToNext())
		{
			TTMProject proj = ent instanceof TTMProject ? (TTMProject) ent : ((TTMFile) ent).getProject();
			TTMMarker marker = new TTMMarker(ent.getPackage().getUser(), ent.getPackage(), proj, ent, cursor.getString(0));
			
			marker.setName(cursor.getString(1));
			marker.setDescription(cursor.getString(2));
			marker.setTemplate(cursor.getString(3));
			marker.setPositionX(cursor.getInt(4));
			marker.setPositionY(cursor.getInt(5));
			marker.setCreatedAt(cursor.getLong(6));
			marker.setChangedAt(cursor.getLong(7));
			marker.setStructure(cursor.getString(8));
			
			markers.add(marker);
		}
		
		cursor.close();
		
		return markers;
	}
	
	/**
	 * Writes the template reference and the two integer positions along with the shared fields and
	 * owning ids.
	 */
	public void insertMarker(TTMMarker marker)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ID", marker.getId());
		cv.put("USER", marker.getUser().getId());
		cv.put("PACKAGE", marker.getPackage().getId());
		cv.put("PROJECT", marker.getProject().getId());
		cv.put("ENTITY", marker.getEntity().getId());
		cv.put("NAME", marker.getName());
		cv.put("DESCRIPTION", marker.getDescription());
		cv.put("TEMPLATE", marker.getTemplate());
		cv.put("POSITION_X", marker.getPositionX());
		cv.put("POSITION_Y", marker.getPositionY());
		cv.put("CREATED_AT", marker.getCreatedAt());
		cv.put("CHANGED_AT", marker.getChangedAt());
		cv.put("STRUCTURE", marker.getStructure());
		
		mDatabase.insert("TTM_MARKER", null, cv);
	}
	
	/**
	 * Rewrites all marker fields except the owning ids and returns how many rows changed, 0 when
	 * no marker has this user, package and id.
	 */
	public int updateMarker(TTMMarker marker)
	{
		ContentValues cv = new ContentValues();
	
		cv.put("NAME", marker.getName());
		cv.put("DESCRIPTION", marker.getDescription());
		cv.put("DESCRIPTION", marker.getDescription());
		cv.put("TEMPLATE", marker.getTemplate());
		cv.put("POSITION_X", marker.getPositionX());
		cv.put("POSITION_Y", marker.getPositionY());
		cv.put("CREATED_AT", marker.getCreatedAt());
		cv.put("CHANGED_AT", marker.getChangedAt());
		cv.put("STRUCTURE", marker.getStructure());
		
		return mDatabase.update
		(
			"TTM_MARKER",
			cv,
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ID = ?",
			selectionArgs(marker.getUser().getId(), marker.getPackage().getId(), marker.getId())
		);
	}
	
	/**
	 * Markers have no file, so deletion is just the row plus an optional deletion entry.
	 */
	public void deleteMarker(TTMMarker marker)
	{
		mDatabase.delete
		(
			"TTM_MARKER",
			"USER = ? " +
			"AND PACKAGE = ? " +
			"AND ENTITY = ? " +
			"AND ID = ?",
			selectionArgs(marker.getUser().getId(), marker.getPackage().getId(), marker.getEntity().getId(), marker.getId())
		);

		// A marker created strictly before the project's getSyncTablet2 value is logged under the
		// kind "asset.pin".
		if (marker.getCreatedAt() < marker.getProject().getSyncTablet2())
			TTGlobals.sTabtoolDB.insertDeletedEntity(marker.getProject(), marker.getId(), "asset.pin");
	}
}
