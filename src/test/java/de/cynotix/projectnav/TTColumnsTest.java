package de.cynotix.projectnav;

import static de.cynotix.projectnav.ProjectScreen.column;
import static de.cynotix.projectnav.ProjectScreen.idle;
import static de.cynotix.projectnav.ProjectScreen.rows;
import static de.cynotix.projectnav.ProjectScreen.tap;
import static de.cynotix.projectnav.ProjectScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.view.TTVAttributeGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTColumnsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** Adds an entry to the multi-value attribute group with the label, in the page. */
    static void addEntry(View page, String group) {
        if (page instanceof TTVAttributeGroup && text(page, R.id.label).equals(group)) {
            page.findViewById(R.id.add).performClick();
            idle();
        } else if (page instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) addEntry(((ViewGroup) page).getChildAt(i), group);
        }
    }

    static void tile(TTProjectFragment page, String name) {
        GridView grid = page.getView().findViewById(R.id.shortcuts);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(text(grid.getChildAt(i), R.id.text))) grid.performItemClick(grid.getChildAt(i), i, i);
        }
        idle();
    }

    @Test
    public void deadlineAndAppointmentListsFilterSearchAndOpen() throws Exception {
        TTProjectActivity activity = ProjectScreen.open();
        tap(column(0), R.id.packages, R.id.packagename, "Bauüberwachung");
        tap(column(1), R.id.active_projects, R.id.project, "Neubau Kita Sonnenschein");
        TTProjectFragment page = (TTProjectFragment) column(2);
        addEntry(page.getView(), "Termine");
        tile(page, "Neuer Mangel");
        TTMFile defect = column(3).getArguments().getParcelable("File");
        addEntry(column(3).getView(), "Fristen");
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(2, TTGlobals.sMainScreenFragments.size());

        tap(column(1), R.id.actions, R.id.itemname, "Fristen");
        assertTrue(column(2) instanceof TTDeadlinesFragment);
        View deadlines = column(2).getView();
        assertEquals(Arrays.asList("Neuer Mangel"), rows(column(2), R.id.filelist, R.id.item_title));
        assertEquals("Fristen - Termin", text(((ViewGroup) deadlines.findViewById(R.id.filelist)).getChildAt(0), R.id.item_text));
        deadlines.findViewById(R.id.done).performClick();
        idle();
        assertEquals(Arrays.asList(), rows(column(2), R.id.filelist, R.id.item_title));
        deadlines.findViewById(R.id.open).performClick();
        ((EditText) deadlines.findViewById(R.id.search)).setText("mangel");
        idle();
        assertEquals(Arrays.asList("Neuer Mangel"), rows(column(2), R.id.filelist, R.id.item_title));
        tap(column(2), R.id.filelist, R.id.item_title, "Neuer Mangel");
        assertTrue(column(3) instanceof TTFileFragment);
        assertEquals(defect.getId(), ((TTMFile) column(3).getArguments().getParcelable("File")).getId());

        tap(column(1), R.id.actions, R.id.itemname, "Termine");
        assertTrue(column(2) instanceof TTAppointmentsFragment);
        assertEquals(3, TTGlobals.sMainScreenFragments.size());
        assertEquals(Arrays.asList("Begehung"), rows(column(2), R.id.filelist, R.id.item_text));
        tap(column(2), R.id.filelist, R.id.item_text, "Begehung");
        assertTrue(column(3) instanceof TTProjectFragment);
        assertEquals("prj-kita", ((TTMProject) column(3).getArguments().getParcelable("Project")).getId());
    }
}
