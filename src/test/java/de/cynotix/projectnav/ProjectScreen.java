package de.cynotix.projectnav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.activity.TTSignatureActivity;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMUser;

import java.util.ArrayList;
import java.util.List;

/** Drives the column screen of TTProjectActivity as a user would. */
class ProjectScreen {

    static TTMUser sUser;

    /** Logs in, opens the project screen and takes the new projects whose names are given (none: all). */
    static TTProjectActivity open(String... take) throws Exception {
        return openAs("demo@localhost", "", take);
    }

    /** The same for the given user (code: its two-factor code). */
    static TTProjectActivity openAs(String email, String code, String... take) throws Exception {
        TTGlobals.sSelPackage = null;
        TTGlobals.sPrevShortcutIndex = -1;
        sUser = TTApp.login(email, code);
        TTProjectActivity activity = TTApp.projectScreen(sUser).get();
        TTApp.takeNewProjects(activity, take);
        TTApp.runStartedServices();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the rows of a list. */
    static List<String> rows(Fragment column, int listId, int textId) {
        ListView list = column.getView().findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), textId));
        return rows;
    }

    /** Taps the shortcut tile with the name. */
    static void tapShortcut(TTProjectFragment page, String name) {
        GridView grid = page.getView().findViewById(R.id.shortcuts);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(text(grid.getChildAt(i), R.id.text))) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                TTApp.idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Signs the project through its signature section: the first signature locks it. */
    static void sign(TTProjectActivity activity, TTProjectFragment page) {
        page.getSignatures().findViewById(R.id.add).performClick();
        Intent pad = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TTSignatureActivity.class.getName(), pad.getComponent().getClassName());
        page.onActivityResult(107, Activity.RESULT_OK, new Intent().putExtra("signaturename", "Abnahme"));
        TTApp.idle();
    }

    /** Opens the header's lock menu and picks the item with the title. */
    static void unlock(TTProjectFragment page, int title) {
        View lock = page.getHeader().findViewById(R.id.entity_locked);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        TTApp.pickMenuItem(page.getString(title));
    }
}
