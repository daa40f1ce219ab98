package de.cynotix.sync.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;

import java.util.ArrayList;

/**
 * TABTOOL has long operating background tasks that need to be done in separate threads.
 * For this reason, on Android, services are used and those services have to communicate
 * with the UI.
 */
public class TTSyncDummyService extends IntentService {

	private final IBinder mBinder = new ServiceBinder();
    /**
     * Kept across intents. Each handled intent appends one project ID, so every broadcast carries
     * all IDs handled by this service instance, duplicates included.
     */
    ArrayList<String> list = new ArrayList<>();

	public TTSyncDummyService() {
		super(TTSyncNotificationService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// extras from Intent
        TTMUser user = intent.getParcelableExtra("User");
        TTMPackage currentPackage = intent.getParcelableExtra("Package");
        TTMProject project = intent.getParcelableExtra("Project");

        list.add(project.getId());

		Intent tabIntent = new Intent("SYNC_POST_BROADCAST");
		tabIntent.putStringArrayListExtra("PROJECTS", list);
		LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class ServiceBinder extends Binder {
		public TTSyncDummyService getService() {
			return TTSyncDummyService.this;
		}
	}
}
