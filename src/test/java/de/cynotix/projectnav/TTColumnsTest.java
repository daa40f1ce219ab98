/*
 * Robolectric tests of the column screen of TTProjectActivity: the deadlines and appointments
 * lists, the transfer popup, and how columns open, scroll and close. ProjectScreen logs in and
 * opens the screen. TTApp.column(n) gives the fragment in column n, and tapRow taps list rows by
 * their text. The shared state read here lives in TTGlobals: the list of column fragments, the
 * children of the screen layout and the horizontal offset of the screen scroller. The offsets
 * asserted move in steps of 640, half the 1280dp landscape width set in @Config.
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

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.view.TTVAttributeGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTColumnsTest {

    @After
    public void stop() {
        // Stops the sync server so each test starts with its own.
        SyncServer.stop();
    }

    /** Adds an entry to the multi-value attribute group with the label, in the page. */
    static void addEntry(View page, String group) {
        // Searches the view tree depth first and clicks add on every TTVAttributeGroup whose label
        // matches, not only the first; a matching group's own children are not searched.
        if (page instanceof TTVAttributeGroup && text(page, R.id.label).equals(group)) {
            page.findViewById(R.id.add).performClick();
            idle();
        } else if (page instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) addEntry(((ViewGroup) page).getChildAt(i), group);
        }
    }

    @Test
    public void deadlineAndAppointmentListsFilterSearchAndOpen() throws Exception {
        // Called without names, open takes all new projects offered after login.
        TTProjectActivity activity = ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        addEntry(page.getView(), "Termine");
        // The shortcut creates a new defect file that opens in column 3, and its "Fristen" group
        // gets an entry.
        ProjectScreen.tapShortcut(page, "Neuer Mangel");
        TTMFile defect = column(3).getArguments().getParcelable("File");
        addEntry(column(3).getView(), "Fristen");
        // Each back press closes one column, leaving the package list and the project list.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(2, TTGlobals.sMainScreenFragments.size());

        // The deadlines column lists the defect by title, with "Fristen - Termin" as its row text.
        tapRow(column(1), R.id.actions, "Fristen");
        assertTrue(column(2) instanceof TTDeadlinesFragment);
        View deadlines = column(2).getView();
        assertEquals(Arrays.asList("Neuer Mangel"), rows(column(2), R.id.filelist, R.id.item_title));
        assertEquals("Fristen - Termin", text(((ViewGroup) deadlines.findViewById(R.id.filelist)).getChildAt(0), R.id.item_text));
        // The done filter hides the new deadline, which is not done.
        deadlines.findViewById(R.id.done).performClick();
        idle();
        assertEquals(Arrays.asList(), rows(column(2), R.id.filelist, R.id.item_title));
        // With the open filter, the lower-case search "mangel" still finds "Neuer Mangel", so the
        // search ignores case.
        deadlines.findViewById(R.id.open).performClick();
        ((EditText) deadlines.findViewById(R.id.search)).setText("mangel");
        idle();
        assertEquals(Arrays.asList("Neuer Mangel"), rows(column(2), R.id.filelist, R.id.item_title));
        // Tapping the row opens the same defect file, compared by id, in column 3.
        tapRow(column(2), R.id.filelist, "Neuer Mangel");
        assertTrue(column(3) instanceof TTFileFragment);
        assertEquals(defect.getId(), ((TTMFile) column(3).getArguments().getParcelable("File")).getId());

        // Tapping "Termine" replaces the deadlines column instead of adding one, so there are
        // still three fragments.
        tapRow(column(1), R.id.actions, "Termine");
        assertTrue(column(2) instanceof TTAppointmentsFragment);
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(Arrays.asList("Begehung"), rows(column(2), R.id.filelist, R.id.item_text));
        // An appointment of the project opens the project page of "prj-kita" in column 3.
        tapRow(column(2), R.id.filelist, "Begehung");
        assertTrue(column(3) instanceof TTProjectFragment);
        assertEquals("prj-kita", ((TTMProject) column(3).getArguments().getParcelable("Project")).getId());
    }

    @Test
    public void appointmentListKeepsProjectAppointmentsOnUpdate() throws Exception {
        ProjectScreen.open();
        addEntry(TTApp.openProjectPage("Neubau Kita Sonnenschein").getView(), "Termine");
        tapRow(column(1), R.id.actions, "Termine");
        // as after a sync or a change in a file opened from the list
        ((TTAppointmentsFragment) column(2)).update();
        idle();
        // The project's appointment is still listed after update().
        assertEquals(Arrays.asList("Begehung"), rows(column(2), R.id.filelist, R.id.item_text));
    }

    @Test
    public void transferPopupShowsPendingDownloadsAndUploads() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        // The project is read from the database to count its signatures while the report is made.
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-kita");
        // a report is requested and a new signature made; the project sync brings the report to
        // download and hands the signature over for upload (no asset service runs)
        ProjectScreen.sign(activity, page);
        // The first signature locks the project, and unlocking with a report clears it; the loop
        // waits at most 100 times 50 ms, 5 seconds, for the signature count to reach 0.
        ProjectScreen.unlock(page, R.string.report_and_unlock);
        for (int i = 0; i < 100 && TTGlobals.sTabtoolDB.mDBAssets.countSignatures(kita) > 0; i++) Thread.sleep(50);
        // The second signature stays with the project and is the one offered for upload.
        ProjectScreen.sign(activity, page);
        Intent sync;
        // Drains every started service but runs only the project syncs, building each
        // IntentService directly and handling its intent; the others are dropped.
        while ((sync = shadowOf(activity).getNextStartedService()) != null) {
            if (sync.getComponent().getClassName().equals(TTSyncProjectService.class.getName())) {
                Robolectric.buildIntentService(TTSyncProjectService.class, sync).create().handleIntent();
            }
        }
        // after a login on the login screen no user is selected yet
        TTGlobals.sSelUser = null;

        // The load button opens the transfer popup; the download view comes first and lists the
        // requested report.
        column(1).getView().findViewById(R.id.load).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView assets = popup.getContentView().findViewById(R.id.assets);
        assertEquals(Arrays.asList(kita.getReports().get(0).getName()), transfers(assets, 1));
        ((RadioButton) popup.getContentView().findViewById(R.id.upload)).performClick();
        // The upload view lists the signature under the name "Abnahme" that ProjectScreen.sign
        // gave it.
        assertEquals(Arrays.asList("Abnahme"), transfers(assets, 1));
        // The back button closes the popup.
        popup.getContentView().findViewById(R.id.back).performClick();
        assertFalse(popup.isShowing());
    }

    /** Waits (bounded) for the polled list to show the given number of rows; returns their names. */
    static List<String> transfers(ListView assets, int count) throws InterruptedException {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 100 && (names.size() != count); i++) {
            Thread.sleep(50);
            idle();
            names.clear();
            // Until the popup sets an adapter the round counts as empty.
            if (assets.getAdapter() == null) continue;
            for (int k = 0; k < assets.getAdapter().getCount(); k++) names.add(((TTMFileAsset) assets.getAdapter().getItem(k)).getName());
        }
        // After the last round the names are returned even if the count was never reached, so the
        // caller's assertion shows what the list held.
        return names;
    }

    static int scroll() {
        return TTGlobals.sScreenScroll.getScrollX();
    }

    @Test
    public void columnsOpenToTheRightAndCloseWithPreviousOrBack() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        // After login only the package column shows, at offset 0.
        assertEquals(0, scroll());
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        // Opening a package's list scrolls 640, and opening a project scrolls to 1280 with three
        // fragments in four children of the screen.
        assertEquals(640, scroll());
        tapRow(column(1), R.id.active_projects, "Neubau Kita Sonnenschein");
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(4, TTGlobals.sScreen.getChildCount());
        assertEquals(1280, scroll());

        // previous on the right page closes that column and goes back one column
        column(2).getView().findViewById(R.id.previous).performClick();
        idle();
        assertEquals(2, TTGlobals.sMainScreenFragments.size());
        assertEquals(3, TTGlobals.sScreen.getChildCount());
        assertEquals(640, scroll());

        // previous on the left page closes it and all after it, going back a whole screen
        tapRow(column(1), R.id.active_projects, "Sanierung Rathaus");
        // Previous on the left page closes its column and all after it, returning to offset 0.
        column(1).getView().findViewById(R.id.previous).performClick();
        idle();
        assertEquals(1, TTGlobals.sMainScreenFragments.size());
        assertEquals(2, TTGlobals.sScreen.getChildCount());
        assertEquals(0, scroll());

        tapRow(column(0), R.id.packages, "Wartung");
        // The first back press closes Wartung's list; the second, with only the package column
        // left, finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(1, TTGlobals.sMainScreenFragments.size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondProjectTappedWhileTheScrollRunsTakesThePlaceOfTheFirst() throws Exception {
        ProjectScreen.open();
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        ListView projects = column(1).getView().findViewById(R.id.active_projects);
        // frames (and so the scroll) advance only with the clock
        ShadowChoreographer.setPaused(true);
        projects.performItemClick(projects.getChildAt(0), 0, 0);
        // Steps the clock 1 ms at a time, at most 200 times, until the first project's column
        // exists and has a view, while the paused frames keep the scroll at 640.
        for (int i = 0; i < 200 && (TTGlobals.sMainScreenFragments.size() < 3 || column(2).getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // the first project's column is there, the list still on the right page
        assertEquals(640, scroll());
        // The second project is tapped while the scroll is still unfinished, then frames resume
        // and a second of clock time lets it complete.
        projects.performItemClick(projects.getChildAt(1), 1, 1);
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Still three fragments in four children: the second project replaced the first instead of
        // opening another column.
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(4, TTGlobals.sScreen.getChildCount());
        TTProjectFragment second = (TTProjectFragment) column(2);
        assertEquals("Projekt: Sanierung Rathaus", text(second.getView(), R.id.label));
        // The new page sits in the container with id 3.
        assertEquals(3, ((View) second.getView().getParent()).getId());
    }
}
