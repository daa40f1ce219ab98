/*
 * Moves a package's queued file assets for a user: every pending download is fetched first, then
 * every pending upload is sent, each through TTSynchronization. The user and package come from the
 * "User" and "Package" extras set by the sync services that start this one. IntentService handles
 * queued intents one at a time on its worker thread, so transfers for several packages run one
 * after another.
 */
package de.cynotix.sync.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

import java.util.ArrayList;
import java.util.List;

public class TTAssetService extends IntentService {

    private final IBinder mBinder = new ServiceBinder();


    public TTAssetService() {
        super(TTSyncUserService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // extras from Intent
        TTMUser user = intent.getParcelableExtra("User");
        TTMPackage currentPackage = intent.getParcelableExtra("Package");

        TTSynchronization sync = new TTSynchronization(this);

        // downloads first, then uploads
        List<TTMFileAsset> projectAssets = TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferAssets(
                user, currentPackage, TTMFileAsset.ASSET_DOWN);

        // Each transfer call runs to completion on the worker thread before the next asset starts.
        for (TTMFileAsset asset : projectAssets) {
            sync.downloadAsset(user, currentPackage, asset);
        }

        projectAssets = TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferAssets(
                user, currentPackage, TTMFileAsset.ASSET_UP);

        for (TTMFileAsset asset : projectAssets) {
            sync.uploadAsset(user, currentPackage, asset);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class ServiceBinder extends Binder {
        public TTAssetService getService() {
            return TTAssetService.this;
        }
    }
}
