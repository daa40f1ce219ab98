/*
 * Shows the list of settings categories and picks a two-pane or a single-pane flow, depending on
 * whether the layout contains a settings_detail container. In two-pane mode it first shows the
 * synchronization pane and then swaps in the synchronization or the projects fragment on each list
 * click. In single-pane mode a click starts the detail activity, passing the position as category
 * and the user as extras. Like the detail activity, it registers a local receiver for sync
 * broadcasts in onCreate and removes it in onDestroy.
 */
package de.cynotix.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMUser;

public class TTSettingsMasterActivity extends Activity implements AdapterView.OnItemClickListener {

    private TTMUser mUser;
    /**
     * True only when the layout provides the detail container; it is decided once in onCreate.
     */
    private boolean mTwoPane;
    private FrameLayout mSettingsDetail;
    /**
     * Keeps the most recently created projects fragment; switching to the synchronization pane
     * leaves this reference as it is.
     */
    private TTSettingsDetailProjects fragDetailProjects;
    private ServiceConnection mConnection;

    // ------------------------------------------------------------------------------------------

    private class TTSyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Refreshes the projects pane when a post sync ends, if one was ever created.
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

    // ------------------------------------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_master);
        // Overwrites the shared global activity reference with this screen.
        TTGlobals.sActivity = this;

        mUser = getIntent().getParcelableExtra("User");

        ImageButton imageButton = (ImageButton) findViewById(R.id.previous);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        ListView listView = (ListView) findViewById(R.id.settings_master);
        // Rows come from the settings string array; their positions are the category numbers used
        // below and in the detail activity, with 0 for synchronization and 1 for projects.
        listView.setAdapter(ArrayAdapter.createFromResource(this, R.array.settings, R.layout.simple_list_item));
        listView.setOnItemClickListener(this);

        mSettingsDetail = (FrameLayout) findViewById(R.id.settings_detail);

        // The result is non-null only when the loaded layout variant has a detail frame; resource
        // configuration decides which variant loads.
        if (mSettingsDetail!=null) {
            mTwoPane = true;

            FragmentTransaction ft=getFragmentManager().beginTransaction();
            TTSettingsDetailSynchronization frag = new TTSettingsDetailSynchronization();
            Bundle bundle = new Bundle();
            bundle.putParcelable("User", mUser);
            frag.setArguments(bundle);
            ft.replace(R.id.settings_detail, frag, "SYNCHRONIZATION");
            ft.commit();
        }

        // --------------------------------------------

        {   // register for synchronization broadcast
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SYNC_POST_BROADCAST");
            intentFilter.addAction("SYNC_ALL_BROADCAST");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSyncReceiver = new TTSyncReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, intentFilter);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 shows the synchronization pane and 1 the projects pane; any other position
        // leaves the two-pane screen unchanged.
        if (mTwoPane) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment frag;

            if (position == 0) {
                frag = new TTSettingsDetailSynchronization();
                Bundle bundle = new Bundle();
                bundle.putParcelable("User", mUser);
                frag.setArguments(bundle);
                ft.replace(R.id.settings_detail, frag, "SYNCHRONIZATION");
                ft.commit();
            }
            if (position == 1) {
                // Each click builds a new fragment, even when the same pane is already shown.
                fragDetailProjects = new TTSettingsDetailProjects();
                Bundle bundle = new Bundle();
                bundle.putParcelable("User", mUser);
                fragDetailProjects.setArguments(bundle);
                ft.replace(R.id.settings_detail, fragDetailProjects, "PROJECTS");
                ft.commit();
            }

        } else {
            // The detail activity reads category and User from the same extras, because putExtras
            // merges the bundle into the intent's extras.
            Intent intent = new Intent(this, TTSettingsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("category", position);
            intent.putExtra("User", mUser);
            intent.putExtras(bundle);

            startActivity(intent);
            // The slide-left animation pairs with the slide-right animation played when detail
            // screens finish.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    // ------------------------------------------------------------------------------------------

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
