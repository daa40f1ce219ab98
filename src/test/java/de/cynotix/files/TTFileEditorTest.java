/*
 * Drives the file editor of the prj-kita project for defects (folder Mängel) and rooms (folder
 * Räume), and checks both what each control shows and what reaches the database. Each test opens
 * the project page and adds a file with the add_file button of column 3; the editor then opens as
 * column 4 and the new file is read as TTGlobals.mSelFile. Controls are worked through their
 * dialogs, popups and list taps, and values are read back by attribute id through atom(). Dates
 * come back as seconds since the epoch in the default time zone. stop() ends the SyncServer that
 * each login starts.
 */
package de.cynotix.files;

import static de.cynotix.TTApp.*;
import static de.cynotix.files.TTFiles.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.dialog.DateTimePickerDialog;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncTriggerService;
import de.cynotix.view.TTVAttributeGroup;
import de.cynotix.view.TTVAttributeGroupMulti;
import de.cynotix.view.TTVDatePicker;
import de.cynotix.view.TTVDateTimePicker;
import de.cynotix.view.TTVEditText;
import de.cynotix.view.TTVSpinnerKey;
import de.cynotix.view.TTVSwitch;
import de.cynotix.view.TTVTimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.List;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTFileEditorTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * Reads the stored value of attribute id for the selected project and file, so it only makes
     * sense after a test has added or opened a file.
     */
    static String atom(String id) {
        return TTGlobals.sTabtoolDB.getAtomValue(TTGlobals.mSelProject, TTGlobals.mSelFile, id);
    }

    /** Taps the field that feeds the name pattern and types the name; the file list shows it once the name timer has run. */
    static void typeName(TTVEditText field, String name) throws Exception {
        tap(field);
        // Focus is asserted first because the name timer is started by a focused text field.
        assertTrue(field.hasFocus());
        field.setText(name);
        // Polls the selected file's name for up to 50 × 200 ms = 10 s; if the name never arrives,
        // the row assertion below fails.
        for (int i = 0; i < 50 && !name.equals(TTGlobals.mSelFile.getName()); i++) {
            Thread.sleep(200);
        }
        // idle() runs pending main-thread work, and then the second list view of column 3 is
        // searched for a row showing the name.
        idle();
        assertNotNull(row(views(column(3).getView(), android.widget.ListView.class).get(1), name));
    }

    static long seconds(String pattern, String text) throws Exception {
        // Parses in the JVM's default time zone and drops the milliseconds. For example,
        // "29.02.2024" gives local midnight of that day in whole epoch seconds, which is the form
        // the date controls are expected to store.
        return new SimpleDateFormat(pattern).parse(text).getTime() / 1000;
    }

    @Test
    public void newDefectTakesDefaultsAndEveryControlSavesItsValue() throws Exception {
        Activity activity = openKitaProjectPage().getActivity();
        tapRow(column(2), R.id.folders, "Mängel");
        click(column(3), R.id.add_file);
        Fragment editor = column(4);

        // defaults of the file type: name from the pattern, status, deadline in 14 days, duration
        assertEquals("Neuer Mangel", TTGlobals.mSelFile.getName());
        assertEquals("1", atom("a-mstatus"));
        // Integer division truncates, so a deadline a little under 14 days ahead yields 13; the
        // check accepts both 13 and 14.
        long days = (Long.parseLong(atom("a-mfrist")) - TTGlobals.getTimestamp()) / 86400;
        assertTrue(days >= 13 && days <= 14);
        assertEquals("01:30", control(editor, "Aufwand", TTVTimePicker.class).getText().toString());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so any variation or flags on the
        // field do not affect the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT, control(editor, "E-Mail Melder", TTVEditText.class).getInputType() & InputType.TYPE_MASK_CLASS);

        TTVDatePicker date = control(editor, "Festgestellt am", TTVDatePicker.class);
        date.performClick();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 1 is February; 2024 is a leap year, which makes
        // the 29th valid.
        dateDialog.updateDate(2024, 1, 29);
        confirmLatestDialog();
        assertEquals("29.02.2024", date.getText().toString());
        assertEquals(String.valueOf(seconds("dd.MM.yyyy", "29.02.2024")), atom("a-mdatum"));

        TTVTimePicker time = control(editor, "Uhrzeit", TTVTimePicker.class);
        time.performClick();
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.updateTime(8, 30);
        confirmLatestDialog();
        // 8:30 is stored as seconds since midnight: 8 × 3600 + 30 × 60 = 30600.
        assertEquals("30600", atom("a-mzeit"));

        TTVDateTimePicker visit = control(editor, "Ortstermin", TTVDateTimePicker.class);
        visit.performClick();
        DateTimePickerDialog visitDialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March. The first DatePicker and TimePicker in the dialog's window give the
        // date and the time, and they are stored together as one timestamp.
        views(visitDialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2024, 2, 5);
        TimePicker clock = views(visitDialog.getWindow().getDecorView(), TimePicker.class).get(0);
        clock.setHour(14);
        clock.setMinute(15);
        confirmLatestDialog();
        assertEquals("05.03.2024 14:15", visit.getText().toString());
        assertEquals(String.valueOf(seconds("dd.MM.yyyy HH:mm", "05.03.2024 14:15")), atom("a-mbesuch"));

        // text blocks of the package are appended to the text area
        TTVEditText description = control(editor, "Beschreibung", TTVEditText.class);
        // Each round opens the first image button beside the text area, a popup of two text
        // blocks, and picks block i. The expected text shows the second block placed after the
        // first with an empty line between them.
        for (int i = 0; i < 2; i++) {
            views((View) description.getParent(), ImageButton.class).get(0).performClick();
            PopupMenu blocks = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(2, blocks.getMenu().size());
            shadowOf(blocks).getOnMenuItemClickListener().onMenuItemClick(blocks.getMenu().getItem(i));
        }
        assertEquals("Der Mangel wurde fachgerecht behoben.\n\nNacharbeit erforderlich, erneute Prüfung beim nächsten Termin.",
                atom("a-mbeschreibung"));

        // the title feeds the name pattern: typed after a tap, the name follows after 3 s
        typeName(control(editor, "Titel", TTVEditText.class), "Riss im Putz");
        assertEquals("Riss im Putz", atom("a-mtitel"));

        // "Behoben" is marked trigger_sync: the switch starts the project sync
        control(editor, "Behoben", TTVSwitch.class).performClick();
        assertEquals("true", atom("a-mbehoben"));
        Intent sync = null;
        // The service may be started from a worker thread, so its intent is polled for up to 50 ×
        // 20 ms = 1 s.
        for (int i = 0; i < 50 && sync == null; i++) {
            Thread.sleep(20);
            sync = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(TTSyncTriggerService.class.getName(), sync.getComponent().getClassName());
        // The edited file's project travels to the service as a parcelable extra.
        assertEquals("prj-kita", ((TTMProject) sync.getParcelableExtra("Project")).getId());
    }

    @Test
    public void roomDropdownKeepsItsKey() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        assertEquals("Neuer Raum", TTGlobals.mSelFile.getName());
        assertEquals("1", atom("a-rnutzung"));

        // opening the file again selects the stored key, and the selection callback for it
        // (as Android delivers it after layout) saves nothing
        TTMAtom use = TTGlobals.sTabtoolDB.getAtom(TTGlobals.mSelProject, TTGlobals.mSelFile, "a-rnutzung");
        // changedAt 1 marks the stored atom, so the check below can tell whether anything saved it
        // again.
        use.setChangedAt(1);
        use.save();
        tapRow(column(3), R.id.filelist, "Neuer Raum");
        Fragment editor = column(4);
        TTVSpinnerKey dropdown = control(editor, "Nutzung", TTVSpinnerKey.class);
        assertEquals("Büro", dropdown.getSelectedItem());
        // A selection callback here must not save: changedAt still being 1 afterwards shows it did
        // not, while setSelection(1) below does store its key "2".
        dropdown.setSelection(0);
        idle();
        assertEquals(1, TTGlobals.sTabtoolDB.getAtom(TTGlobals.mSelProject, TTGlobals.mSelFile, "a-rnutzung").getChangedAt());
        dropdown.setSelection(1);
        idle();
        assertEquals("2", atom("a-rnutzung"));

        // renaming the room: the name follows the text, the header saves the room's status
        typeName(control(editor, "Bezeichnung", TTVEditText.class), "Technikraum");
    }

    @Test
    public void reopenedDefectShowsDateAfter2038() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Mängel");
        click(column(3), R.id.add_file);
        control(column(4), "Festgestellt am", TTVDatePicker.class).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2040, 0, 15);
        confirmLatestDialog();
        assertEquals(String.valueOf(seconds("dd.MM.yyyy", "15.01.2040")), atom("a-mdatum"));

        // Tapping the row opens the file again, so the date control is filled from the stored
        // value.
        tapRow(column(3), R.id.filelist, "Neuer Mangel");
        assertEquals("15.01.2040", control(column(4), "Festgestellt am", TTVDatePicker.class).getText().toString());
    }

    @Test
    public void firstDropdownChangeRenamesTheRoom() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        // Bracketed tokens name attribute ids. With entry 1 chosen, the name becomes the room's
        // name followed by the entry's label Lager, not its stored key "2".
        TTGlobals.mSelFile.getConfig().setPattern("[a-rname] [a-rnutzung]");
        control(column(4), "Nutzung", TTVSpinnerKey.class).setSelection(1);
        idle();
        assertEquals("Neuer Raum Lager", TTGlobals.mSelFile.getName());
    }

    @Test
    public void deadlineGroupAddsAndDeletesInstances() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Mängel");
        click(column(3), R.id.add_file);
        Fragment editor = column(4);
        TTMFile file = TTGlobals.mSelFile;
        // Attribute group ag-fristen holds the deadline instances, and a new defect starts with
        // none.
        TTCAttributeGroup deadlines = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(file.getPackage().getUser(), file.getPackage(), "ag-fristen");
        assertEquals(0, TTGlobals.sTabtoolDB.getInstances(file.getProject(), file, deadlines).size());

        TTVAttributeGroup group = null;
        // Picks the group view whose label reads Fristen.
        for (TTVAttributeGroup view : views(editor.getView(), TTVAttributeGroup.class)) {
            if (((TextView) view.findViewById(R.id.label)).getText().toString().equals("Fristen")) group = view;
        }
        group.findViewById(R.id.add).performClick();
        idle();
        List<TTMInstance> instances = TTGlobals.sTabtoolDB.getInstances(file.getProject(), file, deadlines);
        assertEquals(1, instances.size());
        // Attribute 2 of a new instance defaults to a deadline about 7 days ahead; truncation of
        // (deadline − now) / 86400 allows either 6 or 7.
        long days = (Long.parseLong(TTGlobals.sTabtoolDB.getAtom(file.getProject(), file, instances.get(0), deadlines.getAttributes().get(2)).getValue())
                - TTGlobals.getTimestamp()) / 86400;
        assertTrue(days >= 6 && days <= 7);
        // Attribute 1 of a new instance defaults to true.
        assertEquals("true", TTGlobals.sTabtoolDB.getAtom(file.getProject(), file, instances.get(0), deadlines.getAttributes().get(1)).getValue());

        TTVAttributeGroupMulti row = views(group, TTVAttributeGroupMulti.class).get(0);
        // Deleting asks for confirmation; the row is hidden and the instance removed only after
        // the positive button is pressed.
        row.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(0, TTGlobals.sTabtoolDB.getInstances(file.getProject(), file, deadlines).size());
    }
}
