package de.cynotix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMUser;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the host does between the screens of these jobs: a fresh process, services, the looper. */
class TTRun {

    /**
     * Robolectric keeps statics between test methods: the database helper would still point at the
     * previous test's file. Drop it so that the next start opens this test's own database.
     */
    static void fresh() throws Exception {
        if (TTGlobals.sTabtoolDB != null) TTGlobals.sTabtoolDB.close();
        Field helper = Class.forName("de.cynotix.database.TTDatabase$DatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        TTGlobals.sSelUser = null;
        TTGlobals.mSelProject = null;
        // the auto-sync schedule is static too: a left one would keep the next screen from scheduling
        if (TTProjectActivity.mFuture != null) TTProjectActivity.mFuture.cancel(true);
        TTProjectActivity.mFuture = null;
    }

    /** The next service the app asked to start, or null. */
    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void clearServices() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** Runs the given started IntentService's work on this thread. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** The project screen as TTMainActivity opens it for the user. */
    static TTProjectActivity projectScreen(TTMUser user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTProjectActivity.class).putExtra("User", user);
        TTProjectActivity activity = Robolectric.buildActivity(TTProjectActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the button of the package list (column 0) and picks the popup menu's item starting with title. */
    static void menu(int button, String title) {
        TTGlobals.sMainScreenFragments.get(0).getView().findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }
}
