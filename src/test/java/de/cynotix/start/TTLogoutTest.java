/*
 * Tests of logout and account deletion, both chosen from the menu behind the same logout item.
 * Before each test a user logs in and the project screen opens. Both paths must show the login
 * screen, finish the project screen, leave no active user and clear the static timer. Logout keeps
 * the user row, now inactive, and the user's folder. Deletion removes all user rows, the user's
 * folder and a config file named after the user's id.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMUser;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

/** Logout and account deletion from the package list's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTLogoutTest {

    private TTMUser mUser;
    private TTProjectActivity mScreen;

    @Before
    public void openProjectScreen() throws Exception {
        mUser = TTApp.login();
        mScreen = TTApp.projectScreen(mUser).get();
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private long users(String where) {
        // Counts TTM_USER rows that match the given SQL condition, on its own read-only connection
        // that try-with-resources closes. The condition is pasted into the query as given.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mScreen.getDatabasePath("tabtool.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM TTM_USER WHERE " + where, null);
        }
    }

    /**
     * The checks both paths share. A null mFuture shows that the auto-sync timer was cleared.
     */
    private void assertOnLoginScreen() {
        Intent next = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(TTLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mScreen.isFinishing());
        assertNull(TTGlobals.sTabtoolDB.getActiveUser());
        assertNull(TTProjectActivity.mFuture);
    }

    @Test
    public void logoutLeavesUserInactive() {
        // The logout item's title includes the user's e-mail in brackets.
        TTRun.menu(R.id.logout, mScreen.getString(R.string.logout) + " (demo@localhost)");
        assertOnLoginScreen();
        // Exactly one user row remains and it is inactive, while the user's folder stays on disk.
        assertEquals(1, users("ACTIVE = 0"));
        assertTrue(new File(TTGlobals.getUserPath(mUser)).exists());
    }

    @Test
    public void accountDeletionRemovesUserAndFiles() throws Exception {
        // A file named after the user's id and a package, made here so the test can see that
        // deletion removes it.
        File config = new File(mScreen.getFilesDir(), mUser.getId() + ".pkg-bau.config");
        config.createNewFile();
        TTRun.menu(R.id.logout, mScreen.getString(R.string.account_delete));
        assertOnLoginScreen();
        // No user rows remain at all, and both the config file and the user's folder are gone.
        assertEquals(0, users("1 = 1"));
        assertFalse(config.exists());
        assertFalse(new File(TTGlobals.getUserPath(mUser)).exists());
    }
}
