/*
 * Syncs every package of a user that has at least one selected project, posting local broadcasts
 * as each phase starts and ends. For each such package the config is synced first, then each
 * active project, then an asset service is started for the package. Syncing flags on packages and
 * projects are saved before and after each step, so the stored state shows what is in progress.
 * Ids of projects that synced successfully build up in the list sent with "SYNC_POST_BROADCAST".
 * When the "Background" extra is true, the service first runs in the foreground with a
 * low-priority notification.
 */
package de.cynotix.sync.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import java.util.ArrayList;

public class TTSyncUserService extends IntentService {

    private final IBinder mBinder = new TTSyncUserService.ServiceBinder();
    /**
     * Holds ids of successfully synced projects; it is never cleared, so the broadcast for a later
     * package also carries ids from earlier packages.
     */
    ArrayList<String> list = new ArrayList<>();

    public TTSyncUserService() {
        super(TTSyncUserService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TTMUser mUser = intent.getParcelableExtra("User");
        boolean isBackground = intent.getBooleanExtra("Background", false);
        // A true "Background" flag promotes the service to the foreground before any sync work
        // starts.
        if (isBackground) {
            this.handleForground();
        }
        TTSynchronization mSync = new TTSynchronization(this);
        for (TTMPackage mPackage : TTGlobals.sTabtoolDB.getPackages(mUser)) {
            // Only packages with more than zero selected projects are synced; the others get no
            // flags, broadcasts or asset service.
            if (!(TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED).size() <= 0)) {
                mPackage.setSyncing(true);
                mPackage.save();
                Intent mIntent = new Intent("BROADCAST_SYNC_CONFIG_START");
                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);

                // The package config is synced before any project of the package, with the package
                // flag set only for this step.
                mSync.syncConfig(mUser, mPackage);
                mPackage.setSyncing(false);
                mPackage.save();
                mIntent = new Intent("BROADCAST_SYNC_CONFIG_END");
                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                for (TTMProject mProject : mPackage.getActiveProjects()) {
                    mProject.setSyncing(true);
                    mProject.save();
                    mIntent = new Intent("BROADCAST_SYNC_PROJECT_START");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    // A failed project sync still clears its syncing flag and sends its end
                    // broadcast; its id is just left out of the list.
                    boolean success = mSync.syncProject(mUser, mPackage, mProject);
                    mProject.setSyncing(false);
                    mProject.save();
                    if (success) {
                        list.add(mProject.getId());
                    }
                    mIntent = new Intent("BROADCAST_SYNC_PROJECT_END");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                }
                // One more PROJECT_END goes out after the loop, so a package with no active
                // projects still sends it once.
                mIntent = new Intent("BROADCAST_SYNC_PROJECT_END");
                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                Intent sIntent = new Intent(this, TTAssetService.class);
                sIntent.putExtra("User", mUser);
                sIntent.putExtra("Package", mPackage);
                // On recent Android versions startService throws IllegalStateException while the
                // app is in the background; the error is only printed and the loop moves on to the
                // next package.
                try {
                    startService(sIntent);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // Sent once per synced package, each time with the whole list built so far.
                mIntent = new Intent("SYNC_POST_BROADCAST");
                mIntent.putStringArrayListExtra("PROJECTS", list);
                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
            }
        }
    }

    /**
     * The notification uses the "tabtool" channel, and a tap opens the main activity in a new,
     * cleared task; startForeground keeps the service running while it syncs.
     */
    public void handleForground() {
        Intent notificationIntent = new Intent(this, TTMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "tabtool")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.sync_in_background))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent).build();
        startForeground(1337, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class ServiceBinder extends Binder {
        public TTSyncUserService getService() {
            return TTSyncUserService.this;
        }
    }
}
