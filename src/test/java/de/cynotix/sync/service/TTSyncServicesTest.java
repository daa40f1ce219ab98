/*
 * Runs every sync service once against SyncServer and checks, in order, the local broadcasts each
 * sends, whether it moved the project's sync state, and whether it started TTAssetService. run
 * rebuilds the intent through a Parcel, handles it synchronously, idles the main looper so queued
 * broadcasts arrive, and then compares them. The receiver records each broadcast as its action
 * without the prefix BROADCAST_SYNC_, followed by its PROJECTS list or PROJECT_ID. The order of
 * runs matters: the first package sync brings the project's data, so later syncs report no changed
 * project.
 */
package de.cynotix.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tabtool.server.SyncServer;

/** Each sync service runs once against the stand-in server and sends its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TTSyncServicesTest {

    /**
     * Cleared at the start of each run, so every comparison sees only the broadcasts of one
     * service.
     */
    private final List<String> mBroadcasts = new ArrayList<>();
    private TTMUser mUser;

    @After
    public void tearDown() {
        SyncServer.stop();
    }

    @Test
    public void eachServiceSyncsAndSendsItsBroadcasts() throws Exception {
        TTApp.device("");
        mUser = TTApp.login();
        TTMProject project = project();
        // The project is marked SELECTED before any service runs.
        project.setState(TTMProject.SELECTED);
        project.save();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "BROADCAST_SYNC_CONFIG_START", "BROADCAST_SYNC_CONFIG_END", "BROADCAST_SYNC_PROJECT_START",
                "BROADCAST_SYNC_PROJECT_END", "SYNC_POST_BROADCAST", "SYNC_BROADCAST", "SYNC_ALL_BROADCAST" }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(TTApp.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: PROJECT_END with PROJECT_ID prj-kita is recorded as
                // "PROJECT_ENDprj-kita", SYNC_POST_BROADCAST with PROJECTS [prj-kita] as
                // "SYNC_POST_BROADCAST[prj-kita]", and an empty list as "[]".
                mBroadcasts.add(intent.getAction().replace("BROADCAST_SYNC_", "") + (intent.hasExtra("PROJECTS")
                        ? intent.getStringArrayListExtra("PROJECTS") : "") + (intent.hasExtra("PROJECT_ID") ? intent.getStringExtra("PROJECT_ID") : ""));
            }
        }, filter);

        // The first sync brings the project's data, so only it names the project as changed
        run(TTSyncPackageService.class, true, "CONFIG_START", "CONFIG_END", "PROJECT_START", "PROJECT_ENDprj-kita", "SYNC_POST_BROADCAST[prj-kita]");
        assertNotEquals("", TTGlobals.sTabtoolDB.getPackage(mUser, "pkg-bau").getCTag());
        // The user service sends two PROJECT_END entries with no project id and an empty changed
        // list, and it runs as a foreground service.
        IntentService user = run(TTSyncUserService.class, true, "CONFIG_START", "CONFIG_END", "PROJECT_START", "PROJECT_END", "PROJECT_END",
                "SYNC_POST_BROADCAST[]");
        assertNotNull(shadowOf(user).getLastForegroundNotification());
        run(TTSyncProjectService.class, true, "CONFIG_START", "CONFIG_END", "PROJECT_START", "PROJECT_END");
        // The trigger service sends only the post broadcast and starts no asset transfer.
        run(TTSyncTriggerService.class, false, "SYNC_POST_BROADCAST[prj-kita]");
        run(TTSyncNotificationService.class, true, "SYNC_POST_BROADCAST");
        List<String> titles = new ArrayList<>();
        // "Begehung" is the Title extra that run puts into every intent, so it shows the
        // notification service posted it.
        for (Notification shown : shadowOf((NotificationManager) TTApp.context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.contains("Begehung"));
        run(TTSyncAllService.class, true, "SYNC_BROADCAST", "SYNC_BROADCAST", "SYNC_ALL_BROADCAST");
        run(TTSyncDummyService.class, false, "SYNC_POST_BROADCAST[prj-kita]");
    }

    private TTMProject project() {
        // Read from the database on each call, so run compares copies taken before and after the
        // service ran.
        return TTGlobals.sTabtoolDB.getProject(mUser, TTGlobals.sTabtoolDB.getPackage(mUser, "pkg-bau"), "prj-kita");
    }

    /** Starts the service as the app does (its extras through a parcel) and checks what it did. */
    private <T extends IntentService> T run(Class<T> service, boolean transfers, String... broadcasts) {
        TTMProject project = project();
        Intent intent = new Intent(TTApp.context(), service).putExtra("User", mUser).putExtra("Package", project.getPackage())
                .putExtra("Project", project).putExtra("Background", true).putExtra("Stamp", 0L)
                .putExtra("Title", "Begehung").putExtra("Text", "Bitte prüfen.").putExtra("Notification", "n-1");
        // A round trip through a Parcel, as in a real delivery, so the User, Package and Project
        // extras must survive being written and read back.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        mBroadcasts.clear();
        // handleIntent runs onHandleIntent synchronously, so the service is done before its
        // broadcasts are delivered on the next line.
        T started = Robolectric.buildIntentService(service, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getSimpleName(), Arrays.asList(broadcasts), mBroadcasts);
        TTMProject synced = project();
        // The project's sync-server value must change for every service except TTSyncDummyService,
        // and no project may be left marked syncing.
        assertEquals(service.getSimpleName(), service != TTSyncDummyService.class, synced.getSyncServer() != project.getSyncServer());
        assertEquals(false, synced.isSyncing());
        // Takes the next started service, if any; with transfers it must be TTAssetService,
        // otherwise none may have been started.
        Intent transfer = shadowOf((Application) TTApp.context()).getNextStartedService();
        if (transfers) {
            assertEquals(TTAssetService.class.getName(), transfer.getComponent().getClassName());
        } else {
            assertNull(transfer);
        }
        return started;
    }
}
