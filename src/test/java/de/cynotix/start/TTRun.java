package de.cynotix.start;

import static org.robolectric.Shadows.shadowOf;

import de.cynotix.TTApp;

import org.robolectric.RuntimeEnvironment;

/** What the host does between the screens of these jobs: services, the package list menu. */
class TTRun {

    static void clearServices() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** Taps the button of the package list (column 0) and picks the popup menu's item with the title. */
    static void menu(int button, String title) {
        TTApp.column(0).getView().findViewById(button).performClick();
        TTApp.pickMenuItem(title);
    }
}
