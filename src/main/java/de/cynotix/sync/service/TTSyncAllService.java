/*
 * Synchronizes every package of a user that has selected projects, one active project at a time,
 * and then queues the asset transfer for that package. Each project is stamped with the "Stamp"
 * extra, marked as syncing and saved, and a SYNC_BROADCAST goes out before and after its sync so
 * that screens can redraw. After all packages are done, a SYNC_ALL_BROADCAST is sent.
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

public class TTSyncAllService extends IntentService {

	private final IBinder mBinder = new ServiceBinder();


	public TTSyncAllService() {
		super(TTSyncAllService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// extras from Intent
        TTMUser user = (TTMUser) intent.getParcelableExtra("User");
		// Without a "Stamp" extra the stamp is 0, and that value is written to every synced
		// project.
		long stamp = intent.getLongExtra("Stamp", 0);

        TTSynchronization sync = new TTSynchronization(this);

        List<TTMPackage> packages = TTGlobals.sTabtoolDB.getPackages(user);
        for (TTMPackage ttmp : packages) {
            // only packages that have projects enabled for synchronization
            List<TTMProject> projects = TTGlobals.sTabtoolDB.getProjects(ttmp, TTMProject.SELECTED);
            // Packages with no SELECTED project in the database are skipped completely, including
            // their asset transfer.
            if (projects.size() > 0) {
                List<TTMProject> activeProjects = ttmp.getActiveProjects();

                for (TTMProject project : activeProjects) {
                    project.setSyncTablet(stamp);
                    project.setSyncing(true);
                    project.save();

                    Intent tabIntent = new Intent("SYNC_BROADCAST");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

                    sync.syncProject(user, ttmp, project);

                    // The project is read again from the database after syncing, and the flag is
                    // cleared and saved on that stored copy rather than on the object passed to
                    // syncProject.
                    TTMProject storedProject = TTGlobals.sTabtoolDB.getProject(user, ttmp, project.getId());
                    storedProject.setSyncing(false);

                    storedProject.save();

                    tabIntent = new Intent("SYNC_BROADCAST");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);
                }

                Intent assetServiceIntent = new Intent(this, TTAssetService.class);
                assetServiceIntent.putExtra("User", user);
                assetServiceIntent.putExtra("Package", ttmp);

                // startService only queues the transfer, so asset work for a package can still be
                // running when the loop moves on.
                startService(assetServiceIntent);
            }
        }

		// Sent after the loop ends, so it can arrive before queued asset transfers have finished.
		Intent tabIntent = new Intent("SYNC_ALL_BROADCAST");
		LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class ServiceBinder extends Binder {
		public TTSyncAllService getService() {
			return TTSyncAllService.this;
		}
	}
}
