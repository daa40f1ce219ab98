package de.cynotix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the TTM_ and TTV_ tables to model objects. Every query is scoped by user and package, and
 * most also by entity.
 */
public class TTDatabase {

    private SQLiteDatabase mDatabase;

    /**
     * Writes the instance with CONFLICT_REPLACE, so saving an existing ID overwrites its row.
     */
    public void saveInstance(TTMInstance instance) {
        ContentValues values = new ContentValues();
        values.put("ID", instance.getId());
        values.put("USER", instance.getUser().getId());
        values.put("PACKAGE", instance.getPackage().getId());
        values.put("PROJECT", instance.getProject().getId());
        values.put("ENTITY", instance.getEntity().getId());
        values.put("ATTRIBUTE_GROUP", instance.getAttributeGroup().getId());
        mDatabase.insertWithOnConflict("TTM_INSTANCE", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteInstance(TTMInstance instance) {
        mDatabase.delete("TTM_INSTANCE", "USER = ? AND PACKAGE = ? AND ID = ?", new String[]{String.valueOf(instance.getUser().getId()), String.valueOf(instance.getPackage().getId()), String.valueOf(instance.getId())});
        // The instance row is deleted first, and its atoms are loaded and removed one by one
        // through TTMAtom.delete. This replaces a single bulk DELETE on TTM_ATOM, so any per-atom
        // handling in delete runs for each one.
        List<TTMAtom> atoms = TTGlobals.sTabtoolDB.getAtoms(instance.getUser(), instance.getPackage(), instance.getProject(), instance.getEntity(), instance);
        for (TTMAtom atom : atoms) {
            atom.delete();
        }
    }

    /**
     * Atoms come back oldest first by CREATED_AT. Their attribute config is not filled in here,
     * unlike in the getAtom overloads.
     */
    public List<TTMAtom> getAtoms(TTMUser user, TTMPackage pkg, TTMProject project, TTMDataEntity entity, TTMInstance instance) {
        List<TTMAtom> atoms = new ArrayList<TTMAtom>();
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND INSTANCE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId())}, null, null, "CREATED_AT ASC", null);
        while (tmp.moveToNext()) {
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            atoms.add(atom);
        }
        tmp.close();
        return atoms;
    }

    /**
     * When several rows match, the one with the earliest CREATED_AT is used. No match returns
     * null. The TTCAttribute is built from CID at index 5 and NAME at index 7.
     */
    public TTMAtom getAtom(TTMProject project, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        TTMAtom retAtom = null;
        tmp.getCount();
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            // All three JSON fields share one try block. If the display condition fails to parse,
            // the edit condition and conditional lists are skipped too. An empty string means the
            // field is absent and is never parsed.
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // Trigger sync is set outside the try, so it is filled even when a JSON field could
            // not be parsed.
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    public String getAtomValue(TTMProject project, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        String value = "";
        // The value is returned only for exactly one matching row. Several rows give "" just as no
        // row does. getAtomValueString instead takes the earliest row.
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            value = tmp.getString(0);
        }
        tmp.close();
        return value;
    }

    /**
     * This works like the attribute-name lookup but also filters on INSTANCE and on the attribute
     * config's ID, and takes the earliest row if several match.
     */
    public TTMAtom getAtom(TTMProject project, TTMDataEntity entity, TTMInstance instance, TTCAttribute attribute) {
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ENTITY = ? AND INSTANCE = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(project.getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId()), String.valueOf(attribute.getId())}, null, null, "CREATED_AT ASC", null);
        TTMAtom retAtom = null;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    public List<TTMAtom> getCopyAtoms(TTMProject project, TTMDataEntity entity, TTMInstance instance) {
        List<TTMAtom> atoms = new ArrayList<TTMAtom>();
        // Unlike getAtoms, this filter has no PROJECT column. It matches the instance's atoms in
        // every project of the package, and each atom is attached to the given project.
        Cursor tmp = mDatabase.query(true, "TTV_ATTRIBUTE", new String[]{"ID", "INSTANCE", "VALUE", "CREATED_AT", "CHANGED_AT", "CID", "ATTRIBUTE_GROUP", "NAME", "TYPE", "LIST", "DEFAULT_VALUE", "DISPLAY_CONDITION", "EDIT_CONDITION", "TRIGGER_SYNC", "CONDITIONAL_LISTS"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND INSTANCE = ?", new String[]{String.valueOf(project.getPackage().getUser().getId()), String.valueOf(project.getPackage().getId()), String.valueOf(entity.getId()), String.valueOf(instance.getId())}, null, null, "CREATED_AT ASC", null);
        while (tmp.moveToNext()) {
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            atoms.add(atom);
        }
        tmp.close();
        return atoms;
    }

    public TTMAtom getAtomByType(TTMProject project, TTMDataEntity entity, String type) {
        // TTC_ATTRIBUTE is joined only to filter on the attribute's configured TYPE. Instance and
        // project are not part of the filter.
        String query = "SELECT DISTINCT TTV_ATTRIBUTE.ID, TTV_ATTRIBUTE.INSTANCE, " +
                "TTV_ATTRIBUTE.VALUE, TTV_ATTRIBUTE.CREATED_AT, TTV_ATTRIBUTE.CHANGED_AT, TTV_ATTRIBUTE.CID, " +
                "TTV_ATTRIBUTE.ATTRIBUTE_GROUP, TTV_ATTRIBUTE.NAME, TTV_ATTRIBUTE.TYPE, TTV_ATTRIBUTE.LIST, " +
                "TTV_ATTRIBUTE.DEFAULT_VALUE, TTV_ATTRIBUTE.DISPLAY_CONDITION, TTV_ATTRIBUTE.EDIT_CONDITION, " +
                "TTV_ATTRIBUTE.TRIGGER_SYNC, TTV_ATTRIBUTE.CONDITIONAL_LISTS  "
                + "FROM TTC_ATTRIBUTE INNER JOIN TTV_ATTRIBUTE "
                + "ON TTV_ATTRIBUTE.ATTRIBUTE = TTC_ATTRIBUTE.ID "
                + "WHERE TTV_ATTRIBUTE.USER=? AND TTV_ATTRIBUTE.PACKAGE=? AND TTC_ATTRIBUTE.TYPE=? "
                + "AND TTV_ATTRIBUTE.ENTITY=?";

        Cursor tmp = mDatabase.rawQuery(query, new String[]{project.getPackage().getUser().getId(), project.getPackage().getId(), type, entity.getId()});

        TTMAtom retAtom = null;
        tmp.getCount();
        // An atom is returned only when exactly one row matches. Zero or several matches both give
        // null.
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            TTMAtom atom = new TTMAtom(project, entity);
            atom.setId(tmp.getString(0));
            atom.setInstance(tmp.getString(1));
            atom.setValue(tmp.getString(2));
            atom.setCreatedAt(tmp.getLong(3));
            atom.setChangedAt(tmp.getLong(4));
            TTCAttribute config = new TTCAttribute(tmp.getString(5), tmp.getString(7));
            config.setGroup(tmp.getString(6));
            config.setType(tmp.getString(8));
            config.setList(tmp.getString(9));
            config.setDefaultValue(tmp.getString(10));
            try {
                if (!tmp.getString(11).equals("")) {
                    config.setDisplayCondition(new JSONObject(tmp.getString(11)));
                }
                if (!tmp.getString(12).equals("")) {
                    config.setEditCondition(new JSONObject(tmp.getString(12)));
                }
                if (!tmp.getString(14).equals("")) {
                    config.setConditionalLists(new JSONArray(tmp.getString(14)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            config.setTriggerSync(tmp.getString(13));
            atom.setConfig(config);
            retAtom = atom;
        }

        tmp.close();
        return retAtom;
    }

    /**
     * The earliest matching VALUE is returned, or "" when no row exists.
     */
    public String getAtomValueString(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        String value = "";
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            value = tmp.getString(0);
        }

        tmp.close();
        return value;
    }

    public int getAtomValueBoolean(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        int value = -1;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            // This is tri-state: -1 when no row exists, 1 only for the exact lowercase text
            // "true", and 0 for any other stored text.
            if (tmp.getString(0).equals("true")) {
                value = 1;
            } else {
                value = 0;
            }
        }

        tmp.close();
        return value;
    }

    public long getAtomValueLong(TTMUser user, TTMPackage pkg, TTMDataEntity entity, String attribute) {
        Cursor tmp = mDatabase.query(true, "TTM_ATOM", new String[]{"VALUE"}, "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ATTRIBUTE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId()), String.valueOf(entity.getId()), String.valueOf(attribute)}, null, null, "CREATED_AT ASC", null);
        long value = 0;
        if (tmp.getCount() >= 1) {
            tmp.moveToFirst();
            // VALUE must hold a decimal long, or Long.valueOf throws NumberFormatException. A
            // missing row gives 0, which cannot be told apart from a stored "0".
            value = Long.valueOf(tmp.getString(0));
        }

        tmp.close();
        return value;
    }

    public void saveAtom(TTMAtom atom) {
        ContentValues values = new ContentValues();
        values.put("ID", atom.getId());
        values.put("USER", atom.getProject().getPackage().getUser().getId());
        values.put("PACKAGE", atom.getProject().getPackage().getId());
        values.put("PROJECT", atom.getProject().getId());
        values.put("ENTITY", atom.getEntity().getId());
        values.put("INSTANCE", atom.getInstance());
        values.put("ATTRIBUTE", atom.getConfig().getId());
        values.put("VALUE", atom.getValue());
        values.put("CREATED_AT", atom.getCreatedAt());
        values.put("CHANGED_AT", atom.getChangedAt());
        // CONFLICT_REPLACE removes any row that clashes on a unique key and writes this one. A
        // second save of the same atom therefore updates it instead of failing.
        mDatabase.insertWithOnConflict("TTM_ATOM", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertAtom(TTMAtom atom) {
        ContentValues values = new ContentValues();
        values.put("ID", atom.getId());
        values.put("USER", atom.getProject().getPackage().getUser().getId());
        values.put("PACKAGE", atom.getProject().getPackage().getId());
        values.put("PROJECT", atom.getProject().getId());
        values.put("ENTITY", atom.getEntity().getId());
        values.put("INSTANCE", atom.getInstance());
        values.put("ATTRIBUTE", atom.getConfig().getId());
        values.put("VALUE", atom.getValue());
        values.put("CREATED_AT", atom.getCreatedAt());
        values.put("CHANGED_AT", atom.getChangedAt());
        // Plain insert does not replace. On a constraint conflict SQLiteDatabase.insert returns -1
        // and the row is not written, which saveAtom avoids.
        mDatabase.insert("TTM_ATOM", null, values);
    }

    public void deleteAtom(TTMAtom atom) {
        mDatabase.delete("TTM_ATOM", "USER = ? AND PACKAGE = ? AND ENTITY = ? AND ID = ?", new String[]{String.valueOf(atom.getProject().getPackage().getUser().getId()), String.valueOf(atom.getProject().getPackage().getId()), String.valueOf(atom.getEntity().getId()), String.valueOf(atom.getId())});
        // Only atoms created strictly before the project's getSyncTablet time get a deleted-entity
        // entry of kind "attribute". With CREATED_AT 1000 and a sync time of 2000 the entry is
        // written, but at 2000 or later it is not. The TTM_ATOM row is removed in either case.
        if (atom.getCreatedAt() < atom.getProject().getSyncTablet()) {
            TTGlobals.sTabtoolDB.insertDeletedEntity(atom.getProject(), atom.getId(), "attribute");
        }
    }

    public TTMNotification getNotification(TTMUser user, String id) {
        TTMNotification notif = null;
        // The column order differs from getNotifications: PACKAGE is at 1 and ACTION at 6. The
        // result is filled only when exactly one row matches.
        Cursor tmp = mDatabase.query(true, "TTM_NOTIFICATION", new String[]{"ID", "PACKAGE", "PROJECT", "TITLE", "TEXT", "READ", "ACTION", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND ID = ?", new String[]{String.valueOf(user.getId()), String.valueOf(id)}, null, null, null, null);
        if (tmp.getCount() == 1) {
            tmp.moveToFirst();
            try {
                // The package and project are resolved through separate lookups on
                // TTGlobals.sTabtoolDB for each notification.
                TTMPackage pkg = TTGlobals.sTabtoolDB.getPackage(user, tmp.getString(1));
                notif = new TTMNotification(tmp.getString(0), user, pkg, TTGlobals.sTabtoolDB.getProject(user, pkg, tmp.getString(2)), tmp.getString(3), tmp.getString(4), new JSONObject(tmp.getString(6)));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            notif.setRead(tmp.getString(5));
            notif.setCreatedAt(tmp.getLong(7));
            notif.setChangedAt(tmp.getLong(8));
        }

        tmp.close();
        return notif;
    }

    public List<TTMNotification> getNotifications(TTMUser user, TTMPackage pkg) {
        List<TTMNotification> notifications = new ArrayList<TTMNotification>();
        // Notifications are listed newest first. In this column list PROJECT is at 1 and ACTION at
        // 5.
        Cursor tmp = mDatabase.query(true, "TTM_NOTIFICATION", new String[]{"ID", "PROJECT", "TITLE", "TEXT", "READ", "ACTION", "CREATED_AT", "CHANGED_AT"}, "USER = ? AND PACKAGE = ?", new String[]{String.valueOf(user.getId()), String.valueOf(pkg.getId())}, null, null, "CREATED_AT DESC", null);
        while (tmp.moveToNext()) {
            TTMNotification notif = null;
            try {
                notif = new TTMNotification(tmp.getString(0), user, pkg, TTGlobals.sTabtoolDB.getProject(user, pkg, tmp.getString(1)), tmp.getString(2), tmp.getString(3), new JSONObject(tmp.getString(5)));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            notif.setRead(tmp.getString(4));
            notif.setCreatedAt(tmp.getLong(6));
            notif.setChangedAt(tmp.getLong(7));
            notifications.add(notif);
        }
        tmp.close();
        return notifications;
    }

    public int updateNotification(TTMNotification notification) {
        ContentValues values = new ContentValues();
        values.put("USER", notification.getUser().getId());
        values.put("PACKAGE", notification.getPackage().getId());
        values.put("PROJECT", notification.getProject().getId());
        values.put("TITLE", notification.getTitle());
        values.put("TEXT", notification.getText());
        values.put("READ", notification.getRead());
        // ACTION is stored as JSON text so that getNotification and getNotifications can rebuild
        // it with new JSONObject.
        values.put("ACTION", notification.getAction().toString());
        values.put("CREATED_AT", notification.getCreatedAt());
        values.put("CHANGED_AT", notification.getChangedAt());
        // This updates only. It returns the number of changed rows, which is 0 when no row matches
        // user, package, project and ID, and nothing is inserted then. ID is a key here and is not
        // rewritten.
        return mDatabase.update("TTM_NOTIFICATION", values, "USER = ? AND PACKAGE = ? AND PROJECT = ? AND ID = ?", new String[]{String.valueOf(notification.getUser().getId()), String.valueOf(notification.getPackage().getId()), String.valueOf(notification.getProject().getId()), String.valueOf(notification.getId())});
    }

}
