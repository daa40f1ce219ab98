/*
 * Drives TTSynchronization through login, package list and configuration download against
 * SyncServer, which setUp starts through TTApp and tearDown stops. Results are checked in
 * TTGlobals.sTabtoolDB, in the package folders on disk, and by counting rows straight in the
 * SQLite file. Each test logs in first, because list and config calls take the returned or stored
 * user. The tests share static state through TTGlobals, such as the database and mSelProject,
 * which decides whether a config import asks the screen to reset. The config test also edits the
 * server's stored configuration by reflection to make the next download differ.
 */
package de.cynotix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncPackageService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

/** Log in, refresh the list and download a configuration against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TTSyncListConfigTest {

    /**
     * Built anew for each test on the app context once TTApp is set up, so calls run against that
     * test's server.
     */
    private TTSynchronization mSync;

    @Before
    public void setUp() throws Exception {
        TTApp.device("");
        TTApp.start(new Intent());
        TTApp.server();
        mSync = new TTSynchronization(TTApp.context());
    }

    @After
    public void tearDown() {
        SyncServer.stop();
    }

    @Test
    public void loginStoresActiveUserWrongPasswordGivesMessageTwoFactorNeedsCode() {
        // Wrong password: no user is returned, the message is both returned and shown as the
        // latest toast, and no active user is stored.
        TTSynchronization.LoginData wrong = mSync.login("demo@localhost", "falsch", "logon", "");
        assertNull(wrong.getUser());
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", wrong.getMessage());
        assertEquals(wrong.getMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(TTGlobals.sTabtoolDB.getActiveUser());

        // First step of a two-factor account: the server asks for the code, and until then neither
        // a user nor an active user exists.
        TTSynchronization.LoginData first = mSync.login("2fa@localhost", "demo", "logon", "");
        assertEquals("logon_twofactor_required", first.getAction());
        assertNull(first.getUser());
        assertNull(TTGlobals.sTabtoolDB.getActiveUser());

        // The second step passes the action "twofactor" and the code as the fourth argument; only
        // now is the user stored as active, with the returned session.
        TTMUser user = mSync.login("2fa@localhost", "demo", "twofactor", "123456").getUser();
        TTMUser active = TTGlobals.sTabtoolDB.getActiveUser();
        assertEquals("u-2fa", active.getId());
        assertEquals(user.getSession(), active.getSession());
        // the stored session opens the list
        assertTrue(mSync.list(active));
    }

    @Test
    public void listStoresNewPackagesAndProjectsAndRemovesUnlisted() throws Exception {
        // list returns true on success and stores both packages the server lists, each with its
        // own folder created on disk.
        TTMUser user = mSync.login("demo@localhost", "demo", "logon", "").getUser();
        assertTrue(mSync.list(user));
        List<TTMPackage> packages = TTGlobals.sTabtoolDB.getPackages(user);
        assertEquals(2, packages.size());
        TTMPackage bau = TTGlobals.sTabtoolDB.getPackage(user, "pkg-bau");
        assertTrue(bau.getUrl().endsWith("/pkg/pkg-bau/"));
        assertTrue(new File(TTGlobals.getPackagePath(bau)).isDirectory());
        List<TTMProject> projects = TTGlobals.sTabtoolDB.getProjects(bau);
        assertEquals(2, projects.size());
        // Every newly stored project starts as CREATED and carries the server's user contact.
        for (TTMProject project : projects) {
            assertEquals(TTMProject.CREATED, project.getState());
            assertEquals("u-demo", project.getUserContact());
        }
        assertEquals("Neubau Kita Sonnenschein", TTGlobals.sTabtoolDB.getProject(user, bau, "prj-kita").getName());

        // Projects the server no longer lists: one synced before, with a notification and a folder;
        // one with a picture still to upload. And a package the server no longer lists.
        TTMProject gone = project(bau, "prj-alt");
        // One JSON row serves as both notification and folder; its project field "prj-alt" ties
        // both rows to the project that must disappear.
        JSONObject row = new JSONObject("{\"id\":\"n-alt\",\"title\":\"t\",\"text\":\"x\",\"read\":\"false\",\"action\":\"{}\","
                + "\"project\":\"prj-alt\",\"type\":\"f-raeume\",\"identifier\":\"Räume\",\"parent\":\"\",\"created_at\":1,\"changed_at\":1}");
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONNotifications(user, bau, gone, Collections.singletonList(row));
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONFolders(user, bau, Collections.singletonList(row));
        // A picture still in state ASSET_UP keeps its project: the next list marks it
        // REMARK_DELETED instead of deleting it.
        TTMProject pending = project(bau, "prj-upload");
        TTMPicture picture = new TTMPicture(pending);
        picture.setType("jpg");
        picture.setStatus(TTMPicture.ASSET_UP);
        picture.insert();
        // pkg-alt is saved with a project and a folder row, so the next list must drop the package
        // together with its rows and its folder.
        TTMPackage oldPackage = new TTMPackage(user);
        oldPackage.setId("pkg-alt");
        oldPackage.setName("Alt");
        oldPackage.setUrl("https://localhost/alt/");
        oldPackage.save();
        project(oldPackage, "prj-alt2");
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONFolders(user, oldPackage, Collections.singletonList(row));

        // Second list: everything set up above that the server does not list is now checked for
        // removal.
        assertTrue(mSync.list(user));
        assertNull(TTGlobals.sTabtoolDB.getProject(user, bau, "prj-alt"));
        // Both counts are summed, so the assertion only passes when neither table keeps a row of
        // prj-alt.
        assertEquals(0, rows("TTM_NOTIFICATION", "PROJECT = 'prj-alt'") + rows("TTM_FOLDER", "PROJECT = 'prj-alt'"));
        assertEquals(TTMProject.REMARK_DELETED, TTGlobals.sTabtoolDB.getProject(user, bau, "prj-upload").getState());
        assertNull(TTGlobals.sTabtoolDB.getPackage(user, "pkg-alt"));
        assertEquals(0, rows("TTM_FOLDER", "PACKAGE = 'pkg-alt'"));
        // The path can still be computed from the held package object after its database row is
        // gone.
        assertFalse(new File(TTGlobals.getPackagePath(oldPackage)).exists());
        assertEquals(2, TTGlobals.sTabtoolDB.getPackages(user).size());

        // The list of one package adds a project it lacks, with its user contact
        TTGlobals.sTabtoolDB.getProject(user, bau, "prj-rathaus").delete();
        // The package overload of list restores a project deleted locally, in state CREATED and
        // with its contact.
        assertTrue(mSync.list(bau));
        TTMProject again = TTGlobals.sTabtoolDB.getProject(user, bau, "prj-rathaus");
        assertEquals(TTMProject.CREATED, again.getState());
        assertEquals("u-demo", again.getUserContact());
    }

    @Test
    public void configurationFillsTablesAndIsImportedAgainOnlyWhenItsCtagChanged() throws Exception {
        TTMUser user = mSync.login("demo@localhost", "demo", "logon", "").getUser();
        // list must run first: packageService reads pkg-bau from the database and would pass null
        // otherwise.
        mSync.list(user);
        List<String> broadcasts = new ArrayList<>();
        // Collects each RESET_BROADCAST; LocalBroadcastManager delivers through the main looper,
        // so the test idles it before checking the list.
        LocalBroadcastManager.getInstance(TTApp.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("RESET_BROADCAST"));

        // As the package button starts it: the service downloads the configuration and saves the package
        packageService(user);
        // Read again from the database, since the service saved the package with its new ctag.
        TTMPackage bau = TTGlobals.sTabtoolDB.getPackage(user, "pkg-bau");
        // every table of the configuration gets rows of the package
        for (String table : new String[] { "PROJECT_TYPE", "FILE_TYPE", "ATTRIBUTE_GROUP", "ATTRIBUTE", "STRUCTURE",
                "RELATION_GROUP", "RELATION_TYPE_GROUP", "SHORTCUT", "FOLDER_STRUCTURE", "FOLDER", "FOLDER_TYPE",
                "RELATION_TYPE", "TEXTBLOCK", "ADDITIONAL_ACTION" }) {
            // The table name is the assertion message, so a failure names the table that stayed
            // empty.
            assertTrue(table, rows("TTC_" + table, "PACKAGE = 'pkg-bau'") > 0);
        }
        assertEquals(5, bau.getAdditionalActions().size());
        assertFalse(bau.getCTag().equals(""));

        // Unchanged: nothing is imported again
        assertFalse(mSync.syncConfig(user, bau));

        // Changed on the server since the last download (stored ctag older), during a background
        // sync with no project open: imported again
        bau.setCTag("alt");
        bau.save();
        TTGlobals.mSelProject = null;
        packageService(user);
        // Read from the database again: the service must have saved the server's ctag in place of
        // "alt".
        assertNotEquals("alt", TTGlobals.sTabtoolDB.getPackage(user, "pkg-bau").getCTag());
        shadowOf(Looper.getMainLooper()).idle();
        // No project was selected, so after delivering pending broadcasts none may have arrived.
        assertTrue(broadcasts.isEmpty());

        // ... and with a project of the package open, the screen is told to reset
        bau.setCTag("alt");
        bau.save();
        TTGlobals.mSelProject = TTGlobals.sTabtoolDB.getProject(user, bau, "prj-kita");
        assertTrue(mSync.syncConfig(user, bau));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry also proves the background import above sent none.
        assertEquals(Collections.singletonList("RESET_BROADCAST"), broadcasts);

        // Reflection reaches the running server's private config map; the test relies on edits to
        // the pkg-bau JsonObject being served by the following syncConfig calls, as the shortcut
        // check shows.
        Field server = SyncServer.class.getDeclaredField("sServer");
        Field configs = SyncServer.class.getDeclaredField("mConfigs");
        server.setAccessible(true);
        configs.setAccessible(true);
        JsonObject config = ((Map<?, JsonObject>) configs.get(server.get(null))).get("pkg-bau");

        // A shortcut whose action type has no underscore is installed with the type as its target type
        config.getAsJsonObject("project").getAsJsonArray("structure").get(4).getAsJsonObject().getAsJsonArray("shortcuts")
                .get(0).getAsJsonObject().getAsJsonObject("action").addProperty("type", "browser");
        // The ctag is changed only on the in-memory package passed to syncConfig, without save,
        // which is enough to make it import again.
        bau.setCTag("alt");
        assertTrue(mSync.syncConfig(user, bau));
        // Exactly one shortcut row now has the plain action type as its target type.
        assertEquals(1, rows("TTC_SHORTCUT", "TARGET_TYPE = 'browser'"));

        // A folder without its name stops the install with the error instead of reporting it installed
        config.getAsJsonArray("folders").get(0).getAsJsonObject().remove("name");
        // Clearing the log first means only messages of this syncConfig run are searched.
        ShadowLog.clear();
        bau.setCTag("alt");
        mSync.syncConfig(user, bau);
        // The missing "SYNC - New configuration" log under tag TABTOOL is how the test sees the
        // install stopped.
        assertTrue(ShadowLog.getLogsForTag("TABTOOL").stream().noneMatch(log -> log.msg.startsWith("SYNC - New configuration")));

        // A changed configuration with a broken section leaves the installed one in place
        config.addProperty("folders", "kaputt");
        bau.setCTag("alt");
        assertTrue(mSync.syncConfig(user, bau));
        assertFalse(TTGlobals.sTabtoolDB.mDBConfig.getFolders(bau).isEmpty());
    }

    /**
     * Opens tabtool.db read-only beside the app's own connection, counts rows matching the SQL
     * condition (given without WHERE) and closes it again.
     */
    private static long rows(String table, String where) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TTApp.context().getDatabasePath("tabtool.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        long rows = DatabaseUtils.queryNumEntries(db, table, where);
        db.close();
        return rows;
    }

    /**
     * Runs TTSyncPackageService for pkg-bau synchronously through Robolectric's controller, with
     * the user and the package as the app passes them in the intent.
     */
    private static void packageService(TTMUser user) {
        Intent intent = new Intent(TTApp.context(), TTSyncPackageService.class)
                .putExtra("User", user).putExtra("Package", TTGlobals.sTabtoolDB.getPackage(user, "pkg-bau"));
        Robolectric.buildIntentService(TTSyncPackageService.class, intent).create().handleIntent();
    }

    /**
     * Saves a project with name equal to its id, contact u-demo and state SELECTED, then returns
     * it.
     */
    private static TTMProject project(TTMPackage ttPackage, String id) {
        TTMProject project = new TTMProject(ttPackage);
        project.setId(id);
        project.setName(id);
        project.setUserContact("u-demo");
        project.setState(TTMProject.SELECTED);
        project.save();
        return project;
    }
}
