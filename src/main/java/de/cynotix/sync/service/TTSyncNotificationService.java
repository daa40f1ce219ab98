/*
 * Synchronizes one project on request, shows a notification for it, and then queues the asset
 * transfer for its package. Title, text, notification payload and the user, package and project
 * come from the intent extras. A SYNC_POST_BROADCAST tells listeners that the sync step is done.
 */
package de.cynotix.sync.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.notification.TTNotificationManager;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

/**
 * TABTOOL has long operating background tasks that need to be done in separate threads.
 * For this reason, on Android, services are used and those services have to communicate
 * with the UI.
 */
public class TTSyncNotificationService extends IntentService {

	private final IBinder mBinder = new ServiceBinder();


	public TTSyncNotificationService() {
		super(TTSyncNotificationService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// extras from Intent
        TTMUser user = intent.getParcelableExtra("User");
        TTMPackage currentPackage = intent.getParcelableExtra("Package");
        TTMProject project = intent.getParcelableExtra("Project");
		String title = intent.getStringExtra("Title");
		String text = intent.getStringExtra("Text");
		String notification = intent.getStringExtra("Notification");

        TTSynchronization sync = new TTSynchronization(this);

        // Only the project is synced here: no package configuration sync, and no syncing flags are
        // set or saved.
        sync.syncProject(user, currentPackage, project);

        TTNotificationManager nm = TTNotificationManager.getInstance(this);
		// The project id goes to the notification manager together with the title, text and
		// payload taken from the extras.
		nm.displayNotification(title, text, notification, project.getId());

		// This broadcast carries no "PROJECTS" list, unlike the one sent by the package service.
		Intent tabIntent = new Intent("SYNC_POST_BROADCAST");
		LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);

		// asset transfer
		Intent assetServiceIntent = new Intent(this, TTAssetService.class);
		assetServiceIntent.putExtra("User", user);
		assetServiceIntent.putExtra("Package", currentPackage);
        try {
            // On Android versions that limit starting services from the background, startService
            // can throw IllegalStateException; the trace is printed and the asset transfer is
            // simply not queued.
            startService(assetServiceIntent);
        } catch (IllegalStateException illegal) {
            illegal.printStackTrace();
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class ServiceBinder extends Binder {
		public TTSyncNotificationService getService() {
			return TTSyncNotificationService.this;
		}
	}
}
