package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCRelationType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMRelationFile;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTConditional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class TTDatabase
{
    private SQLiteDatabase mDatabase;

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
}
