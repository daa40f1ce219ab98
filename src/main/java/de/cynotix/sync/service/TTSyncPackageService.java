/*
 * Synchronizes one package: first its configuration, then each active project in turn, and finally
 * queues its asset transfer. The package and each project get a syncing flag that is set and saved
 * before the work and cleared afterwards, with start and end broadcasts around each step so the UI
 * can show progress. Projects that synced get their ids into a PROJECT_END extra and into the list
 * sent with SYNC_POST_BROADCAST.
 */
package de.cynotix.sync.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import java.util.ArrayList;
import java.util.List;

/**
 * TABTOOL has long operating background tasks that need to be done in separate threads.
 * For this reason, on Android, services are used and those services have to communicate
 * with the UI.
 */
public class TTSyncPackageService extends IntentService {

	private final IBinder mBinder = new ServiceBinder();
    /**
     * Holds the ids of synced projects; this class never clears it, so it keeps growing across
     * intents handled by the same service instance.
     */
    ArrayList<String> list = new ArrayList<>();


	public TTSyncPackageService() {
		super(TTSyncPackageService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // extras from Intent
        TTMUser user = (TTMUser) intent.getParcelableExtra("User");
        TTMPackage currentPackage = intent.getParcelableExtra("Package");
        TTSynchronization sync = new TTSynchronization(this);

        // The flag is saved before the start broadcast so that receivers reading the package see
        // it as syncing.
        currentPackage.setSyncing(true);
        currentPackage.save();

        Intent tabIntent = new Intent("BROADCAST_SYNC_CONFIG_START");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);
        sync.syncConfig(user, currentPackage);

        currentPackage.setSyncing(false);
        currentPackage.save();

        tabIntent = new Intent("BROADCAST_SYNC_CONFIG_END");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        List<TTMProject> activeProjects = currentPackage.getActiveProjects();
        for (TTMProject project : activeProjects) {
            project.setSyncing(true);
            project.save();

            tabIntent = new Intent("BROADCAST_SYNC_PROJECT_START");
            LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

            try {
                // Keeps the worker thread paused for a second after the start broadcast and before
                // syncing; an interrupt only cuts the pause short.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {}

            // The result of syncProject decides whether the end broadcast carries this project's
            // id.
            boolean synced = sync.syncProject(user, currentPackage, project);
            // The stored copy is re-read after the sync, and the flag is cleared and saved on it,
            // not on the loop's object.
            TTMProject storedProject = TTGlobals.sTabtoolDB.getProject(user, currentPackage, project.getId());
            storedProject.setSyncing(false);
            storedProject.save();

            tabIntent = new Intent("BROADCAST_SYNC_PROJECT_END");
            // A failed sync still sends PROJECT_END, just without "PROJECT_ID", and its id stays
            // out of the list.
            if (synced) {
                tabIntent.putExtra("PROJECT_ID", storedProject.getId());
                list.add(storedProject.getId());
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

            try {
                Thread.sleep(600);
            } catch (InterruptedException ignored) {}
        }

        tabIntent = new Intent("SYNC_POST_BROADCAST");
        // The list holds the ids of successful syncs in order, for example two of three projects
        // giving two ids.
        tabIntent.putStringArrayListExtra("PROJECTS", list);
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        // asset transfer
        Intent assetServiceIntent = new Intent(this, TTAssetService.class);
        assetServiceIntent.putExtra("User", user);
        assetServiceIntent.putExtra("Package", currentPackage);
        // Asset transfer is queued only after every project has been handled.
        startService(assetServiceIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class ServiceBinder extends Binder {
		public TTSyncPackageService getService() {
			return TTSyncPackageService.this;
		}
	}
}
