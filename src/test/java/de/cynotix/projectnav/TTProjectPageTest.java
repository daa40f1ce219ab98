/*
 * Robolectric tests of the project page that opens as a column of the project screen: its sections
 * and their conditions, the header's status spinner, the lock popup, and the shortcut tiles. Each
 * test opens the screen through ProjectScreen.open and may rewrite configuration rows directly in
 * the app's SQLite file with config. It then opens the page for a project by its shown name. The
 * checks read the page's views, the column list and values reloaded from TTGlobals.sTabtoolDB, so
 * they see what was stored rather than what the page holds in memory. After each test the sync
 * server is stopped, so no test inherits a running one.
 */
package de.cynotix.projectnav;

import static de.cynotix.TTApp.column;
import static de.cynotix.TTApp.idle;
import static de.cynotix.projectnav.ProjectScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTShortcutTilesAdapter;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCShortcut;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.view.TTVEntityHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTProjectPageTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** Changes the stored configuration, as another configuration from the server would. */
    static void config(String sql, Object... args) {
        // Opens the same database file the app uses, on its own read-write connection. A change
        // only shapes a page opened after it, which is why the tests call this before
        // openProjectPage.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TTApp.context().getDatabasePath("tabtool.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        // Closes this extra connection so that no second handle on the file outlives the call.
        db.close();
    }

    /**
     * Gives the simple class names of project_content's direct children, in order, so one list
     * assertion checks both which sections were built and their order.
     */
    static List<String> sections(TTProjectFragment page) {
        ViewGroup content = page.getView().findViewById(R.id.project_content);
        List<String> sections = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++) sections.add(content.getChildAt(i).getClass().getSimpleName());
        return sections;
    }

    @Test
    public void projectPageBuildsItsSectionsWithConditions() throws Exception {
        ProjectScreen.open();
        // The display condition is a project_in rule whose project_ids value is itself a JSON
        // array encoded as a string. Only prj-rathaus is listed, so on the Kita page the notes
        // section must be hidden.
        config("UPDATE TTC_STRUCTURE SET DISPLAY_CONDITION = ? WHERE ID = ?", "{\"type\":\"project_in\",\"project_ids\":\"[\\\"prj-rathaus\\\"]\"}", "s-p-notizen");
        // An edit condition that is constant false makes the header section read-only, which is
        // checked through its status spinner below.
        config("UPDATE TTC_STRUCTURE SET EDIT_CONDITION = ? WHERE ID = ?", "{\"type\":\"boolean\",\"val\":\"false\"}", "s-p-kopf");
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");

        assertEquals("Projekt: Neubau Kita Sonnenschein", text(page.getView(), R.id.label));
        // Fourteen sections in stored order: index 0 is the entity header, index 1 the label, and
        // index 13 the notes that the display condition hides.
        assertEquals(Arrays.asList("TTVEntityHeader", "TTVLabel", "TTVAttributeGroup", "TTVAttributeGroup", "TTVShortcuts",
                "TTVFolders", "TTVRelationGroups", "TTVPictures", "TTVDocuments", "TTVReports", "TTVAudios", "TTVMarkers",
                "TTVSignatures", "TTVNotes"), sections(page));
        ViewGroup content = page.getView().findViewById(R.id.project_content);
        // The second child is the TTVLabel, so it can be cast to TextView to read the section
        // title.
        assertEquals("Übersicht", ((TextView) content.getChildAt(1)).getText().toString());
        // the notes are shown only for the Rathaus, the header's status is read-only
        assertEquals(View.GONE, content.getChildAt(13).getVisibility());
        assertFalse(content.getChildAt(0).findViewById(R.id.entity_status).isEnabled());
        assertEquals("Neubau Kita Sonnenschein", text(content.getChildAt(0), R.id.entity_name));
    }

    /**
     * Finds the spinner through getHeader rather than the section list, so it works both when the
     * header is a section and when it sits in project_header.
     */
    static Spinner status(TTProjectFragment page) {
        return page.getHeader().findViewById(R.id.entity_status);
    }

    /** Picks a status in the header's spinner. */
    static void pick(TTProjectFragment page, int status) {
        // Idling after the selection lets the spinner's listener and the saves it starts run on
        // the main looper before any assertion reads the database.
        status(page).setSelection(status);
        idle();
    }

    @Test
    public void headerStatusChangeSavesAtomAndProject() throws Exception {
        ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        // Kita starts at status position 1, so picking 2 is a real change.
        assertEquals(1, status(page).getSelectedItemPosition());
        pick(page, 2);

        // Reloads the project from the database, so the checks below read stored values.
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-kita");
        // The status is stored twice: as a "status" atom holding the text "2", and as the
        // project's own int status.
        assertEquals("2", TTGlobals.sTabtoolDB.getAtomByType(kita, kita, "status").getValue());
        assertEquals(2, kita.getStatus());
        // After the change the project is still in the SELECTED state.
        assertEquals(TTMProject.SELECTED, kita.getState());
        // the project list was updated: the project is now ongoing
        column(1).getView().findViewById(R.id.ongoing).performClick();
        idle();
        // Only Kita is listed under active projects once the ongoing filter is tapped.
        assertEquals(Arrays.asList("Neubau Kita Sonnenschein"), ProjectScreen.rows(column(1), R.id.active_projects, R.id.project));
    }

    @Test
    public void headerOutsideTheSectionsKeepsTheProjectActive() throws Exception {
        ProjectScreen.open();
        // Without the s-p-kopf structure row, the page still shows a header, outside the sections
        // in project_header.
        config("DELETE FROM TTC_STRUCTURE WHERE ID = ?", "s-p-kopf");
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        assertTrue(((ViewGroup) page.getView().findViewById(R.id.project_header)).getChildAt(0) instanceof TTVEntityHeader);

        // each change rebuilds the header with the status from the project's files
        pick(page, 2);
        // A second pick works only if the rebuilt header's spinner is wired again. The final atom
        // value "3" proves that it was.
        pick(page, 3);
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-kita");
        assertEquals("3", TTGlobals.sTabtoolDB.getAtomByType(kita, kita, "status").getValue());
        assertEquals(TTMProject.SELECTED, kita.getState());
        // A status change must not turn the project into a new project that waits to be chosen.
        assertEquals(0, TTGlobals.sTabtoolDB.countNewProjects(ProjectScreen.sUser));
    }

    @Test
    public void lockPopupUnlocksOrRequestsReportAndUnlocks() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-kita");

        // A signature locks the project, which disables the status spinner.
        ProjectScreen.sign(activity, page);
        assertEquals(1, TTGlobals.sTabtoolDB.mDBAssets.countSignatures(kita));
        assertFalse(status(page).isEnabled());
        // The plain unlock choice deletes the signature at once, hides the lock icon and enables
        // the spinner again.
        ProjectScreen.unlock(page, R.string.unlock);
        assertEquals(0, TTGlobals.sTabtoolDB.mDBAssets.countSignatures(kita));
        assertEquals(View.GONE, page.getHeader().findViewById(R.id.entity_locked).getVisibility());
        assertTrue(status(page).isEnabled());

        ProjectScreen.sign(activity, page);
        // The report-and-unlock choice hides the lock at once but deletes the signature later, on
        // a worker thread.
        ProjectScreen.unlock(page, R.string.report_and_unlock);
        assertEquals(View.GONE, page.getHeader().findViewById(R.id.entity_locked).getVisibility());
        // the report is requested on a worker thread, which then deletes the signatures
        for (int i = 0; i < 100 && TTGlobals.sTabtoolDB.mDBAssets.countSignatures(kita) > 0; i++) Thread.sleep(50);
        assertEquals(0, TTGlobals.sTabtoolDB.mDBAssets.countSignatures(kita));
        // The report request goes out as a TTSyncProjectService start that carries the project
        // under the "Project" extra.
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(TTSyncProjectService.class.getName(), sync.getComponent().getClassName());
        assertEquals("prj-kita", ((TTMProject) sync.getParcelableExtra("Project")).getId());
        // Running the queued services fetches the report, so the project then has exactly one.
        TTApp.runStartedServices();
        assertEquals(1, kita.getReports().size());
    }

    /**
     * Asserts that the fourth column (index 3) is a file fragment and returns the file it was
     * opened with, read from its "File" argument.
     */
    static TTMFile opened() {
        assertTrue(column(3) instanceof TTFileFragment);
        return column(3).getArguments().getParcelable("File");
    }

    @Test
    public void shortcutTilesOpenFolderRelatedFileOrNewFile() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        TTMProject kita = TTGlobals.sTabtoolDB.getProject(ProjectScreen.sUser, "prj-kita");

        // A folder shortcut opens a file list for its file type, here ft-raum, in the column after
        // the page.
        ProjectScreen.tapShortcut(page, "Räume");
        assertTrue(column(3) instanceof TTFileListFragment);
        assertEquals("ft-raum", ((TTCFileType) column(3).getArguments().getParcelable("FileType")).getId());

        // no room is related yet: one is made, related to the project and opened
        ProjectScreen.tapShortcut(page, "Räume des Projekts");
        // Reads the rooms related to the project through the rt-projekt-raum relation type.
        List<TTMFile> rooms = TTGlobals.sTabtoolDB.getSubRelationFiles(ProjectScreen.sUser, kita.getPackage(), kita, kita, "rt-projekt-raum");
        assertEquals(1, rooms.size());
        assertEquals(rooms.get(0).getId(), opened().getId());
        // A second tap finds the related room and opens it again instead of making another one.
        ProjectScreen.tapShortcut(page, "Räume des Projekts");
        assertEquals(rooms.get(0).getId(), opened().getId());

        // A new-file shortcut makes a file with the shortcut's name and default atom values, and
        // opens it.
        ProjectScreen.tapShortcut(page, "Neuer Mangel");
        TTMFile defect = opened();
        assertEquals("Neuer Mangel", defect.getName());
        assertEquals("1", TTGlobals.sTabtoolDB.getAtomValue(kita, defect, "a-mstatus"));
        assertEquals("false", TTGlobals.sTabtoolDB.getAtomValue(kita, defect, "a-mbehoben"));
        long due = Long.parseLong(TTGlobals.sTabtoolDB.getAtomValue(kita, defect, "a-mfrist"));
        // The due date and getTimestamp differ in seconds. Dividing by 86400 gives days, e.g.
        // 1209600 s / 86400 = 14 days, and rounding absorbs the few seconds the test itself takes.
        assertEquals(14, Math.round((due - TTGlobals.getTimestamp()) / 86400.0));
        // Two files exist by now: the room made above and the new defect.
        assertEquals(2, TTGlobals.sTabtoolDB.getFiles(kita).size());

        // the file column is registered: back closes it and leaves the project
        activity.onBackPressed();
        idle();
        // After back there are three columns left, and the project page is again the last one at
        // index 2.
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(page, column(2));
    }

    @Test
    public void shortcutWithUnreadableIconKeepsTheTilesAfterIt() throws Exception {
        ProjectScreen.open();
        TTProjectFragment page = TTApp.openProjectPage("Neubau Kita Sonnenschein");
        GridView grid = page.getView().findViewById(R.id.shortcuts);
        // A shortcut whose SVG text cannot be read, drawn with a black background and black
        // border.
        TTCShortcut broken = new TTCShortcut("sc-kaputt", "s-p-kacheln");
        broken.setName("Kaputt");
        broken.setSvg("kaputt");
        broken.setBackground("#000000");
        broken.setBorder("#000000");
        // The adapter gets the broken tile first, then the page's first real shortcut (Räume), so
        // the view made for the broken one is the view reused for position 1.
        grid.setAdapter(new TTShortcutTilesAdapter(page.getActivity(), R.layout.grid_item_layout,
                Arrays.asList(broken, (TTCShortcut) grid.getItemAtPosition(0))));
        // the broken tile reused for the next shortcut shows that one, in its colours
        View tile = TTApp.recycled(grid, 0, 1);
        assertEquals("Räume", text(tile, R.id.text));
        // The reused tile shows white, so the broken shortcut's black did not carry over into it.
        assertEquals(Color.WHITE, ((GradientDrawable) tile.getBackground()).getColor().getDefaultColor());
    }
}
