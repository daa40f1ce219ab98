package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTConditional;
import de.cynotix.utils.TTFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for users, packages and projects on one SQLite database. Every query is scoped by
 * user id, and most also by package id. Each cursor is closed before the method returns.
 */
public class TTDatabase {

	private SQLiteDatabase mDatabase;

	/*******************************************
	 * 
	 * METHODS: counting
	 * 
	 *******************************************/

	public int countNewProjects(TTMUser user) {
		// Counts the user's projects in STATE 0 across all packages. The long count is narrowed to
		// int.
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_PROJECT", "USER=? AND STATE=0",
				new String[] { user.getId() });
	}

	public int countNewProjects(TTMPackage ttPackage) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_PROJECT", "USER=? AND PACKAGE=? AND STATE=0",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId() });
	}

	public int countAssets(TTMProject project, String status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_FILE_ASSET",
				"USER=? AND PACKAGE=? AND PROJECT=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						status });
	}

	public int countFolderFiles(TTMProject project, TTCFolder folder) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND FOLDER=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						folder.getId() });
	}

	public int countFolderColorFiles(TTMProject project, TTCFolder folder, int status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND FOLDER=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						folder.getId(), String.valueOf(status) });
	}

	public int countFolderFileTypes(TTMPackage ttPackage, TTCFolder folder) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTC_FILE_TYPE", "USER=? AND PACKAGE=? AND FOLDER=?",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId(), folder.getId() });
	}

	public int countFileTypeFiles(TTMProject project, TTCFileType type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND TYPE=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						type.getId() });
	}

	public int countFileTypeColorFiles(TTMProject project, TTCFileType type, int status) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_FILE",
				"USER=? AND PACKAGE=? AND PROJECT=? AND TYPE=? AND STATUS=?",
				new String[] { project.getPackage().getUser().getId(), project.getPackage().getId(), project.getId(),
						type.getId(), String.valueOf(status) });
	}

	/**
	 * Counts relations touching uuid from either side. It matches rows where uuid is the SUPER and
	 * type is the SUB_TYPE, or rows where uuid is the UUID and type is the SUPER_TYPE.
	 */
	public int countUserCrossReferenced(TTMUser user, TTMPackage ttPackage, String uuid, String type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_RELATION",
				"USER=? AND PACKAGE=? AND ((SUPER=? AND SUB_TYPE=?) OR (UUID=? AND SUPER_TYPE=?))",
				new String[] { user.getId(), ttPackage.getId(), uuid, type, uuid, type });
	}

	/**
	 * Counts the pair in either direction. Either otherUuid is the SUPER and uuid the UUID with
	 * the given SUB_TYPE, or otherUuid is the UUID and uuid the SUPER with the given SUPER_TYPE.
	 * The type argument is bound twice, once per branch.
	 */
	public int countUserCrossReferenced(TTMUser user, TTMPackage ttPackage, String uuid, String otherUuid,
			String type) {
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTV_RELATION",
				"USER=? AND PACKAGE=? AND ((SUPER=? AND UUID=? AND SUB_TYPE=?) OR (UUID=? AND SUPER=? AND SUPER_TYPE=?))",
				new String[] { user.getId(), ttPackage.getId(), otherUuid, uuid, type, otherUuid, uuid, type });
	}

	public int countUnreadNotifications(TTMPackage ttPackage) {
		// A notification is unread only when its READ column equals the text "false".
		return (int) DatabaseUtils.queryNumEntries(mDatabase, "TTM_NOTIFICATION", "USER=? AND PACKAGE=? AND READ=?",
				new String[] { ttPackage.getUser().getId(), ttPackage.getId(), "false" });
	}

	public int countStructureDisplayConditions(TTMPackage ttPackage, TTMDataEntity entity, String condition) {
		// The condition is wrapped in % on both sides, so this is a substring match. For example,
		// a condition "a1" also matches a stored "xa1y". Any % or _ inside the condition acts as a
		// LIKE wildcard. Only the row count is used.
		Cursor cursor = mDatabase.rawQuery(
				"SELECT ID FROM TTC_STRUCTURE WHERE USER = ? AND PACKAGE = ? AND Entity = ? AND DISPLAY_CONDITION  LIKE ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(entity.getConfig().getId()), "%" + condition + "%" });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public int countAttributeDisplayConditions(TTMPackage ttPackage, String condition) {
		Cursor cursor = mDatabase.rawQuery(
				"SELECT ID FROM TTC_ATTRIBUTE WHERE USER = ? AND PACKAGE = ? AND DISPLAY_CONDITION  LIKE ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()),
						"%" + condition + "%" });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// "sub" counts relations by their sub uuid, anything else by their super uuid
	public int countCrRelation(TTMPackage ttPackage, String relation, String direction, String uuid) {
		// direction must not be null. Any value other than "sub" counts by SUPER.
		return (int) (direction.equals("sub")
				? DatabaseUtils.queryNumEntries(mDatabase, "TTM_RELATION",
						"USER=? AND PACKAGE=? AND RELATION=? AND UUID=?",
						new String[] { ttPackage.getUser().getId(), ttPackage.getId(), relation, uuid })
				: DatabaseUtils.queryNumEntries(mDatabase, "TTM_RELATION",
						"USER=? AND PACKAGE=? AND RELATION=? AND SUPER=?",
						new String[] { ttPackage.getUser().getId(), ttPackage.getId(), relation, uuid }));
	}

	/*******************************************
	 * 
	 * METHODS: user
	 * 
	 *******************************************/

	public TTMUser getActiveUser() {
		// A user is returned only when exactly one row has ACTIVE = 1. With zero or several active
		// rows the result is null.
		Cursor cursor = mDatabase.query(true, "TTM_USER", new String[] { "ID", "EMAIL", "PASSWORD", "SESSION", "ACTIVE" },
				"ACTIVE =1", null, null, null, null, null);
		TTMUser user;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			user = new TTMUser(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
			user.setActive(cursor.getInt(4) == 1);
		} else {
			user = null;
		}
		cursor.close();
		return user;
	}

	/**
	 * Finds the entity whose atom VALUE equals the user's e-mail. It returns an empty string, not
	 * null, when there is no match or more than one.
	 */
	public String getActiveUserID(TTMUser user, TTMPackage ttPackage) {
		Cursor cursor = mDatabase.query(true, "TTM_ATOM", new String[] { "ENTITY" },
				"USER =? AND PACKAGE = ? AND VALUE =?",
				new String[] { String.valueOf(user.getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(user.getEmail()) },
				null, null, null, null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			String entityId = cursor.getString(0);
			cursor.close();
			return entityId;
		}
		cursor.close();
		return "";
	}

	public void saveUser(TTMUser user) {
		ContentValues values = new ContentValues();
		values.put("ID", user.getId());
		values.put("EMAIL", user.getEmail());
		values.put("PASSWORD", user.getPassword());
		values.put("SESSION", user.getSession());
		values.put("ACTIVE", Integer.valueOf(user.isActive() ? 1 : 0));
		// Saving a user whose ID already exists replaces the whole row instead of failing.
		mDatabase.insertWithOnConflict("TTM_USER", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteUser(TTMUser user) {
		// The user's config is deleted first, then its projects.
		TTGlobals.sTabtoolDB.mDBConfig.deleteConfig(user);
		deleteProjects(user);
	}

	/*******************************************
	 * 
	 * METHODS: package
	 * 
	 *******************************************/

	public TTMPackage getPackage(TTMUser user, String packageId) {
		// Returns null unless exactly one row matches the user and id.
		Cursor cursor = mDatabase.query(true, "TTM_PACKAGE", new String[] { "ID", "NAME", "URL", "SYNCING" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(packageId) },
				null, null, null, null);
		TTMPackage ttPackage;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			ttPackage = new TTMPackage(user);
			ttPackage.setId(cursor.getString(0));
			ttPackage.setName(cursor.getString(1));
			ttPackage.setUrl(cursor.getString(2));
			ttPackage.setSyncing(cursor.getInt(3) == 1);
		} else {
			ttPackage = null;
		}
		cursor.close();
		return ttPackage;
	}

	public List<TTMPackage> getPackages(TTMUser user) {
		List<TTMPackage> packages = new ArrayList<TTMPackage>();
		// Sorted by name, ignoring case.
		Cursor cursor = mDatabase.query(true, "TTM_PACKAGE", new String[] { "ID", "NAME", "URL", "SYNCING" },
				"USER = ?", new String[] { String.valueOf(user.getId()) }, null, null, "NAME COLLATE NOCASE ASC",
				null);
		while (cursor.moveToNext()) {
			TTMPackage ttPackage = new TTMPackage(user);
			ttPackage.setId(cursor.getString(0));
			ttPackage.setName(cursor.getString(1));
			ttPackage.setUrl(cursor.getString(2));
			ttPackage.setSyncing(cursor.getInt(3) == 1);
			packages.add(ttPackage);
		}
		cursor.close();
		return packages;
	}

	public long insertPackage(TTMPackage ttPackage) {
		// The package directory is created before the row is inserted and stays even if the insert
		// fails. The result is the new row id, or -1 when the insert fails.
		TTFile file = new TTFile(TTGlobals.getPackagePath(ttPackage));
		if (!file.exists()) {
			file.mkdirs();
		}
		ContentValues values = new ContentValues();
		values.put("ID", ttPackage.getId());
		values.put("USER", ttPackage.getUser().getId());
		values.put("NAME", ttPackage.getName());
		values.put("URL", ttPackage.getUrl());
		values.put("SYNCING", Integer.valueOf(ttPackage.isSyncing() ? 1 : 0));
		return mDatabase.insert("TTM_PACKAGE", null, values);
	}

	public int updatePackage(TTMPackage ttPackage) {
		ContentValues values = new ContentValues();
		values.put("USER", ttPackage.getUser().getId());
		values.put("NAME", ttPackage.getName());
		values.put("URL", ttPackage.getUrl());
		values.put("SYNCING", Integer.valueOf(ttPackage.isSyncing() ? 1 : 0));
		// ID is not among the values, so a package keeps its id. Returns the number of rows
		// changed, 0 when no row matches.
		return mDatabase.update("TTM_PACKAGE", values, "USER =? AND ID = ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) });
	}

	public void deletePackage(TTMPackage ttPackage) {
		TTGlobals.sTabtoolDB.mDBConfig.deleteConfig(ttPackage);
		deleteProjects(ttPackage);
	}

	/*******************************************
	 * 
	 * METHODS: project
	 * 
	 *******************************************/

	public List<TTMProject> getProjects(TTMPackage ttPackage) {
		List<TTMProject> projects = new ArrayList<TTMProject>();
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ?",
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) },
				null, null, "NAME ASC", null);
		while (cursor.moveToNext()) {
			TTMProject project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			boolean selectable = true;
			project.setName(cursor.getString(1));
			// The config comes from the package's project type, not from the row, so every project
			// of one package gets the same config.
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
			// The project is added before its status is read. The setters below still change the
			// listed object, because the list holds the same reference.
			projects.add(project);
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				// The status atom's value must parse as an int, or a NumberFormatException leaves
				// this method. Projects without a status atom are not passed to setSelectable
				// here.
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				// the status attribute's edit condition decides whether the project can be selected
				if (config.getEditCondition() != null) {
					selectable = conditional.evaluateCondition(config.getEditCondition());
				}
				if (!selectable) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return projects;
	}

	public List<TTMProject> getProjects(TTMPackage ttPackage, int state) {
		List<TTMProject> projects = new ArrayList<TTMProject>();
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ? AND STATE = " + state,
				new String[] { String.valueOf(ttPackage.getUser().getId()), String.valueOf(ttPackage.getId()) },
				null, null, "NAME ASC", null);
		while (cursor.moveToNext()) {
			TTMProject project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			boolean selectable = true;
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getLong(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
			projects.add(project);
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				if (config.getEditCondition() != null) {
					selectable = conditional.evaluateCondition(config.getEditCondition());
				}
				if (!selectable) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return projects;
	}

	public TTMProject getProject(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "PACKAGE", "USER_CONTACT" },
				"USER =? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		TTMProject project = null;
		// Unlike the other lookups, this takes the first row even when several match. The package
		// is loaded from the row's PACKAGE column, so the caller needs no package.
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
			TTMPackage ttPackage = TTGlobals.sTabtoolDB.getPackage(user, cursor.getString(10));
			project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getInt(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(11));
			TTConditional conditional = new TTConditional(project, project, null);
			TTMAtom statusAtom = getAtomByType(project, project, "status");
			if (statusAtom != null) {
				project.setStatus(Integer.parseInt(statusAtom.getValue()));
				project.setSelectable(true);
				TTCAttribute config = statusAtom.getConfig();
				// Same rule as in the list loaders: with a status atom the project is selectable
				// unless an edit condition exists and evaluates false.
				if (config.getEditCondition() != null && !conditional.evaluateCondition(config.getEditCondition())) {
					project.setSelectable(false);
				}
			}
		}
		cursor.close();
		return project;
	}

	public TTMProject getProject(TTMUser user, TTMPackage ttPackage, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT",
				new String[] { "ID", "NAME", "TYPE", "SIZE", "SYNC_SRV", "SYNC_TAB", "STATE", "SYNCING", "CREATED_AT",
						"CHANGED_AT", "USER_CONTACT" },
				"USER =? AND PACKAGE = ? AND ID = ?",
				new String[] { String.valueOf(user.getId()), String.valueOf(ttPackage.getId()),
						String.valueOf(projectId) },
				null, null, null, null);
		TTMProject project;
		// This variant builds the project without reading the status atom, so status and
		// selectability are left as the constructor sets them.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			project = new TTMProject(ttPackage);
			project.setId(cursor.getString(0));
			project.setName(cursor.getString(1));
			project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(ttPackage));
			project.setSize(cursor.getInt(3));
			project.setSyncServer(cursor.getLong(4));
			project.setSyncTablet(cursor.getLong(5));
			project.setState(cursor.getInt(6));
			project.setSyncing(cursor.getInt(7) == 1);
			project.setCreatedAt(cursor.getLong(8));
			project.setChangedAt(cursor.getLong(9));
			project.setUserContact(cursor.getString(10));
		} else {
			project = null;
		}
		cursor.close();
		return project;
	}

	/**
	 * Returns 0 when the project is missing or matches more than once.
	 */
	public long getProjectSyncSrv(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT", new String[] { "SYNC_SRV" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		long syncServer;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			syncServer = cursor.getLong(0);
		} else {
			syncServer = 0L;
		}
		cursor.close();
		return syncServer;
	}

	/**
	 * Returns 0 when the project is missing or matches more than once.
	 */
	public long getProjectSyncTab(TTMUser user, String projectId) {
		Cursor cursor = mDatabase.query(true, "TTM_PROJECT", new String[] { "SYNC_TAB" },
				"USER = ? AND ID = ?", new String[] { String.valueOf(user.getId()), String.valueOf(projectId) },
				null, null, null, null);
		long syncTablet;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			syncTablet = cursor.getLong(0);
		} else {
			syncTablet = 0L;
		}
		cursor.close();
		return syncTablet;
	}

	public void insertProject(TTMProject project) {
		ContentValues values = new ContentValues();
		values.put("ID", project.getId());
		values.put("USER", project.getPackage().getUser().getId());
		values.put("PACKAGE", project.getPackage().getId());
		values.put("NAME", project.getName());
		values.put("SIZE", Long.valueOf(project.getSize()));
		values.put("SYNC_SRV", Long.valueOf(project.getSyncServer()));
		values.put("SYNC_TAB", Long.valueOf(project.getSyncTablet()));
		values.put("STATE", Integer.valueOf(project.getState()));
		values.put("SYNCING", Integer.valueOf(project.isSyncing() ? 1 : 0));
		values.put("CREATED_AT", Long.valueOf(project.getCreatedAt()));
		// CHANGED_AT always gets the current timestamp. CREATED_AT keeps the project's own value.
		values.put("CHANGED_AT", Long.valueOf(TTGlobals.getTimestamp()));
		values.put("USER_CONTACT", project.getUserContact());
		mDatabase.insert("TTM_PROJECT", null, values);
		// The project directory is created after the row insert.
		TTFile file = new TTFile(TTGlobals.getEntityPath(project));
		if (!file.exists()) {
			file.mkdirs();
		}
	}
}
