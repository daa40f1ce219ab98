package de.cynotix.projectnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMUser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import de.cynotix.activity.TTSignatureActivity;
import de.cynotix.fragment.TTProjectFragment;
import android.view.MenuItem;
import android.widget.PopupMenu;

import static org.junit.Assert.assertEquals;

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
        TTApp.start(new Intent());
        TTApp.server();
        de.cynotix.sync.TTSynchronization sync = new de.cynotix.sync.TTSynchronization(TTApp.context());
        sUser = sync.login(email, "demo", "logon", code).getUser();
        TTGlobals.sSelUser = sUser;
        sync.list(sUser);
        for (de.cynotix.project.TTMPackage ttPackage : TTGlobals.sTabtoolDB.getPackages(sUser)) {
            sync.syncConfig(sUser, ttPackage);
        }
        TTProjectActivity activity = Robolectric.buildActivity(TTProjectActivity.class,
                new Intent(TTApp.context(), TTProjectActivity.class).putExtra("User", sUser)).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION");
        ExpandableListView list = dialog.getDialog().findViewById(R.id.packages);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox check = list.getChildAt(i).findViewById(R.id.check);
            String name = check == null ? null : text(list.getChildAt(i), R.id.project);
            if (check != null && (take.length == 0 || java.util.Arrays.asList(take).contains(name))) check.setChecked(true);
        }
        dialog.getDialog().findViewById(R.id.done).performClick();
        runServices(activity);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every IntentService the activity started, as the host would. */
    @SuppressWarnings("unchecked")
    static void runServices(Activity activity) throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            idle();
        }
    }

    static Fragment column(int index) {
        return TTGlobals.sMainScreenFragments.get(index);
    }

    /** Taps the row of the list (in the column) whose text view shows the name. */
    static void tap(Fragment column, int listId, int textId, String name) {
        ListView list = column.getView().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), textId))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the rows of a list. */
    static java.util.List<String> rows(Fragment column, int listId, int textId) {
        ListView list = column.getView().findViewById(listId);
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), textId));
        return rows;
    }

    /** Signs the project through its signature section: the first signature locks it. */
    static void sign(TTProjectActivity activity, TTProjectFragment page) {
        page.getSignatures().findViewById(R.id.add).performClick();
        Intent pad = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TTSignatureActivity.class.getName(), pad.getComponent().getClassName());
        page.onActivityResult(107, Activity.RESULT_OK, new Intent().putExtra("signaturename", "Abnahme"));
        idle();
    }

    /** Opens the header's lock menu and picks the item with the title. */
    static void unlock(TTProjectFragment page, int title) {
        View lock = page.getHeader().findViewById(R.id.entity_locked);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().equals(page.getString(title))) item = menu.getMenu().getItem(i);
        }
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** Opens the project of the building package; returns its column. */
    static TTProjectFragment project(String name) {
        tap(column(0), R.id.packages, R.id.packagename, "Bauüberwachung");
        tap(column(1), R.id.active_projects, R.id.project, name);
        return (TTProjectFragment) column(2);
    }
}
