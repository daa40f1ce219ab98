/*
 * Shows one settings detail pane on a screen of its own; the master list starts it when its layout
 * has no detail container. onCreate reads a category and a user from the intent extras. It places
 * either the synchronization fragment (category 0) or the projects fragment (category 1) into the
 * settings_detail container. It then registers a local receiver for sync broadcasts. The receiver
 * refreshes the projects fragment when a post sync ends and shows a long message after a full
 * sync, and onDestroy unregisters it.
 */
package de.cynotix.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMUser;

public class TTSettingsDetailActivity extends Activity {

    /**
     * Set only for category 1; for category 0 it stays null and the receiver skips the refresh.
     */
    private TTSettingsDetailProjects fragDetailProjects;

    // -----------------------------------------------------------------------------------

    private class TTSyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only the two actions compared below.
            String action = intent.getAction();

            if (action.equals("SYNC_POST_BROADCAST")) {
                if (fragDetailProjects!=null) {
                    fragDetailProjects.update();
                }
            } else
            if (action.equals("SYNC_ALL_BROADCAST")) {
                TTGlobals.showLongMessage(context, "Vollständiger Sync erfolgreich beendet!");
            }
        }
    }

    private TTSyncReceiver mSyncReceiver;

    // -----------------------------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);
        // Overwrites the shared global activity reference with this screen.
        TTGlobals.sActivity = this;

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, which selects the synchronization pane; a
        // value other than 0 or 1 leaves the container empty.
        int category = extras.getInt("category");
        TTMUser user = extras.getParcelable("User");

        FragmentTransaction ft=getFragmentManager().beginTransaction();
        Fragment frag;
        if (category==0) {
            frag = new TTSettingsDetailSynchronization();
            Bundle bundle = new Bundle();
            bundle.putParcelable("User", user);
            frag.setArguments(bundle);
            ft.replace(R.id.settings_detail, frag, "SYNCHRONIZATION");
            ft.commit();
        } else
        if (category==1) {
            fragDetailProjects = new TTSettingsDetailProjects();
            Bundle bundle = new Bundle();
            bundle.putParcelable("User", user);
            fragDetailProjects.setArguments(bundle);
            ft.replace(R.id.settings_detail, fragDetailProjects, "PROJECTS");
            ft.commit();
        }

        // -----------------------------------------------------------

        {   // register for synchronization broadcast
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SYNC_POST_BROADCAST");
            intentFilter.addAction("SYNC_ALL_BROADCAST");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSyncReceiver = new TTSyncReceiver();
            // Local registration means only broadcasts sent inside this app's process arrive; it
            // must be paired with the unregister in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, intentFilter);
        }
    }

    // -----------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // The null check plus reset prevents a second unregister of the same receiver.
        if (mSyncReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver);
            mSyncReceiver = null;
        }

        super.onDestroy();
    }
}
