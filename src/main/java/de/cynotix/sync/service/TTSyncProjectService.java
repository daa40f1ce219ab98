/*
 * Synchronizes a single project on request: the package configuration first, then the project,
 * then it queues the asset transfer for the package. The package flag and then the project flag
 * are set and saved around their steps, with CONFIG and PROJECT start and end broadcasts. The
 * settings adapter starts it when a project is enabled.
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

/**
 * TABTOOL has long operating background tasks that need to be done in separate threads.
 * For this reason, on Android, services are used and those services have to communicate
 * with the UI.
 */
public class TTSyncProjectService extends IntentService {

	private final IBinder mBinder = new ServiceBinder();


	public TTSyncProjectService() {
		super(TTSyncProjectService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// extras from Intent
        TTMUser user = (TTMUser) intent.getParcelableExtra("User");
        TTMPackage currentPackage = intent.getParcelableExtra("Package");
        TTMProject project = intent.getParcelableExtra("Project");

        TTSynchronization sync = new TTSynchronization(this);

        // The package is marked as syncing while its configuration is fetched; the adapter shows
        // the configuration text while this flag is set.
        currentPackage.setSyncing(true);
        currentPackage.save();

        Intent tabIntent = new Intent("BROADCAST_SYNC_CONFIG_START");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        sync.syncConfig(user, currentPackage);

        currentPackage.setSyncing(false);
        currentPackage.save();

        tabIntent = new Intent("BROADCAST_SYNC_CONFIG_END");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        // The project's flag is set and saved before PROJECT_START, so a redraw from that
        // broadcast shows the progress bar.
        project.setSyncing(true);
        project.save();

        tabIntent = new Intent("BROADCAST_SYNC_PROJECT_START");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        // The result is not used: PROJECT_END carries no id here, and no SYNC_POST_BROADCAST is
        // sent.
        sync.syncProject(user, currentPackage, project);
        TTMProject storedProject = TTGlobals.sTabtoolDB.getProject(user, currentPackage, project.getId());
        // The flag is cleared on the copy re-read from the database, not on the object taken from
        // the intent.
        storedProject.setSyncing(false);
        storedProject.save();

        tabIntent = new Intent("BROADCAST_SYNC_PROJECT_END");
        LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

        // asset transfer
        Intent assetServiceIntent = new Intent(this, TTAssetService.class);
        assetServiceIntent.putExtra("User", user);
        assetServiceIntent.putExtra("Package", currentPackage);
        // Asset transfers for the whole package are queued, not only those of this project.
        startService(assetServiceIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class ServiceBinder extends Binder {
		public TTSyncProjectService getService() {
			return TTSyncProjectService.this;
		}
	}
}
