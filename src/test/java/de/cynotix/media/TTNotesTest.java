/*
 * Drives the notes section of an opened project through Robolectric clicks and checks each step in
 * two places: the notes stored for the selected project under "s-p-notizen", and the texts the
 * section shows. The popup that the add button or a cell opens is reached through
 * TTJobScreens.popup(), and the helpers below fill its fields and find the grid's first cell. The
 * second test locks the project once one note exists, then checks that adding, deleting and
 * editing all leave the store as it was.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMNote;
import de.cynotix.view.TTVNotes;
import tabtool.server.SyncServer;

/** Text notes of the project page, added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTNotesTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own instance.
     */
    private final TTJobScreens mScreens = new TTJobScreens();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static List<TTMNote> stored() {
        // Reads back from the database rather than the view, so the assertions see what was
        // persisted; index 0 is the only note either test creates.
        return TTGlobals.sTabtoolDB.mDBAssets.getNotes(TTGlobals.mSelProject, "s-p-notizen");
    }

    private static View cell(TTVNotes notes) {
        // getChildAt(0) is the first laid-out cell of the grid; both tests hold at most one note,
        // so this cell is that note.
        return ((GridView) notes.findViewById(R.id.assets)).getChildAt(0).findViewById(R.id.asset);
    }

    private static void type(int field, String text) {
        ((EditText) TTJobScreens.popup().getContentView().findViewById(field)).setText(text);
    }

    @Test
    public void addEditAndDeleteANote() throws Exception {
        TTVNotes notes = TTApp.firstView(mScreens.openProject().getView(), TTVNotes.class);
        notes.findViewById(R.id.add).performClick();
        type(R.id.name, "Zufahrt");
        type(R.id.description, "Tor klemmt");
        TTJobScreens.popup().getContentView().findViewById(R.id.ok).performClick();
        // Called before reading the store, so that work the ok click left queued has run.
        TTApp.idle();
        assertEquals("Tor klemmt", stored().get(0).getDescription());
        assertTrue(TTJobScreens.texts(notes).contains("Zufahrt"));

        cell(notes).performClick();
        assertEquals("Tor klemmt", ((EditText) TTJobScreens.popup().getContentView().findViewById(R.id.description)).getText().toString());
        type(R.id.description, "Tor repariert");
        // Dismissing without pressing ok is enough to store the edited description, as the next
        // assertion shows.
        TTJobScreens.popup().dismiss();
        assertEquals("Tor repariert", stored().get(0).getDescription());

        cell(notes).performLongClick();
        // A long click only asks; the note goes once the dialog is confirmed.
        TTApp.confirmLatestDialog();
        assertEquals(0, stored().size());
        assertFalse(TTJobScreens.texts(notes).contains("Zufahrt"));
    }

    @Test
    public void aLockedProjectKeepsItsNotes() throws Exception {
        TTVNotes notes = TTApp.firstView(mScreens.openProject().getView(), TTVNotes.class);
        notes.findViewById(R.id.add).performClick();
        // Adding and dismissing with empty fields still stores one note, which the later size
        // check of 1 relies on.
        TTJobScreens.popup().dismiss();
        TTApp.idle();
        TTGlobals.mSelProject.setLocked(true);
        String locked = RuntimeEnvironment.getApplication().getString(R.string.msg_file_locked);

        notes.findViewById(R.id.add).performClick();
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion reads the toast of the long click, not the one left by
        // add.
        ShadowToast.reset();
        cell(notes).performLongClick();
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // shown read-only, nothing stored on closing
        cell(notes).performClick();
        PopupWindow popup = TTJobScreens.popup();
        assertFalse(popup.getContentView().findViewById(R.id.name).isEnabled());
        // setText works on a disabled EditText, so the change is typed in anyway to show that
        // closing does not save it.
        type(R.id.name, "geändert");
        popup.dismiss();
        assertEquals(1, stored().size());
        assertFalse("geändert".equals(stored().get(0).getName()));
    }
}
