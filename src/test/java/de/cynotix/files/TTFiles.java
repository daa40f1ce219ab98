package de.cynotix.files;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import org.robolectric.Robolectric;

import tabtool.server.SyncServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the project screen of the demo user down to its files, as a user taps through it. */
class TTFiles {

    /**
     * Logs in, takes the project "Neubau Kita Sonnenschein" into the active list (state 1, as
     * the new-project dialog does) with its data from the server, starts TTProjectActivity and
     * taps the package and the project. The project page is page 2.
     */
    static Activity openProject() throws Exception {
        freshDatabase();
        TTMUser user = TTApp.login();
        TTMPackage bau = null;
        for (TTMPackage p : TTGlobals.sTabtoolDB.getPackages(user)) if (p.getId().equals("pkg-bau")) bau = p;
        for (TTMProject project : TTGlobals.sTabtoolDB.getProjects(bau)) {
            if (!project.getId().equals("prj-kita")) continue;
            project.setState(1);
            project.save();
            new TTSynchronization(TTApp.context()).syncProject(user, bau, project);
        }
        Activity activity = Robolectric.buildActivity(TTProjectActivity.class, new Intent().putExtra("User", user)).setup().get();
        tap(page(0), R.id.packages, "Bauüberwachung");
        tap(page(1), R.id.active_projects, "Neubau Kita Sonnenschein");
        return activity;
    }

    /**
     * TTDatabase keeps its open helper in a static, which outlives the test's application and
     * would carry the last test's rows into this one: drop it so the start installs a new file.
     */
    static void freshDatabase() throws Exception {
        Field instance = Class.forName("de.cynotix.database.TTDatabase$DatabaseHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) instance.get(null);
        if (helper != null) helper.close();
        instance.set(null, null);
    }

    /**
     * Stops the server and the name timer a focused text field leaves running (its thread would
     * outlive the test, and an exception there ends the JVM through App Center's crash handler),
     * and leaves no database behind for the next test class.
     */
    static void stop() throws Exception {
        if (TTGlobals.mTimer != null) TTGlobals.mTimer.cancel();
        SyncServer.stop();
        freshDatabase();
    }

    static void idle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Fragment page(int index) {
        idle();
        return TTGlobals.sMainScreenFragments.get(index);
    }

    /** Taps the row of the list (found by id in the page) that shows the text. */
    static void tap(Fragment page, int listId, String text) {
        tap((ListView) page.getView().findViewById(listId), text);
    }

    static void tap(ListView list, String text) {
        idle();
        View row = row(list, text);
        assertNotNull("no row " + text, row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView view : views(list.getChildAt(i), TextView.class)) {
                if (view.getText().toString().equals(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    /** Taps the positive button of the dialog; its listener runs from the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Every view of the class below root, in layout order. */
    static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The TextView label of an attribute row and the control beside it. */
    static <T extends View> T control(Fragment page, String label, Class<T> type) {
        for (TextView view : views(page.getView(), TextView.class)) {
            if (view.getText().toString().equals(label) && view.getParent() instanceof ViewGroup) {
                List<T> controls = views((View) view.getParent(), type);
                if (!controls.isEmpty()) return controls.get(0);
            }
        }
        throw new AssertionError("no control " + label);
    }
}
