/*
 * Tests of the project screen's auto-sync timer, which is held in the static
 * TTProjectActivity.mFuture. Before each test a user logs in, three projects are stored as
 * SELECTED, the screen opens and the recorded service starts are cleared, so later service checks
 * see only what the timer starts. tick runs the timer's work on the test thread instead of waiting
 * out the interval. A settings broadcast must reschedule the timer or cancel it, and a lost
 * session must lead back to the login screen.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncUserService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

/** The auto-sync timer of the project screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTAutoSyncTest {

    private TTMUser mUser;
    private TTProjectActivity mScreen;

    @Before
    public void openProjectScreen() throws Exception {
        mUser = TTApp.login();
        // The three projects are marked SELECTED and saved before the screen opens, so none of
        // them counts as new on the first list.
        for (String id : new String[] {"prj-kita", "prj-rathaus", "prj-schule"}) {
            TTMProject project = TTGlobals.sTabtoolDB.getProject(mUser, id);
            project.setState(TTMProject.SELECTED);
            project.save();
        }
        mScreen = TTApp.projectScreen(mUser).get();
        // Drops the service starts made while the screen opened, so the next started service is
        // the timer's.
        TTRun.clearServices();
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static long minutesLeft() {
        // The delay is read in whole seconds and divided by 60 with integer division. For example,
        // 599 seconds left gives 9 minutes.
        return ((ScheduledFuture<?>) TTProjectActivity.mFuture).getDelay(TimeUnit.SECONDS) / 60;
    }

    /** Runs the timer's work now, as its thread would when the interval is over. */
    private static void tick() {
        ((Runnable) TTProjectActivity.mFuture).run();
        TTApp.idle();
    }

    @Test
    public void timerListsAtIntervalAndSettingsReschedule() throws Exception {
        assertEquals(9, minutesLeft());   // the setting's 10 minutes, less the time since the start

        tick();
        // Each tick lists the user's projects through TTSyncUserService.
        assertEquals(TTSyncUserService.class.getName(), TTApp.nextStartedService().getComponent().getClassName());

        // a project the server lists but the tablet has not: the list stores it and asks about it,
        // the dialog declining it until it is ticked
        TTGlobals.sTabtoolDB.getProject(mUser, "prj-rathaus").delete();
        // With Rathaus deleted locally but still listed by the server, the tick stores it again as
        // DISABLED and shows the new-project selection dialog.
        tick();
        assertEquals(TTMProject.DISABLED, TTGlobals.sTabtoolDB.getProject(mUser, "prj-rathaus").getState());
        assertNotNull(mScreen.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION"));

        // The interval is set to 30 minutes and broadcast. The timer is scheduled anew, so 29
        // whole minutes are left.
        TTGlobals.sSettings.put("Synchronization.Interval", "30");
        LocalBroadcastManager.getInstance(mScreen).sendBroadcast(new Intent("SETTINGS_BROADCAST"));
        TTApp.idle();
        assertEquals(29, minutesLeft());

        // Turning auto-sync off and broadcasting cancels the scheduled future.
        TTGlobals.sSettings.put("Synchronization.Auto", "false");
        LocalBroadcastManager.getInstance(mScreen).sendBroadcast(new Intent("SETTINGS_BROADCAST"));
        TTApp.idle();
        assertTrue(TTProjectActivity.mFuture.isCancelled());
    }

    @Test
    public void expiredSessionOnTimerOpensLogin() throws Exception {
        SyncServer.stop();
        TTApp.server();   // a new server knows no session
        tick();
        // The lost session leads to the login screen and leaves no active user.
        Intent next = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(TTLoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(TTGlobals.sTabtoolDB.getActiveUser());
    }
}
