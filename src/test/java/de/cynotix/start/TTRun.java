package de.cynotix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import de.cynotix.TTGlobals;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
    }

    /** The next service the app asked to start, or null. */
    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the given started IntentService's work on this thread. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }
}
