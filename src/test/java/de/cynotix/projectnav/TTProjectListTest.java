/*
 * Robolectric tests of the package column and the project list column: the packages and projects
 * shown, the status filters and search, taking back an inactive project, the extra actions, and
 * the sync button online, offline and with a lost session. Each test logs in through
 * ProjectScreen, which also answers the new-project dialog with the projects named, or all of
 * them. Expected rows and statuses follow from the data the sync server hands to the demo and
 * two-factor users. Started services and activities are read from Robolectric's shadows, and where
 * the app works in the background the test waits through TTApp.idleUntil or awaitStartedService.
 */
package de.cynotix.projectnav;

import static de.cynotix.TTApp.column;
import static de.cynotix.TTApp.idle;
import static de.cynotix.TTApp.tapRow;
import static de.cynotix.projectnav.ProjectScreen.rows;
import static de.cynotix.projectnav.ProjectScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.activity.TTWebViewActivity;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTNotificationsFragment;
import de.cynotix.fragment.TTProjectListFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncPackageService;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.sync.service.TTSyncUserService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTProjectListTest {

    @After
    public void stop() {
        // Stops the sync server so the next test starts its own.
        SyncServer.stop();
    }

    @Test
    public void pickedPackageOpensItsProjectListWithActions() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        // The demo user sees two packages, in this order.
        assertEquals(Arrays.asList("Bauüberwachung", "Wartung"), rows(column(0), R.id.packages, R.id.packagename));

        tapRow(column(0), R.id.packages, "Bauüberwachung");
        Fragment list = column(1);
        assertTrue(list instanceof TTProjectListFragment);
        assertEquals("Bauüberwachung", text(list.getView(), R.id.label));
        assertEquals(Arrays.asList("Neubau Kita Sonnenschein", "Sanierung Rathaus"), rows(list, R.id.active_projects, R.id.project));
        // The list has five actions in this order, so the child at index 2 is "Nachrichten"; its
        // badge shows the count 1.
        assertEquals(Arrays.asList("Fristen", "Termine", "Nachrichten", "Hilfe im Browser", "Portal"), rows(list, R.id.actions, R.id.itemname));
        // the unread notification of the Kita project shows on the notifications action
        View badge = ((ListView) list.getView().findViewById(R.id.actions)).getChildAt(2).findViewById(R.id.active);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", ((android.widget.TextView) badge).getText().toString());
        assertEquals(2, TTGlobals.sFragmentIndex - 1);
    }

    @Test
    public void singlePackageOpensItsListAtOnce() throws Exception {
        // The two-factor user logs in with code "123456" and has one package, so its project list
        // opens at once as column 1.
        ProjectScreen.openAs("2fa@localhost", "123456");
        assertEquals(2, TTGlobals.sMainScreenFragments.size());
        assertEquals("Bauüberwachung", text(column(1).getView(), R.id.label));
        assertEquals(Arrays.asList("Neubau Kita Sonnenschein", "Sanierung Rathaus"), rows(column(1), R.id.active_projects, R.id.project));
    }

    @Test
    public void singlePackageShowsDeclinedProjectsAndKeepsTheFilter() throws Exception {
        // the list opens under the new-project dialog, which declines Rathaus (done, 3)
        ProjectScreen.openAs("2fa@localhost", "123456", "Neubau Kita Sonnenschein");
        View list = column(1).getView();
        // Declining the Rathaus project makes the inactive section visible, with Rathaus as its
        // only row.
        assertEquals(View.VISIBLE, list.findViewById(R.id.inactive_projects_layout).getVisibility());
        assertEquals(Arrays.asList("Sanierung Rathaus"), rows(column(1), R.id.inactive_projects, R.id.entity_name));

        // The open filter is set before Rathaus is taken back; it stays set, so Rathaus, which is
        // done, does not join the active rows.
        list.findViewById(R.id.open).performClick();
        idle();
        tapRow(column(1), R.id.inactive_projects, "Sanierung Rathaus");
        assertEquals(Arrays.asList("Neubau Kita Sonnenschein"), rows(column(1), R.id.active_projects, R.id.project));
    }

    @Test
    public void filterSearchAndReactivation() throws Exception {
        // the server gives Kita the status open (1) and Rathaus done (3)
        ProjectScreen.open("Neubau Kita Sonnenschein", "Sanierung Rathaus");
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        View list = column(1).getView();

        // The done, open and ongoing filters show only Rathaus, only Kita and nothing, matching
        // the two statuses.
        list.findViewById(R.id.done).performClick();
        idle();
        assertEquals(Arrays.asList("Sanierung Rathaus"), rows(column(1), R.id.active_projects, R.id.project));
        list.findViewById(R.id.open).performClick();
        idle();
        assertEquals(Arrays.asList("Neubau Kita Sonnenschein"), rows(column(1), R.id.active_projects, R.id.project));
        list.findViewById(R.id.ongoing).performClick();
        idle();
        assertEquals(Arrays.asList(), rows(column(1), R.id.active_projects, R.id.project));
        list.findViewById(R.id.all).performClick();
        ((EditText) list.findViewById(R.id.search)).setText("RAT");
        idle();
        assertEquals(Arrays.asList("Sanierung Rathaus"), rows(column(1), R.id.active_projects, R.id.project));

        // the declined project of the other package is inactive; a tap takes it back
        tapRow(column(0), R.id.packages, "Wartung");
        // Wartung has no active project; its declined school project is listed as inactive.
        assertEquals(Arrays.asList(), rows(column(1), R.id.active_projects, R.id.project));
        tapRow(column(1), R.id.inactive_projects, "Grundschule am Park");
        // The tap sets the project to SELECTED, starts a project sync for "prj-schule", and moves
        // its row from the inactive list to the active one.
        assertEquals(TTMProject.SELECTED, TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-schule").getState());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TTSyncProjectService.class.getName(), sync.getComponent().getClassName());
        assertEquals("prj-schule", ((TTMProject) sync.getParcelableExtra("Project")).getId());
        assertEquals(Arrays.asList("Grundschule am Park"), rows(column(1), R.id.active_projects, R.id.project));
        assertEquals(Arrays.asList(), rows(column(1), R.id.inactive_projects, R.id.entity_name));
    }

    @Test
    public void additionalActionsOpenTheirColumnsAndPages() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        tapRow(column(0), R.id.packages, "Bauüberwachung");

        // the list on the right page opens a new column, then (on the left page) replaces it
        tapRow(column(1), R.id.actions, "Fristen");
        assertTrue(column(2) instanceof TTDeadlinesFragment);
        tapRow(column(1), R.id.actions, "Termine");
        assertTrue(column(2) instanceof TTAppointmentsFragment);
        tapRow(column(1), R.id.actions, "Nachrichten");
        assertTrue(column(2) instanceof TTNotificationsFragment);
        // The three actions replaced column 2 each time, leaving three fragments in four children.
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(4, TTGlobals.sScreen.getChildCount());

        // The browser help starts an ACTION_VIEW intent whose data is the help address.
        tapRow(column(1), R.id.actions, "Hilfe im Browser");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/hilfe", browser.getDataString());

        // The portal opens TTWebViewActivity with the session token in the "uri" extra's query.
        tapRow(column(1), R.id.actions, "Portal");
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(TTWebViewActivity.class.getName(), portal.getComponent().getClassName());
        String session = ProjectScreen.sUser.getSession();
        String url = "https://www.example.org/portal?app=tabtool&session_token=" + session;
        assertEquals(url, portal.getStringExtra("uri"));
        TTWebViewActivity page = Robolectric.buildActivity(TTWebViewActivity.class, portal).setup().get();
        // The WebView is the first child of the activity's content view; it loads the same address
        // and also sends the session as the "X-Session-Token" header.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(session, shadowOf(web).getLastAdditionalHttpHeaders().get("X-Session-Token"));
    }

    @Test
    public void syncButtonSyncsThePackageOrOffersNewProjects() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        View sync = column(1).getView().findViewById(R.id.sync);

        // With every project known, sync starts the package sync for "pkg-bau".
        sync.performClick();
        Intent started = TTApp.awaitStartedService();
        assertEquals(TTSyncPackageService.class.getName(), started.getComponent().getClassName());
        assertEquals("pkg-bau", ((TTMPackage) started.getParcelableExtra("Package")).getId());

        // a project this device does not know yet comes with the list: the new-project dialog
        TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-rathaus").delete();
        sync.performClick();
        // Waits until the new-project dialog shows; no service has been started by then.
        TTApp.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION") != null);
        assertEquals(null, shadowOf(activity).getNextStartedService());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION");
        // The second visible row of the dialog's list names the project the device no longer has.
        assertEquals("Sanierung Rathaus", text(((ExpandableListView) dialog.getDialog().findViewById(R.id.packages)).getChildAt(1), R.id.project));
        // Closing the dialog with done starts the user sync.
        dialog.getDialog().findViewById(R.id.done).performClick();
        idle();
        assertEquals(TTSyncUserService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncButtonOfflineWarnsAndWithExpiredSessionLogsOut() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        View sync = column(1).getView().findViewById(R.id.sync);

        // The active network is kept so it can be restored; setting null makes the device look
        // offline.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sync.performClick();
        idle();
        // Offline, sync only shows the no-connection message and starts no service.
        assertEquals(activity.getString(R.string.err_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedService());

        // a restarted server knows no session: back to the login screen
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the restart the server no longer knows the user's session.
        SyncServer.stop();
        TTApp.server();
        sync.performClick();
        // Waits until an activity is started, which is the login screen.
        TTApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TTLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Holds when there is no active user, or the active user is no longer marked active.
        assertFalse(TTGlobals.sTabtoolDB.getActiveUser() != null && TTGlobals.sTabtoolDB.getActiveUser().isActive());
    }
}
