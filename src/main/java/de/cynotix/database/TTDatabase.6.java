package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCRelationType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMRelation;
import de.cynotix.project.TTMUser;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************************************************************************
 * SQLlite Schnittstelle zum lesen, ändern, einfügen und löschen von tabtool Datensätzen.
 **************************************************************************************************/
 
public class TTDatabase 
{

   /**
    * The single handle behind every query here. No method in this class opens or closes it; each
    * method closes only the cursors it creates.
    */
   private SQLiteDatabase  mDatabase;
   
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
}
