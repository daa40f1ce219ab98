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
    public static Intent start(Intent intent) throws InterruptedException {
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
}
