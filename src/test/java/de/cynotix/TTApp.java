package de.cynotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import tabtool.server.SyncServer;

/** Does the host's part of a start (what Android's providers and launcher would do), and the user's steps tests of all areas share. */
public class TTApp {

    /** Starts the stand-in sync server and points the app's setting Synchronization.Server at it. */
    public static String server() throws Exception {
        String url = SyncServer.start(0);
        TTGlobals.sTabtoolDB.mDBConfig.updateSettingValue("Synchronization.Server", url);
        TTGlobals.sSettings.put("Synchronization.Server", url);
        return url;
    }

    /** Fresh start, stand-in server, login of demo@localhost, list and configuration of its packages. */
    public static TTMUser login() throws Exception {
        return login("demo@localhost", "");
    }

    /** The same for the given user of the server's seed (password demo; code: its two-factor code). */
    public static TTMUser login(String email, String code) throws Exception {
        start(new Intent());
        server();
        TTSynchronization sync = new TTSynchronization(context());
        TTMUser user = sync.login(email, "demo", "logon", code).getUser();
        TTGlobals.sSelUser = user;
        sync.list(user);
        for (TTMPackage ttPackage : TTGlobals.sTabtoolDB.getPackages(user)) {
            sync.syncConfig(user, ttPackage);
        }
        return user;
    }

    /** login(), then the project with the id taken (the others declined, as the new-project dialog leaves them) and synced. */
    public static TTMUser loginWithProject(String id) throws Exception {
        TTMUser user = login();
        for (TTMPackage ttPackage : TTGlobals.sTabtoolDB.getPackages(user)) {
            for (TTMProject project : ttPackage.getProjects()) {
                project.setState(project.getId().equals(id) ? TTMProject.SELECTED : TTMProject.DISABLED);
                project.save();
            }
        }
        TTMProject project = TTGlobals.sTabtoolDB.getProject(user, id);
        new TTSynchronization(context()).syncProject(user, project.getPackage(), project);
        return user;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches TTMainActivity as the launcher would and returns the intent its routing thread starts. */
    public static Intent start(Intent intent) throws Exception {
        resetStatics();
        if (FirebaseApp.getApps(context()).isEmpty()) FirebaseApp.initializeApp(context());
        Activity main = Robolectric.buildActivity(TTMainActivity.class, intent).setup().get();
        return nextStarted(main);
    }

    /** Waits for the activity that the given one starts, on its own or a worker thread. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity);
    }

    private static String sDevice = "";

    /**
     * Switches to another device in the same process: closes the app database, drops the
     * process-wide helper that still points at it (Robolectric keeps statics between test methods,
     * so call this before a test's first start too), puts the current device's database and files
     * aside and brings back those of the named device, none for a new one. Start the app next.
     */
    public static void device(String name) throws Exception {
        resetStatics();
        java.io.File databases = context().getDatabasePath("tabtool.db").getParentFile();
        java.io.File files = new java.io.File(context().getFilesDir(), "TabTool");
        databases.renameTo(new java.io.File(databases + "." + sDevice));
        files.renameTo(new java.io.File(files + "." + sDevice));
        new java.io.File(databases + "." + name).renameTo(databases);
        new java.io.File(files + "." + name).renameTo(files);
        sDevice = name;
    }

    /**
     * Robolectric keeps the app's statics from test to test, while each test gets new data folders:
     * the process-wide database helper, and FileProvider's cached roots, would go on pointing at an
     * earlier test's folders. The name timer a focused text field starts would run on against them
     * (and an exception in it ends the JVM through App Center's crash handler): it is cancelled first.
     */
    private static void resetStatics() throws Exception {
        if (TTGlobals.mTimer != null) TTGlobals.mTimer.cancel();
        // the selection, and an auto-sync schedule that would keep the next screen from scheduling
        TTGlobals.sSelUser = null;
        TTGlobals.mSelProject = null;
        if (TTProjectActivity.mFuture != null) TTProjectActivity.mFuture.cancel(true);
        TTProjectActivity.mFuture = null;
        if (TTGlobals.sTabtoolDB != null) TTGlobals.sTabtoolDB.close();
        java.lang.reflect.Field helper = Class.forName("de.cynotix.database.TTDatabase$DatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The project screen as TTMainActivity opens it for the user. */
    public static ActivityController<TTProjectActivity> projectScreen(TTMUser user) {
        Intent intent = new Intent(context(), TTProjectActivity.class).putExtra("User", user);
        ActivityController<TTProjectActivity> screen = Robolectric.buildActivity(TTProjectActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** In the new-project dialog of the screen, ticks the projects with the names (none given: all) and presses done. */
    public static void takeNewProjects(Activity screen, String... names) {
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION");
        ExpandableListView list = dialog.getDialog().findViewById(R.id.packages);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox check = list.getChildAt(i).findViewById(R.id.check);
            TextView name = list.getChildAt(i).findViewById(R.id.project);
            if (check != null && (names.length == 0 || Arrays.asList(names).contains(name.getText().toString()))) {
                check.performClick();
            }
        }
        dialog.getDialog().findViewById(R.id.done).performClick();
        idle();
    }

    /** loginWithProject("prj-kita"), the project screen, and the page of that project opened from the lists. */
    public static TTProjectFragment openKitaProjectPage() throws Exception {
        projectScreen(loginWithProject("prj-kita"));
        return openProjectPage("Neubau Kita Sonnenschein");
    }

    /** On the project screen, taps the package Bauüberwachung and then the named project; returns the project's page. */
    public static TTProjectFragment openProjectPage(String name) {
        tapRow(column(0), R.id.packages, "Bauüberwachung");
        tapRow(column(1), R.id.active_projects, name);
        return (TTProjectFragment) column(2);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the check holds (bounded): for work a worker thread hands back to the UI thread. */
    public static void idleUntil(BooleanSupplier check) throws InterruptedException {
        idle();
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The column (page) of the project screen with the index, from the left. */
    public static Fragment column(int index) {
        return TTGlobals.sMainScreenFragments.get(index);
    }

    public static Fragment lastColumn() {
        return column(TTGlobals.sMainScreenFragments.size() - 1);
    }

    /** Every view of the class at or below root, in layout order. */
    public static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first view of the class at or below root, or null. */
    public static <T> T firstView(View root, Class<T> type) {
        List<T> found = views(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown row of the list that has a text view showing the text, or null. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView view : views(list.getChildAt(i), TextView.class)) {
                if (view.getText().toString().equals(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row for position to, bound into the row first bound for position from, as a scrolled list reuses rows. */
    public static View recycled(AbsListView list, int from, int to) {
        return list.getAdapter().getView(to, list.getAdapter().getView(from, null, list), list);
    }

    /** The position of the shown row of the list that has a text view showing the text. */
    public static int position(ListView list, String text) {
        return list.getPositionForView(row(list, text));
    }

    /** Taps the shown row of the list that has a text view showing the text. */
    public static void tapRow(ListView list, String text) {
        View row = row(list, text);
        if (row == null) throw new AssertionError("no row " + text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The same for the list with the id in the column (or dialog). */
    public static void tapRow(Fragment column, int listId, String text) {
        tapRow((ListView) column.getView().findViewById(listId), text);
    }

    /** Picks the item with the title in the popup menu shown last. */
    public static void pickMenuItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Presses the positive button of the dialog shown last (an alert, date or time dialog). */
    public static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The next service the app asked to start, or null. */
    public static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Waits (bounded) for the next service the app asks to start, on its own or a worker thread. */
    public static Intent awaitStartedService() throws InterruptedException {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return nextStartedService();
    }

    /** Runs the given started IntentService's work on this thread, as the host would. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws Exception {
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** Runs every IntentService the app started, and those they start in turn. */
    public static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            runService(intent);
            idle();
        }
    }
}
