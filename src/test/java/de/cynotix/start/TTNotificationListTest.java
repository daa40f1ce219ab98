package de.cynotix.start;

import static de.cynotix.TTApp.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTNotificationAdapter;
import de.cynotix.fragment.TTNotificationsFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

/** The notification list of a package, opened from the project list's additional action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTNotificationListTest {

    private TTMUser mUser;
    private TTMPackage mPackage;

    @Before
    public void openNotifications() throws Exception {
        mUser = TTApp.login();
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(mUser, "prj-kita");
        kita.setState(TTMProject.SELECTED);
        kita.save();
        mPackage = kita.getPackage();
        // only entries created before the last sync go to the deletion journal (seconds)
        Thread.sleep(1000);
        new TTSynchronization(TTApp.context()).syncProject(mUser, mPackage, kita);
        TTApp.projectScreen(mUser);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TTApp.idle();
    }

    /** Package list → the package's project list → its additional action "Nachrichten". */
    private static ListView notifications() {
        click((ListView) column(0).getView().findViewById(R.id.packages), 0);
        click((ListView) column(1).getView().findViewById(R.id.actions), 2);
        assertTrue(column(2) instanceof TTNotificationsFragment);
        return column(2).getView().findViewById(R.id.notifications);
    }

    private static void deleteFirst(ListView items) {
        items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
        TTApp.confirmLatestDialog();
    }

    @Test
    public void tapOpensProjectAndMarksReadLongPressDeletesForServer() throws Exception {
        ListView items = notifications();
        TTMNotification notification = (TTMNotification) items.getItemAtPosition(0);
        assertEquals("false", notification.getRead());
        Thread.sleep(1000);   // a change goes to the server when it is newer than the last sync (seconds)
        click(items, 0);
        assertTrue(column(3) instanceof TTProjectFragment);
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(mUser, "prj-kita");
        assertEquals("true", TTGlobals.sTabtoolDB.getNotification(mUser, notification.getId()).getRead());
        assertTrue(TTGlobals.sTabtoolDB.mDBSyncProjects.getChangedEntites(kita).toString().contains(notification.getId()));

        deleteFirst(items);
        assertEquals(0, TTGlobals.sTabtoolDB.getNotifications(mUser, mPackage).size());
        assertTrue(TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(kita).toString().contains(notification.getId()));
        // the column the deleted entry had opened is closed
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
    }

    @Test
    public void recycledRowOfNotificationWithoutProjectShowsNoProject() throws Exception {
        ListView items = notifications();
        // a notification whose project is not on this device, listed after the Kita one
        TTMNotification other = new TTMNotification("n-other", mUser, mPackage, null, "Info", "Ohne Projekt", null);
        items.setAdapter(new TTNotificationAdapter(column(2).getActivity(), Arrays.asList((TTMNotification) items.getItemAtPosition(0), other)));
        assertEquals("", ((TextView) TTApp.recycled(items, 0, 1).findViewById(R.id.item_project)).getText().toString());
    }

    @Test
    public void deleteAfterTapOnLeftPageClosesItsColumn() throws Exception {
        ListView items = notifications();
        click(items, 0);
        // the project opened to the right, so the list is now the left page: a tap replaces that column
        Fragment first = column(3);
        click(items, 0);
        assertTrue(column(3) != first);
        deleteFirst(items);
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
    }
}
