/*
 * Robolectric tests exercise a room's relations to defects and check stored links with getSubFiles
 * and stored files with getFiles in the shared database. A test makes a room, opens a relation
 * group from the editor's TTVRelationGroups list and then acts on the reference list in a later
 * column. It adds new linked files, links existing ones through the "FILE REFERENCES" dialog,
 * unlinks through the long-press popup menu, or copies through the "COPY FILE" dialog. Some tests
 * insert defects directly with TTMFile.insert. Two tests check that an opening or a dialog
 * survives a saved instance state or a recreated activity.
 */
package de.cynotix.files;

import static de.cynotix.TTApp.*;
import static de.cynotix.files.TTFiles.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.config.TTCFileType;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTRelationFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.view.TTVRelationGroups;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTReferencesTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * Counts the files linked under a relation type id, looked up with the room's own user,
     * package and project; the tests compare it after every link, unlink or copy.
     */
    static int linked(TTMFile room, String relation) {
        return TTGlobals.sTabtoolDB.getSubFiles(room.getPackage().getUser(), room.getPackage(), room.getProject(), room, relation).size();
    }

    /**
     * Takes the references list of the first TTVRelationGroups view on the page, so get(0) throws
     * if the page has no such view.
     */
    static ListView relationGroups(Fragment page) {
        return views(page.getView(), TTVRelationGroups.class).get(0).findViewById(R.id.references);
    }

    @Test
    public void roomLinksNewAndExistingDefectsAndUnlinks() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        TTMFile room = TTGlobals.mSelFile;
        Fragment editor = column(4);
        // The defect type is looked up by its id so that defect totals can be compared with link
        // counts.
        TTCFileType defects = TTGlobals.sTabtoolDB.mDBConfig.getFileType(room.getPackage(), "ft-mangel");

        // a 1:1 relation opens its one file, made on the first tap and found on the next
        tapRow(relationGroups(editor), "Hauptmangel");
        // The first tap makes the main defect and opens it in column 5, and the second tap finds
        // it, so both the link count and the defect count stay at 1.
        assertTrue(column(5) instanceof TTFileFragment);
        tapRow(relationGroups(editor), "Hauptmangel");
        assertEquals(1, linked(room, "rt-raum-hauptmangel"));
        assertEquals(1, TTGlobals.sTabtoolDB.getFiles(room.getProject(), defects).size());

        // a group of two relation types lists them; one opens the reference list
        tapRow(relationGroups(editor), "Mängel");
        Fragment types = column(5);
        assertTrue(types instanceof TTRelationFragment);
        ListView typeList = views(types.getView(), ListView.class).get(0);
        // The group lists two relation types, "Mängel" and "Hauptmangel", which the row-recycling
        // test below uses by name.
        assertEquals(2, typeList.getCount());
        tapRow(typeList, "Mängel");
        Fragment refs = column(6);
        assertTrue(refs instanceof TTReferenceListFragment);

        // "new" makes a linked defect at top level of the defect list and opens it
        click(refs, R.id.add);
        assertEquals(1, linked(room, "rt-raum-mangel"));
        // There are two defects because the main defect from the 1:1 relation is also a top-level
        // defect.
        assertEquals(2, TTGlobals.sTabtoolDB.getFiles(room.getProject(), defects).size());
        ListView list = refs.getView().findViewById(R.id.filelist);
        // Adding again while a linked defect is open still works and opens the next new defect in
        // column 7.
        tapRow(list, "Neuer Mangel");
        click(refs, R.id.add);
        assertTrue(column(7).isAdded());
        assertEquals(2, linked(room, "rt-raum-mangel"));

        // linking an existing defect: the 1:1 one is the only candidate left
        click(refs, R.id.ref);
        // The dialog lives in a DialogFragment found by its tag, and its Dialog is read from the
        // fragment.
        Dialog dialog = ((DialogFragment) refs.getFragmentManager().findFragmentByTag("FILE REFERENCES")).getDialog();
        ListView candidates = dialog.findViewById(R.id.reflist);
        // Of three defects, two are already linked under this relation and are left out, so 3 - 2
        // = 1 candidate.
        assertEquals(1, candidates.getCount());
        candidates.performItemClick(candidates.getChildAt(0), 0, 0);
        dialog.findViewById(R.id.accept).performClick();
        idle();
        assertEquals(3, linked(room, "rt-raum-mangel"));
        // Both the link count and the shown list reach 3 after accept.
        assertEquals(3, list.getCount());

        // unlinking from the long-press menu, while another defect is open to the right
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // ShadowPopupMenu returns the last shown popup, and its first item is clicked through the
        // listener before the confirmation dialog is accepted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        confirmLatestDialog();
        assertEquals(2, linked(room, "rt-raum-mangel"));
        // Unlinking removes only the link: links go from 3 to 2, while all three defects remain.
        assertEquals(3, TTGlobals.sTabtoolDB.getFiles(room.getProject(), defects).size());
    }

    @Test
    public void recycledRelationRowsShowTheirOwnGroupAndType() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        ListView groups = relationGroups(column(4));
        tapRow(groups, "Mängel");
        ListView types = views(column(5).getView(), ListView.class).get(0);
        tapRow(types, "Mängel");
        click(column(6), R.id.add);
        // the rows counting the one linked defect, reused for the empty "Hauptmangel"
        View row = recycled(groups, position(groups, "Mängel"), position(groups, "Hauptmangel"));
        assertEquals("Hauptmangel", ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.folder_count)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.folder_bubble_red).getVisibility());
        // The relation type list in column 5 is checked the same way, since its rows use the same
        // folder_* view ids.
        row = recycled(types, position(types, "Mängel"), position(types, "Hauptmangel"));
        assertEquals("Hauptmangel", ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.folder_count)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.folder_bubble_red).getVisibility());
    }

    @Test
    public void linkDialogShowsEveryCandidate() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        TTMFile room = TTGlobals.mSelFile;
        tapRow(relationGroups(column(4)), "Mängel");
        tapRow(views(column(5).getView(), ListView.class).get(0), "Mängel");
        // three defects of the project, as a sync brings them, none linked to the room
        for (String name : new String[] {"Riss", "Fleck", "Kratzer"}) {
            // Each defect is built for the room's user, package and project with the defect type,
            // then inserted without being linked to the room.
            TTMFile defect = new TTMFile(room.getPackage().getUser(), room.getPackage(), room.getProject());
            defect.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getFileType(room.getPackage(), "ft-mangel"));
            defect.getConfig().setFolder("");
            defect.setName(name);
            defect.insert();
        }
        click(column(6), R.id.ref);
        Dialog dialog = ((DialogFragment) column(6).getFragmentManager().findFragmentByTag("FILE REFERENCES")).getDialog();
        ListView candidates = dialog.findViewById(R.id.reflist);
        assertEquals(3, candidates.getCount());
        // The adapter count and the laid-out child count must both be 3, so every candidate has a
        // row view in the dialog.
        assertEquals(3, candidates.getChildCount());
        for (String name : new String[] {"Riss", "Fleck", "Kratzer"}) assertNotNull(row(candidates, name));
    }

    static void unlinkRow(ListView list, int position) {
        // The row's child index is also passed as its adapter position, then the first popup item
        // is chosen and the confirmation accepted, as in the first test.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        confirmLatestDialog();
    }

    @Test
    public void lockedRoomKeepsNewHiddenAndFilteredUnlinkHitsTheShownRow() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        TTMFile room = TTGlobals.mSelFile;
        // The room is locked before its reference list opens, and the add button must stay hidden
        // both now and after all links are gone.
        room.setLocked(true);
        tapRow(relationGroups(column(4)), "Mängel");
        tapRow(views(column(5).getView(), ListView.class).get(0), "Mängel");
        Fragment refs = column(6);
        assertNotEquals(View.VISIBLE, refs.getView().findViewById(R.id.add).getVisibility());
        for (String name : new String[] {"Riss", "Fleck"}) {
            TTMFile defect = new TTMFile(room.getPackage().getUser(), room.getPackage(), room.getProject());
            defect.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getFileType(room.getPackage(), "ft-mangel"));
            defect.getConfig().setFolder("");
            defect.setName(name);
            defect.insert();
        }
        click(refs, R.id.ref);
        Dialog dialog = ((DialogFragment) refs.getFragmentManager().findFragmentByTag("FILE REFERENCES")).getDialog();
        ListView candidates = dialog.findViewById(R.id.reflist);
        // Both candidates are selected before accept, giving the 2 links checked next.
        for (int i = 0; i < 2; i++) candidates.performItemClick(candidates.getChildAt(i), i, 0);
        dialog.findViewById(R.id.accept).performClick();
        idle();
        assertEquals(2, linked(room, "rt-raum-mangel"));

        // unlinking the one row the filter shows, then the row the list shows after it
        ListView list = refs.getView().findViewById(R.id.filelist);
        ((EditText) refs.getView().findViewById(R.id.search)).setText("Riss");
        idle();
        // With the filter on "Riss", row 0 is the one shown row, and after it is unlinked "Fleck"
        // must be shown; unlinking row 0 again leaves 0 links.
        unlinkRow(list, 0);
        assertNotNull(row(list, "Fleck"));
        unlinkRow(list, 0);
        assertEquals(0, linked(room, "rt-raum-mangel"));
        assertNotEquals(View.VISIBLE, refs.getView().findViewById(R.id.add).getVisibility());
    }

    @Test
    public void projectReferenceListMakesRoomsAndRefreshes() throws Exception {
        openKitaProjectPage();
        // Here the relation group on the project page in column 2 opens the project's list of
        // rooms.
        tapRow(relationGroups(column(2)), "Räume");
        TTReferenceListFragment refs = (TTReferenceListFragment) column(3);
        click(refs, R.id.add);
        TTMFile room = TTGlobals.mSelFile;
        // The new room is linked to the project itself under rt-projekt-raum, so the project is
        // the parent passed to getSubFiles.
        assertEquals(1, TTGlobals.sTabtoolDB.getSubFiles(room.getPackage().getUser(), room.getPackage(), room.getProject(),
                room.getProject(), "rt-projekt-raum").size());
        // the list's entity is the project, and a refresh reads its rooms again
        room.setName("Raum 1.01");
        room.update();
        refs.update();
        idle();
        // The renamed room appearing after update() shows that the list reads the project's rooms
        // anew.
        assertNotNull(row((ListView) refs.getView().findViewById(R.id.filelist), "Raum 1.01"));
    }

    /** Copies the room through the editor's menu with the given count and boxes. */
    static void copy(Fragment editor, String count, boolean references, boolean subFiles) {
        // The first item of the file menu opens the dialog tagged "COPY FILE", and its count and
        // both boxes are set before accept.
        click(editor, R.id.file_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("COPY FILE");
        ((EditText) dialog.getView().findViewById(R.id.count)).setText(count);
        ((CheckBox) dialog.getView().findViewById(R.id.check_references)).setChecked(references);
        ((CheckBox) dialog.getView().findViewById(R.id.check_subfiles)).setChecked(subFiles);
        dialog.getView().findViewById(R.id.accept).performClick();
        idle();
    }

    @Test
    public void copyRoomWithItsReferencesOrItsSubFiles() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        TTMFile room = TTGlobals.mSelFile;
        Fragment editor = column(4);
        tapRow(relationGroups(editor), "Mängel");
        tapRow(views(column(5).getView(), ListView.class).get(0), "Mängel");
        click(column(6), R.id.add);
        TTCFileType rooms = room.getConfig();
        TTCFileType defects = TTGlobals.sTabtoolDB.mDBConfig.getFileType(room.getPackage(), "ft-mangel");

        // two copies linked to the same defect
        copy(editor, "2", true, false);
        List<TTMFile> all = TTGlobals.sTabtoolDB.getFiles(room.getProject(), rooms);
        // One room plus two copies gives 3 rooms, each linked to the single defect, which is not
        // duplicated.
        assertEquals(3, all.size());
        for (TTMFile each : all) assertEquals(1, linked(each, "rt-raum-mangel"));
        assertEquals(1, TTGlobals.sTabtoolDB.getFiles(room.getProject(), defects).size());

        // a copy with a copy of its defect
        copy(editor, "1", true, true);
        all = TTGlobals.sTabtoolDB.getFiles(room.getProject(), rooms);
        assertEquals(4, all.size());
        // With sub-files checked, one copy adds a room and a defect: 3 + 1 = 4 rooms and 2
        // defects, and every room still has exactly one link.
        assertEquals(2, TTGlobals.sTabtoolDB.getFiles(room.getProject(), defects).size());
        for (TTMFile each : all) assertEquals(1, linked(each, "rt-raum-mangel"));
    }

    @Test
    public void relationFileOpensThoughTheScreenSavedItsStateBeforeThePostedOpening() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        ListView groups = relationGroups(column(4));
        View row = row(groups, "Hauptmangel");
        // The click on the main-defect row posts its opening instead of running it right away.
        groups.performItemClick(row, groups.getPositionForView(row), 0);
        // the screen goes to the background before the posted opening runs
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(column(4).getActivity(), new Bundle());
        idle();
        // After idle() the posted opening must have added a file editor as the last column and
        // left the progress dialog hidden.
        assertTrue(lastColumn() instanceof TTFileFragment && lastColumn().isAdded());
        assertFalse(TTGlobals.sProgressDialog.isShowing());
    }

    @Test
    public void copyDialogOpenWhileTheScreenTurns() throws Exception {
        // The ActivityController is kept so that the test can recreate the activity later.
        ActivityController<TTProjectActivity> screen = projectScreen(loginWithProject("prj-kita"));
        openProjectPage("Neubau Kita Sonnenschein");
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        TTMFile room = TTGlobals.mSelFile;
        click(column(4), R.id.file_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        // recreate() rebuilds the activity, and the copy dialog must come back under its tag in
        // the new activity's fragment manager.
        screen.recreate();
        idle();
        View dialog = screen.get().getFragmentManager().findFragmentByTag("COPY FILE").getView();
        ((CheckBox) dialog.findViewById(R.id.check_references)).setChecked(true);
        dialog.findViewById(R.id.accept).performClick();
        idle();
        // The count is left as the restored dialog holds it, and accept yields one copy: 1 + 1 = 2
        // rooms.
        assertEquals(2, TTGlobals.sTabtoolDB.getFiles(room.getProject(), room.getConfig()).size());
    }
}
