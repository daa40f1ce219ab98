package de.cynotix.start;

import static org.robolectric.Shadows.shadowOf;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;

import org.robolectric.RuntimeEnvironment;

/** What the host does between the screens of these jobs: a fresh process, services. */
class TTRun {

    /**
     * Robolectric keeps statics between test methods: drop the selection and the auto-sync
     * schedule, which would keep the next screen from scheduling.
     */
    static void fresh() {
        TTGlobals.sSelUser = null;
        TTGlobals.mSelProject = null;
        if (TTProjectActivity.mFuture != null) TTProjectActivity.mFuture.cancel(true);
        TTProjectActivity.mFuture = null;
    }

    static void clearServices() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** Taps the button of the package list (column 0) and picks the popup menu's item with the title. */
    static void menu(int button, String title) {
        TTApp.column(0).getView().findViewById(button).performClick();
        TTApp.pickMenuItem(title);
    }
}
