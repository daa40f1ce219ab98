/*
 * Starts a sync of one project on the service's worker thread and then tells local listeners which
 * projects finished. The user, package and project arrive as parcelable intent extras. The project
 * is flagged as syncing in the database, synced, then reloaded so the flag is cleared on the
 * stored record. Its id goes into the instance-wide list, which is broadcast as "PROJECTS" under
 * "SYNC_POST_BROADCAST".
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

public class TTSyncTriggerService extends IntentService {

    private final IBinder mBinder = new TTSyncTriggerService.ServiceBinder();
    /**
     * Each handled intent appends to this list, and the whole list goes out with every broadcast
     * while this instance lives.
     */
    ArrayList<String> list = new ArrayList<>();

    public TTSyncTriggerService() {
        super(TTSyncNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TTMUser user = intent.getParcelableExtra("User");
        TTMPackage ttmPackage = intent.getParcelableExtra("Package");
        TTMProject project = intent.getParcelableExtra("Project");
        TTSynchronization mSync = new TTSynchronization(this);
        // Saved before the sync starts, so anything reading the database during the sync sees the
        // project as busy.
        project.setSyncing(true);
        project.save();
        mSync.syncProject(user, ttmPackage, project);

        // Reloads the project after the sync and clears the flag on that fresh copy rather than on
        // the parcelled one.
        TTMProject tmp = TTGlobals.sTabtoolDB.getProject(user, ttmPackage, project.getId());
        tmp.setSyncing(false);
        tmp.save();
        list.add(tmp.getId());
        Intent mIntent = new Intent("SYNC_POST_BROADCAST");
        mIntent.putStringArrayListExtra("PROJECTS", list);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a bound client in the same process reach this service instance directly.
     */
    public class ServiceBinder extends Binder {
        public TTSyncTriggerService getService() {
            return TTSyncTriggerService.this;
        }
    }
}
