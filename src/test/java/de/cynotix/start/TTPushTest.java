/*
 * Feeds data push messages straight into the app's Firebase messaging service and checks what
 * follows. With a logged-in user, prj-kita is selected and a notification sync service starts, and
 * the local notification appears only after that service has run. Without a user, each message is
 * shown at once, and its tap intent carries its own ids. A new token is kept in a global and in
 * shared preferences. Robolectric shadows read back the shown notifications and the intents behind
 * them.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.notification.TTFirebaseMessagingService;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncNotificationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tabtool.server.SyncServer;

/** Push messages and the local notifications they give. */
@RunWith(RobolectricTestRunner.class)
public class TTPushTest {

    private TTMUser mUser;
    private TTFirebaseMessagingService mService;

    @Before
    public void loggedIn() throws Exception {
        mUser = TTApp.login();
        // The service is built and created through Robolectric, so onMessageReceived and
        // onNewToken can be called directly.
        mService = Robolectric.buildService(TTFirebaseMessagingService.class).create().get();
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private void push(String notification, String project) {
        // Builds a data-only message. notification_id and project_id come back later as the
        // Notification and Project extras of the tap intent.
        mService.onMessageReceived(new RemoteMessage.Builder("tabtool@fcm").addData("title", "Begehung")
                .addData("body", "Bitte prüfen").addData("notification_id", notification).addData("project_id", project).build());
    }

    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) TTApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The intent the tap on a shown notification starts. */
    private static Intent tap(Notification notification) {
        // getSavedIntent gives the Intent wrapped in the PendingIntent, which is what a tap would
        // start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dataMessageSyncsProjectThenNotifies() throws Exception {
        push("n1", "prj-kita");
        assertEquals(TTMProject.SELECTED, TTGlobals.sTabtoolDB.getProject(mUser, "prj-kita").getState());
        Intent sync = TTApp.nextStartedService();
        assertEquals(TTSyncNotificationService.class.getName(), sync.getComponent().getClassName());
        // Nothing is shown yet, because the notification waits for the sync service to bring the
        // data.
        assertEquals(0, shown().size());

        TTApp.runService(sync);
        // Running the service stores exactly one notification in the project's package before it
        // shows anything.
        assertEquals(1, TTGlobals.sTabtoolDB.getNotifications(mUser, TTGlobals.sTabtoolDB.getProject(mUser, "prj-kita").getPackage()).size());
        Notification notification = shown().get(0);
        assertEquals("Begehung", shadowOf(notification).getContentTitle());
        Intent tap = tap(notification);
        assertEquals(TTMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n1", tap.getStringExtra("Notification"));
        assertEquals("prj-kita", tap.getStringExtra("Project"));
    }

    @Test
    public void withoutUserShownAtOnceEachOpeningItsOwn() throws Exception {
        // With no selected user, the message takes the path that shows it directly, without a
        // sync.
        TTGlobals.sSelUser = null;
        push("n1", "prj-kita");
        Thread.sleep(1100);   // notification ids count in seconds
        // Without the pause both pushes could get the same id, and the second would replace the
        // first.
        push("n2", "prj-schule");
        assertEquals(2, shown().size());
        // A set is used because the order of the shown notifications is not checked.
        Set<String> opened = new HashSet<>();
        for (Notification notification : shown()) {
            opened.add(tap(notification).getStringExtra("Notification"));
        }
        assertEquals(Set.of("n1", "n2"), opened);
    }

    @Test
    public void newTokenIsKept() {
        mService.onNewToken("token-2");
        assertEquals("token-2", TTGlobals.sNotificationToken);
        // The token is also written to the private TABTOOL preferences under NOTIFICATION_TOKEN.
        assertEquals("token-2", TTApp.context().getSharedPreferences("TABTOOL", Context.MODE_PRIVATE).getString("NOTIFICATION_TOKEN", null));
    }
}
