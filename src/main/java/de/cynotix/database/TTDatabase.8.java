package de.cynotix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMFileFolder;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the TTM_ tables through mDatabase. The deadline and appointment readers join
 * TTM_ATOM with the TTC_ATTRIBUTE tables.
 */
public class TTDatabase {

	private SQLiteDatabase mDatabase;

	private static String mDBName;
	private static int mDBVersion;

	/**
	 * One deadline, built from several atom rows of a 'deadline' attribute group. Sorting puts the
	 * earliest deadline first.
	 */
	public class Deadline implements Comparable<Deadline> {
		
		private String instance;
		private long deadline = 0;
		private boolean active = true;
		private String remark = "";

		private Deadline() {}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public long getDeadline() {
			return deadline;
		}

		public void setDeadline(long deadline) {
			this.deadline = deadline;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getInstance() {
			return instance;
		}

		public void setInstance(String instance) {
			this.instance = instance;
		}

		@Override
		public int compareTo(Deadline another) {
			if(this.getDeadline() > another.getDeadline()) {
				return 1;
			}
			if(this.getDeadline() < another.getDeadline()) {
				return -1;
			}
			return 0;
		}
	}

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
		mDatabase.delete("TTM_FILE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_FOLDER", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_ATOM", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_INSTANCE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_RELATION", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_NOTIFICATION", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_DELETED_ENTITY", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_NOTE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_DOCUMENT", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_REPORT", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_PICTURE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_SIGNATURE", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_MARKER", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_AUDIO", "USER = ? AND ID = ?", args);
		mDatabase.delete("TTM_VIDEO", "USER = ? AND ID = ?", args);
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

	/**
	 * mDBName and mDBVersion must be set before the first getDatabaseHelper call, because the
	 * constructor reads them.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static DatabaseHelper instance;

		public DatabaseHelper(Context context) {
			super(context, mDBName, null, mDBVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			System.out.println("Database onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			System.out.println("Database onUpdate");
			System.out.println(oldVersion);
			System.out.println(newVersion);
		}

		/**
		 * Synchronized so concurrent callers share one helper. The context of the first call is
		 * the one kept.
		 */
		public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
			if (instance == null) {
				instance = new DatabaseHelper(context);
			}
			return instance;
		}
	}
}
