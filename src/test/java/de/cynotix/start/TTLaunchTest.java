/*
 * Tests of a start from a tapped notification. The intent carries the notification id and project
 * id as extras, and TTApp.start returns the activity intent that results. For a known project, the
 * start queues a TTSyncTriggerService that syncs the project. The project screen it opens then
 * shows that project as its last column and marks the notification read. For an unknown project,
 * only the screen opens and no service is started.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncTriggerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

/** A start from a tapped notification syncs its project and opens the screen on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTLaunchTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static Intent tapped(String notification, String project) {
        // The extras a tapped notification carries: its id under "Notification" and the project id
        // under "Project".
        return new Intent().putExtra("Notification", notification).putExtra("Project", project);
    }

    @Test
    public void notificationStartSyncsProjectAndOpensIt() throws Exception {
        TTMUser user = TTApp.login();
        TTMProject project = TTGlobals.sTabtoolDB.getProject(user, "prj-kita");
        // Syncs the project once so its notifications are stored locally, and the first of them
        // can be used as the tapped one.
        new TTSynchronization(TTApp.context()).syncProject(user, project.getPackage(), project);
        TTMNotification notification = TTGlobals.sTabtoolDB.getNotifications(user, project.getPackage()).get(0);

        Intent next = TTApp.start(tapped(notification.getId(), "prj-kita"));
        Intent trigger = TTApp.nextStartedService();
        assertEquals(TTSyncTriggerService.class.getName(), trigger.getComponent().getClassName());
        // Keeps the tablet sync time from before the trigger service runs, to compare against
        // afterwards.
        long synced = TTGlobals.sTabtoolDB.getProject(user, "prj-kita").getSyncTablet();
        // Waits one second so that a sync run now is stamped later than the time recorded.
        Thread.sleep(1000);
        TTApp.runService(trigger);
        assertTrue(TTGlobals.sTabtoolDB.getProject(user, "prj-kita").getSyncTablet() > synced);

        assertEquals(TTProjectActivity.class.getName(), next.getComponent().getClassName());
        // Builds the project screen from the returned intent, as the system would start it.
        Robolectric.buildActivity(TTProjectActivity.class, next).setup();
        TTApp.idle();
        // package list, project list, notifications, and the notified project as the last column
        assertTrue(TTApp.lastColumn() instanceof TTProjectFragment);
        // The read flag is stored as the text "true".
        assertEquals("true", TTGlobals.sTabtoolDB.getNotification(user, notification.getId()).getRead());
    }

    @Test
    public void notificationOfUnknownProjectStillOpensProjectScreen() throws Exception {
        TTApp.login();
        Intent next = TTApp.start(tapped("n1", "prj-unknown"));
        assertEquals(TTProjectActivity.class.getName(), next.getComponent().getClassName());
        // No service is queued when the project is unknown.
        assertNull(TTApp.nextStartedService());
    }
}
