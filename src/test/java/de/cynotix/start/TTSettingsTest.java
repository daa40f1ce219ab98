/*
 * Drives the settings screen of a logged-in user in a two-pane tablet layout. setUp opens the
 * project screen and picks the settings entry from the package list menu. It then builds the
 * started settings activity from that intent and records each local SETTINGS_BROADCAST. Tests
 * change the auto-sync switch and the interval, also across two recreations. They zip pictures,
 * copy the database, start a full resync from a picked day, and enable, disable or sync projects
 * and packages. The assertions cover stored settings, project states, dialogs and the services
 * that were started.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.settings.TTSettingsMasterActivity;
import de.cynotix.sync.service.TTSyncAllService;
import de.cynotix.sync.service.TTSyncPackageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

/** The settings, opened from the package list's settings menu, on a tablet (two panes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTSettingsTest {

    private TTMUser mUser;
    /**
     * The controller is kept so a test can recreate the activity; after a recreate, mScreen.get()
     * returns a new instance.
     */
    private ActivityController<TTSettingsMasterActivity> mScreen;
    private TTSettingsMasterActivity mSettings;
    /**
     * Filled by the receiver registered in setUp, with one action string per broadcast received.
     */
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void openSettings() throws Exception {
        mUser = TTApp.login();
        TTApp.projectScreen(mUser);
        TTRun.menu(R.id.settings, "Einstellungen");
        // Under Robolectric the menu pick only records the intent; the settings activity is built
        // from it, so its extras carry over.
        Intent next = shadowOf(TTGlobals.sActivity).getNextStartedActivity();
        // setup() drives the activity through create, start and resume, so its views and fragments
        // exist before the tests.
        mScreen = Robolectric.buildActivity(TTSettingsMasterActivity.class, next).setup();
        mSettings = mScreen.get();
        IntentFilter filter = new IntentFilter("SETTINGS_BROADCAST");
        // Registered before any test acts, so every settings broadcast sent through
        // LocalBroadcastManager is counted.
        LocalBroadcastManager.getInstance(mSettings).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    /** Confirms the latest alert dialog with its positive (yes) or negative (no) button. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work queued by the click run before the caller asserts.
        TTApp.idle();
    }

    @Test
    public void autoSyncSwitchAndIntervalAreSavedAndAnnounced() {
        // On a tablet the synchronization pane is visible next to the master list without a tap.
        assertTrue(mSettings.getFragmentManager().findFragmentByTag("SYNCHRONIZATION").isVisible());
        Switch auto = mSettings.findViewById(R.id.check_autosync);
        // Switching auto sync off saves false and disables the interval button. The second click
        // turns it back on, so the button works again.
        auto.performClick();
        assertEquals("false", TTGlobals.sTabtoolDB.mDBConfig.getSettings().get("Synchronization.Auto"));
        assertFalse(mSettings.findViewById(R.id.dialog_sync).isEnabled());
        auto.performClick();

        mSettings.findViewById(R.id.dialog_sync).performClick();
        TTApp.idle();
        DialogFragment interval = (DialogFragment) mSettings.getFragmentManager().findFragmentByTag("SYNCHRONIZATION INTERVAL");
        ListView list = interval.getDialog().findViewById(R.id.listview);
        assertEquals(1, list.getCheckedItemPosition());   // "10 Minuten", the setting
        // Picks position 3, which is saved as 30 minutes; no view is passed, only the position and
        // id.
        list.performItemClick(null, 3, 3);
        TTApp.idle();
        assertEquals("30", TTGlobals.sTabtoolDB.mDBConfig.getSettings().get("Synchronization.Interval"));
        assertEquals("Synchronisation erfolgt alle 30 Minuten", ((TextView) mSettings.findViewById(R.id.value_sync_intervall)).getText().toString());
        // The two switch clicks and the interval choice give three broadcasts in all.
        assertEquals(3, mBroadcasts.size());
    }

    @Test
    public void intervalDialogOpenWhileTheScreenTurnsTwice() {
        mSettings.findViewById(R.id.dialog_sync).performClick();
        TTApp.idle();
        // Two recreations check that the dialog fragment is restored each time, is found by its
        // tag, and still writes to the newest activity.
        mScreen.recreate();
        mScreen.recreate();
        TTApp.idle();
        // The activity must be fetched again, since mSettings still refers to the one that was
        // replaced.
        TTSettingsMasterActivity settings = mScreen.get();
        DialogFragment interval = (DialogFragment) settings.getFragmentManager().findFragmentByTag("SYNCHRONIZATION INTERVAL");
        ((ListView) interval.getDialog().findViewById(R.id.listview)).performItemClick(null, 3, 3);
        TTApp.idle();
        assertEquals("30", TTGlobals.sTabtoolDB.mDBConfig.getSettings().get("Synchronization.Interval"));
        assertEquals("Synchronisation erfolgt alle 30 Minuten", ((TextView) settings.findViewById(R.id.value_sync_intervall)).getText().toString());
    }

    @Test
    public void picturesZipAndDatabaseCopy() throws Exception {
        File picture = new File(TTGlobals.getUserPath(mUser) + "/pkg-bau/f1/p1.jpg");
        picture.getParentFile().mkdirs();
        // The picture lies in a folder below the package folder pkg-bau in the user directory.
        picture.createNewFile();
        // A non-picture file beside it; the zip must still hold only one entry.
        new File(picture.getParentFile(), "n1.txt").createNewFile();
        mSettings.findViewById(R.id.zip).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "tabtool_pictures.zip"))) {
            assertEquals(1, zip.size());
            // Zip entries are named by the picture's full path.
            assertNotNull(zip.getEntry(picture.getPath()));
        }

        // Write access to external storage is granted before the database copy is asked for.
        shadowOf(mSettings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mSettings.findViewById(R.id.savedb).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        File copy = new File(Environment.getExternalStorageDirectory(), "tabtool.db");
        // The copy has the same length as the app database, so the whole file was written.
        assertEquals(mSettings.getDatabasePath("tabtool.db").length(), copy.length());
    }

    @Test
    public void fullResyncFromChosenDate() throws Exception {
        mSettings.findViewById(R.id.syncall).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is the third month.
        picker.updateDate(2024, 2, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TTApp.idle();
        // The picked day arrives as the Stamp extra of the full sync service.
        Intent all = TTApp.nextStartedService();
        assertEquals(TTSyncAllService.class.getName(), all.getComponent().getClassName());
        assertEquals(1710025200L, all.getLongExtra("Stamp", 0));   // 2024-03-10 00:00 Europe/Berlin
        TTApp.runService(all);
        TTApp.idle();
        // Running the service ends with a success toast.
        assertEquals("Vollständiger Sync erfolgreich beendet!", ShadowToast.getTextOfLatestToast());
    }

    /** The projects page and the row of the named project or package. */
    private View row(String name) {
        ((ListView) mSettings.findViewById(R.id.settings_master)).performItemClick(null, 1, 1);
        TTApp.idle();
        ExpandableListView list = mSettings.findViewById(R.id.packages);
        // Only rows that are laid out are searched; a name not found fails with an AssertionError
        // carrying that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView project = list.getChildAt(i).findViewById(R.id.project);
            TextView pack = list.getChildAt(i).findViewById(R.id.pack);
            // A row matches by either its project or its package text, whichever of the two views
            // it has.
            if ((project != null && project.getText().toString().equals(name)) || (pack != null && pack.getText().toString().equals(name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private TTMProject project(String id) {
        return TTGlobals.sTabtoolDB.getProject(mUser, id);
    }

    @Test
    public void projectCheckboxEnablesAndDisables() throws Exception {
        // Ticking an unselected project selects it without asking and starts a sync with the
        // project as a parcelable extra.
        row("Sanierung Rathaus").findViewById(R.id.check).performClick();
        assertEquals(TTMProject.SELECTED, project("prj-rathaus").getState());
        Intent sync = TTApp.nextStartedService();
        assertEquals("prj-rathaus", ((TTMProject) sync.getParcelableExtra("Project")).getId());
        TTApp.runService(sync);
        // After the sync ran, the project holds a server sync value above zero.
        assertTrue(project("prj-rathaus").getSyncServer() > 0);
        // Cleared so the null check below only sees services started by unticking.
        TTRun.clearServices();

        // answering no keeps it enabled, and starts nothing
        CheckBox check = row("Sanierung Rathaus").findViewById(R.id.check);
        // Unticking asks first; the dialog is answered below.
        check.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(check.isChecked());
        assertNull(TTApp.nextStartedService());

        check.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        TTMProject disabled = project("prj-rathaus");
        assertEquals(TTMProject.DISABLED, disabled.getState());
        // Disabling sets the project's server sync value back to 0.
        assertEquals(0, disabled.getSyncServer());
    }

    @Test
    public void disableRefusedWhileUploadsPending() throws Exception {
        TTMProject kita = project("prj-kita");
        kita.setState(TTMProject.SELECTED);
        kita.save();
        TTMPicture picture = new TTMPicture(kita);
        picture.setName("Foto");
        picture.setType("jpg");
        picture.setStatus(TTMFileAsset.ASSET_UP);
        // An ASSET_UP picture is an upload still pending for the selected project.
        picture.insert();

        CheckBox check = row("Neubau Kita Sonnenschein").findViewById(R.id.check);
        check.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the yes, a second dialog refuses with the rejected message; the box stays ticked
        // and nothing starts.
        assertEquals(mSettings.getString(R.string.msg_disable_project_rejected), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(check.isChecked());
        assertEquals(TTMProject.SELECTED, project("prj-kita").getState());
        assertNull(TTApp.nextStartedService());
    }

    @Test
    public void packageSyncButtonOffersNewProjectsElseSyncsPackage() throws Exception {
        // a project still new (the project screen's dialog took the others out of state 0)
        TTMProject kita = project("prj-kita");
        kita.setState(TTMProject.CREATED);
        kita.save();
        row("Bauüberwachung").findViewById(R.id.sync).performClick();
        // The dialog is added later, so the test idles until its tag can be found.
        TTApp.idleUntil(() -> mSettings.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION") != null);
        assertNotNull(mSettings.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION"));

        for (String id : new String[] {"prj-kita", "prj-rathaus"}) {
            TTMProject project = project(id);
            project.setState(TTMProject.SELECTED);
            project.save();
        }
        TTRun.clearServices();
        row("Bauüberwachung").findViewById(R.id.sync).performClick();
        // With no new project left, the same button starts the package sync service instead of the
        // dialog.
        assertEquals(TTSyncPackageService.class.getName(), TTApp.awaitStartedService().getComponent().getClassName());
    }
}
