package de.cynotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import org.robolectric.Robolectric;

import tabtool.server.SyncServer;

/** Does the host's part of a start: what Android's providers and launcher would do. */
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
        start(new Intent());
        server();
        TTSynchronization sync = new TTSynchronization(context());
        TTMUser user = sync.login("demo@localhost", "demo", "logon", "").getUser();
        TTGlobals.sSelUser = user;
        sync.list(user);
        for (TTMPackage ttPackage : TTGlobals.sTabtoolDB.getPackages(user)) {
            sync.syncConfig(user, ttPackage);
        }
        return user;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches TTMainActivity as the launcher would and returns the intent its routing thread starts. */
    public static Intent start(Intent intent) throws Exception {
        closeDatabase();
        if (FirebaseApp.getApps(context()).isEmpty()) FirebaseApp.initializeApp(context());
        Activity main = Robolectric.buildActivity(TTMainActivity.class, intent).setup().get();
        return nextStarted(main);
    }

    /** Waits for the activity that the given one starts, on its own or a worker thread. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
        closeDatabase();
        java.io.File databases = context().getDatabasePath("tabtool.db").getParentFile();
        java.io.File files = new java.io.File(context().getFilesDir(), "TabTool");
        databases.renameTo(new java.io.File(databases + "." + sDevice));
        files.renameTo(new java.io.File(files + "." + sDevice));
        new java.io.File(databases + "." + name).renameTo(databases);
        new java.io.File(files + "." + name).renameTo(files);
        sDevice = name;
        TTGlobals.sSelUser = null;
        TTGlobals.mSelProject = null;
    }

    /**
     * Robolectric keeps the app's statics from test to test, while each test gets new data folders:
     * the process-wide database helper, and FileProvider's cached roots, would go on pointing at an
     * earlier test's folders.
     */
    private static void closeDatabase() throws Exception {
        if (TTGlobals.sTabtoolDB != null) TTGlobals.sTabtoolDB.close();
        java.lang.reflect.Field helper = Class.forName("de.cynotix.database.TTDatabase$DatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
