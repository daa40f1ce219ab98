/*
 * Checks conditions attached to a file type, once through the editor and once directly through
 * TTConditional. The editor test marks a new defect fixed and runs the sync service it starts on
 * this thread; afterwards the deadline group is hidden and the reporter's e-mail is locked. The
 * rules test builds a room, a defect and a relation between them, then evaluates condition JSON
 * against the defect before and after the relation exists. Each login starts SyncServer, and
 * stop() ends it after every test.
 */
package de.cynotix.files;

import static de.cynotix.TTApp.*;
import static de.cynotix.files.TTFiles.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCRelationType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMRelation;
import de.cynotix.sync.service.TTSyncTriggerService;
import de.cynotix.utils.TTConditional;
import de.cynotix.view.TTVAttributeGroup;
import de.cynotix.view.TTVEditText;
import de.cynotix.view.TTVSwitch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTConditionTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * Returns the first attribute group view in the editor whose label text equals name, and fails
     * the test when none matches.
     */
    static View group(Fragment editor, String name) {
        for (TTVAttributeGroup view : views(editor.getView(), TTVAttributeGroup.class)) {
            if (((TextView) view.findViewById(R.id.label)).getText().toString().equals(name)) return view;
        }
        throw new AssertionError("no group " + name);
    }

    @Test
    public void fixedDefectHidesDeadlinesAndLocksReporterOnceItsSyncIsDone() throws Exception {
        // Column 2 is the project page, column 3 lists the files of the tapped folder, and adding
        // a file opens its editor as column 4.
        Activity activity = openKitaProjectPage().getActivity();
        tapRow(column(2), R.id.folders, "Mängel");
        click(column(3), R.id.add_file);
        Fragment editor = column(4);
        // Before the change, the deadline group is shown and the reporter's e-mail field can be
        // edited.
        assertEquals(View.VISIBLE, group(editor, "Fristen").getVisibility());
        assertTrue(control(editor, "E-Mail Melder", TTVEditText.class).isEnabled());

        control(editor, "Behoben", TTVSwitch.class).performClick();
        Intent sync = null;
        // The switch may start the service from a worker thread, so its intent is polled for up to
        // 50 × 20 ms = 1 s.
        for (int i = 0; i < 50 && sync == null; i++) {
            Thread.sleep(20);
            sync = shadowOf(activity.getApplication()).getNextStartedService();
        }
        // the service syncs with the server and tells the screen, which re-evaluates conditions
        Robolectric.buildIntentService(TTSyncTriggerService.class, sync).create().handleIntent();
        // idle() runs the main-thread work left by the service before the views are checked.
        idle();
        assertEquals(View.GONE, group(editor, "Fristen").getVisibility());
        assertFalse(control(editor, "E-Mail Melder", TTVEditText.class).isEnabled());
    }

    @Test
    public void conditionRules() throws Exception {
        openKitaProjectPage();
        tapRow(column(2), R.id.folders, "Räume");
        click(column(3), R.id.add_file);
        // mSelFile is read straight after each add, before the next add replaces it. The room's
        // usage a-rnutzung is set to "2" and saved directly.
        TTMFile room = TTGlobals.mSelFile;
        TTMAtom use = TTGlobals.sTabtoolDB.getAtom(room.getProject(), room, "a-rnutzung");
        use.setValue("2");
        use.save();
        tapRow(column(2), R.id.folders, "Mängel");
        click(column(3), R.id.add_file);
        TTMFile defect = TTGlobals.mSelFile;
        TTCRelationType type = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(defect.getPackage(), "rt-raum-mangel");
        // Conditions below are evaluated relative to the defect, so plain attribute conditions
        // read the defect's own atoms.
        TTConditional conditional = new TTConditional(defect.getProject(), defect, null);

        // No relation of type rt-raum-mangel links the defect yet, so the relation condition
        // fails.
        assertFalse(conditional.evaluateCondition(new JSONObject("{type: 'cr_relation', relation: {id: 'rt-raum-mangel', side: 'sub'}}")));
        // without a related file, a condition on it holds
        String inRoom = "{type: 'attribute_equal', id: 'a-rnutzung', val: 2, in_relation: {id: 'rt-raum-mangel', side: 'sub'}}";
        assertTrue(conditional.evaluateCondition(new JSONObject(inRoom)));

        // The relation is saved with the room as the first file and the defect as the second; from
        // here the condition with side sub finds it.
        new TTMRelation(defect.getPackage().getUser(), defect.getPackage(), type, room, defect).save();
        assertTrue(conditional.evaluateCondition(new JSONObject("{type: 'cr_relation', relation: {id: 'rt-raum-mangel', side: 'sub'}}")));
        // the value is read from the related room, not from the defect
        assertTrue(conditional.evaluateCondition(new JSONObject(inRoom)));
        // The stored "2" matches the number 2 in val while 3 does not, so the comparison uses the
        // related room's actual value.
        assertFalse(conditional.evaluateCondition(new JSONObject(inRoom.replace("val: 2", "val: 3"))));
        // a name token naming a relation type takes the related room's name
        defect.getConfig().setPattern("[rt-raum-mangel]");
        assertEquals(room.getName(), defect.evalPattern());
        // a file made now is newer than 2001 and not newer than 2033
        assertTrue(conditional.evaluateCondition(new JSONObject("{type: 'file_created', operator: 'new_than', val: 1000000000}")));
        assertFalse(conditional.evaluateCondition(new JSONObject("{type: 'file_created', operator: 'new_than', val: 2000000000}")));

        // A missing (null) condition holds.
        assertTrue(conditional.evaluateCondition(null));
        // A new defect has a-mstatus 1 by default and a-mbehoben not equal to 1, so the and with a
        // not on its right holds.
        assertTrue(conditional.evaluateCondition(new JSONObject(
                "{type: 'and', lhs: {type: 'attribute_equal', id: 'a-mstatus', val: 1}, rhs: {type: 'not', sub: {type: 'attribute_equal', id: 'a-mbehoben', val: 1}}}")));
        // The boolean's val is the string 'false', and project_ids is a string holding a JSON
        // array; the defect's project prj-kita is listed, so the or holds through its right side.
        assertTrue(conditional.evaluateCondition(new JSONObject(
                "{type: 'or', lhs: {type: 'boolean', val: 'false'}, rhs: {type: 'project_in', project_ids: '[\"prj-rathaus\", \"prj-kita\"]'}}")));
        // With only prj-rathaus listed, the same test fails for this project.
        assertFalse(conditional.evaluateCondition(new JSONObject("{type: 'project_in', project_ids: '[\"prj-rathaus\"]'}")));
        // a malformed condition counts as false
        assertFalse(conditional.evaluateCondition(new JSONObject("{type: 'and', lhs: {type: 'boolean', val: 'true'}}")));
    }
}
