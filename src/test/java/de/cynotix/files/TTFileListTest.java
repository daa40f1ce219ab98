/*
 * Robolectric tests walk the project screen's side-by-side file pages and check both the widgets
 * and the database behind them, tapping through folders, file lists, file groups and editors. Each
 * test starts from openKitaProjectPage and moves with column, tapRow, click and recycled, so the
 * column a page lands in depends on the taps made before it. The tests read the static TTGlobals
 * state after each step: sTabtoolDB for stored files, and mSelProject and mSelFile for what the
 * screen selected. SyncServer.stop runs after every test.
 */
package de.cynotix.files;

import static de.cynotix.TTApp.*;
import static de.cynotix.files.TTFiles.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCFileType;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileGroupFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMSignature;
import de.cynotix.view.TTVRelationGroups;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tabtool.server.SyncServer;

/**
 * Runs with a 1280 by 800 dp landscape configuration, the screen on which these tests reach each
 * opened page by its column index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTFileListTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void folderToFileListCreateFilesFoldersAndAllView() throws Exception {
        openKitaProjectPage();
        // Column 2 holds the project's folder list, and tapping the defects folder opens its file
        // list in column 3, as the next assertion checks.
        tapRow(column(2), R.id.folders, "Mängel");
        Fragment list = column(3);
        assertTrue(list instanceof TTFileListFragment);

        // Adding a file opens its editor in column 4 and makes it mSelFile, whose type config then
        // selects this list's files in the database.
        click(list, R.id.add_file);
        assertTrue(column(4) instanceof TTFileFragment);
        // getFiles counts top-level files of the type only, while getAllFiles further down also
        // counts files inside folders: 1 against 2 once a folder holds a file.
        List<TTMFile> files = TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, TTGlobals.mSelFile.getConfig());
        assertEquals(1, files.size());
        assertEquals("Neuer Mangel", files.get(0).getName());
        assertEquals(1, files.get(0).getStatus());

        // status filter and search over the list
        TextView label = list.getView().findViewById(R.id.file_type_label);
        // The new file has status 1, so the done filter hides it and the label shows 0, and the
        // open filter shows it again.
        click(list, R.id.done);
        assertEquals("Mängel - (0)", label.getText().toString());
        click(list, R.id.open);
        assertEquals("Mängel - (1)", label.getText().toString());
        ((EditText) list.getView().findViewById(R.id.search)).setText("xyz");
        // Search filters the same list: "xyz" matches nothing, and lowercase "neuer" still matches
        // "Neuer Mangel", so the count returns to 1.
        assertEquals("Mängel - (0)", label.getText().toString());
        ((EditText) list.getView().findViewById(R.id.search)).setText("neuer");
        assertEquals("Mängel - (1)", label.getText().toString());

        // a file folder, a file in it, and the "all" entry in front of the folders
        click(list, R.id.add_folder);
        // The folder-name dialog is taken as the latest shown dialog, and its name is set before
        // it is confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.foldername)).setText("Erdgeschoss");
        confirmLatestDialog();
        ListView folders = list.getView().findViewById(R.id.folderlist);
        // The count is two rows: the "all" entry in front of the new folder.
        assertEquals(2, folders.getCount());
        tapRow(folders, "Erdgeschoss");
        Fragment inFolder = column(4);
        click(inFolder, R.id.add_file);
        // Top level stays at 1 while getAllFiles sees 2: the first file plus the one made inside
        // "Erdgeschoss".
        assertEquals(1, TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, TTGlobals.mSelFile.getConfig()).size());
        assertEquals(2, TTGlobals.sTabtoolDB.getAllFiles(TTGlobals.mSelProject, TTGlobals.mSelFile.getConfig()).size());

        tapRow(folders, "Alle Mängel");
        Fragment all = column(4);
        // The "all" view lists files from both top level and the folder.
        assertEquals(2, ((ListView) all.getView().findViewById(R.id.filelist)).getCount());
        click(all, R.id.add_file);
        // a file made in the "all" view lands at top level, not in the pseudo folder
        assertEquals(2, TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, TTGlobals.mSelFile.getConfig()).size());

        // the project's folder row counts every file of its type, red for the open ones
        View folderRow = row((ListView) column(2).getView().findViewById(R.id.folders), "Mängel");
        // Three files in all, two at top level and one in the folder, and each still has the open
        // status 1, so all three show in the red bubble.
        assertEquals("(3)", ((TextView) folderRow.findViewById(R.id.folder_count)).getText().toString());
        assertEquals("3", ((TextView) folderRow.findViewById(R.id.folder_bubble_red)).getText().toString());
    }

    @Test
    public void fileRowsChangeStatusAndShowLock() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Mängel");
        Fragment list = column(3);
        click(list, R.id.add_file);
        TTMFile first = TTGlobals.mSelFile;
        // the second file replaces the open first one in the page to the right
        click(list, R.id.add_file);
        TTMFile second = TTGlobals.mSelFile;
        // The editor column is still attached after the second file takes the first one's place.
        assertTrue(column(4).isAdded());

        ListView files = list.getView().findViewById(R.id.filelist);
        // Both files are named "Neuer Mangel", so the test reads back whichever file the matched
        // row shows, rather than assuming it is the second.
        int row = files.getPositionForView(row(files, "Neuer Mangel"));
        TTMFile shown = (TTMFile) files.getItemAtPosition(row);
        ((Spinner) files.getChildAt(row).findViewById(R.id.entity_status)).setSelection(3);
        // The status is set through spinner position 3 and checked after idle(): the shown file's
        // a-mstatus atom holds "3", and only one file of the type has status 3.
        idle();
        assertEquals("3", TTGlobals.sTabtoolDB.getAtomValue(TTGlobals.mSelProject, shown, "a-mstatus"));
        int done = 0;
        for (TTMFile file : TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, second.getConfig())) if (file.getStatus() == 3) done++;
        assertEquals(1, done);

        // The signature names the first file, so after update() exactly one row, the first file's,
        // must show its lock.
        TTGlobals.sTabtoolDB.mDBAssets.insertSignature(new TTMSignature(second.getPackage().getUser(), second.getPackage(), second.getProject(), first));
        ((TTFileListFragment) list).update();
        idle();
        files = list.getView().findViewById(R.id.filelist);
        int locks = 0;
        for (int i = 0; i < files.getChildCount(); i++) {
            if (files.getChildAt(i).findViewById(R.id.entity_lock).getVisibility() == View.VISIBLE) locks++;
        }
        assertEquals(1, locks);
    }

    @Test
    public void recycledRowsShowTheirOwnFileFolderAndType() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Mängel");
        Fragment list = column(3);
        click(list, R.id.add_file);
        TTMFile signed = TTGlobals.mSelFile;
        TTGlobals.sTabtoolDB.mDBAssets.insertSignature(new TTMSignature(signed.getPackage().getUser(), signed.getPackage(), signed.getProject(), signed));
        click(list, R.id.add_file);
        ListView files = list.getView().findViewById(R.id.filelist);
        // locked is the position of the signed file, 0 if it is listed first and 1 otherwise, so 1
        // - locked is the position of the unsigned file.
        int locked = ((TTMFile) files.getItemAtPosition(0)).getId().equals(signed.getId()) ? 0 : 1;
        // The signed file's row view is reused for the unsigned file, whose row must end with the
        // lock GONE rather than keeping the one it showed.
        assertEquals(View.GONE, recycled(files, locked, 1 - locked).findViewById(R.id.entity_lock).getVisibility());

        click(list, R.id.add_folder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.foldername)).setText("Erdgeschoss");
        confirmLatestDialog();
        // Position 0 is the "all" entry, counting two files, and its row is reused for
        // "Erdgeschoss" at position 1, which must show its own name and an empty count because it
        // holds no file.
        View folder = recycled((ListView) list.getView().findViewById(R.id.folderlist), 0, 1);
        assertEquals("Erdgeschoss", ((TextView) folder.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("", ((TextView) folder.findViewById(R.id.folder_count)).getText().toString());

        // the project's folders: the two open defects' row reused for the empty "Räume"
        ListView folders = column(2).getView().findViewById(R.id.folders);
        folder = recycled(folders, position(folders, "Mängel"), position(folders, "Räume"));
        // The "Mängel" row showed a count and a red bubble of 2, and all three must be reset for
        // "Räume".
        assertEquals("Räume", ((TextView) folder.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("", ((TextView) folder.findViewById(R.id.folder_count)).getText().toString());
        assertEquals(View.GONE, folder.findViewById(R.id.folder_bubble_red).getVisibility());

        // One room is made so that the room type has a count, then its editor's "Alle Akten" entry
        // opens the type list in column 5.
        tapRow(folders, "Räume");
        click(column(3), R.id.add_file);
        tapRow(column(4), R.id.folders, "Alle Akten");
        ListView types = views(column(5).getView(), ListView.class).get(0);
        // the row of the two defects reused for the type of the one room
        View type = recycled(types, 1, 0);
        // Position 0 is the room type and position 1 the defects with two files, so the reused row
        // must show the room type's name, a count of 1 and a red bubble of 1.
        assertEquals(((TTCFileType) types.getItemAtPosition(0)).getName(), ((TextView) type.findViewById(R.id.file_type_name)).getText().toString());
        // Non-digits are stripped so the check does not depend on how the count is wrapped, such
        // as the "(3)" seen above.
        assertEquals("1", ((TextView) type.findViewById(R.id.file_type_count)).getText().toString().replaceAll("\\D", ""));
        assertEquals("1", ((TextView) type.findViewById(R.id.file_type_bubble_red)).getText().toString());
    }

    @Test
    public void folderWithTwoTypesListsTypesWithCounts() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        // the room's own "folders" section offers the folder of both types
        tapRow(column(4), R.id.folders, "Alle Akten");
        Fragment group = column(5);
        assertTrue(group instanceof TTFileGroupFragment);
        ListView types = views(group.getView(), ListView.class).get(0);
        // Two types share this folder, and only the room type has a file, counted as 1.
        assertEquals(2, types.getCount());
        assertEquals("1", ((TextView) row(types, "Räume").findViewById(R.id.file_type_count)).getText().toString().replaceAll("\\D", ""));
        tapRow(types, "Mängel");
        Fragment list = column(6);
        assertTrue(list instanceof TTFileListFragment);
        // No defect exists in this test, so the defect list opened from the group shows 0.
        assertEquals("Mängel - (0)", ((TextView) list.getView().findViewById(R.id.file_type_label)).getText().toString());
    }

    /** Taps the rows at the two positions of the list one after the other; the second stays checked. */
    static void tapBoth(ListView list, int first, int second) {
        // performItemClick takes the row view, its position and an id, and the position is passed
        // as the id as well; idle() runs after each tap before the next one.
        list.performItemClick(list.getChildAt(first), first, first);
        idle();
        list.performItemClick(list.getChildAt(second), second, second);
        idle();
        // The list must report the second position as checked, so the first tap's selection does
        // not remain.
        assertEquals(second, list.getCheckedItemPosition());
    }

    @Test
    public void secondTapInTheSameListKeepsItsRowChecked() throws Exception {
        openKitaProjectPage();
        // the project's folders, then in a new room its folder's file types and its relation lists
        tapBoth((ListView) column(2).getView().findViewById(R.id.folders), 0, 1);
        // A new room gives column 4 an editor whose folder and relation lists the following taps
        // use.
        click(column(3), R.id.add_file);
        tapRow(column(4), R.id.folders, "Alle Akten");
        tapBoth(views(column(5).getView(), ListView.class).get(0), 0, 1);
        // Relations are tapped 1 then 0, the reverse of the folder and type taps above, so the
        // check moves in both directions.
        tapBoth((ListView) views(column(4).getView(), TTVRelationGroups.class).get(0).findViewById(R.id.references), 1, 0);
        // Column 5 is looked up again after the relation taps, so its first ListView is whatever
        // page that column holds by then.
        tapBoth(views(column(5).getView(), ListView.class).get(0), 1, 0);
    }
}
