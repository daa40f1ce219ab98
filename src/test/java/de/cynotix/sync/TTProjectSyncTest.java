/*
 * Tests project sync against the SyncServer at the URL TTApp.server() returns, using two devices A
 * and B that share that URL. Each device logs in, lists packages, syncs the pkg-bau config, then
 * selects and syncs prj-kita. Tests make, change and delete rooms, pictures and reports on one
 * device, sync, switch devices and check the other database and its files. Asset files move only
 * when TTAssetService runs as an intent service. Since the sync compares timestamps in seconds,
 * tick() waits for the next second around each change.
 */
package de.cynotix.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMReport;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTAssetService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

/**
 * Project data, asset files and reports against the stand-in server, with two devices,
 * and the rules they rest on (deletion journal, missing assets).
 */
@RunWith(RobolectricTestRunner.class)
public class TTProjectSyncTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own TTSynchronization.
     */
    private final TTSynchronization mSync = new TTSynchronization(TTApp.context());
    /**
     * URL taken on device A and written into a new device's settings, so both sync with the same
     * server.
     */
    private String mUrl;
    private TTMUser mUser;
    private TTMPackage mPackage;
    private TTMProject mProject;

    /** Device A: logged in, project prj-kita selected and synced once. */
    @Before
    public void setUp() throws Exception {
        TTApp.device("A");
        TTApp.start(new Intent());
        mUrl = TTApp.server();
        login();
    }

    @After
    public void tearDown() {
        SyncServer.stop();
    }

    @Test
    public void fileWithValuesReachesSecondDeviceAndSoDoChangeAndDelete() throws Exception {
        TTMFile file = room("Heizungskeller");
        sync();

        device("B");
        TTMFile copy = TTGlobals.sTabtoolDB.getFile(mProject, file.getId());
        assertEquals("Heizungskeller", copy.getName());
        // 3 is the usage value room() writes for a-rnutzung.
        assertEquals("3", TTGlobals.sTabtoolDB.getAtomValue(mProject, copy, "a-rnutzung"));
        // The file is listed in f-raeume, the folder room() sets on its type.
        assertEquals(1, TTGlobals.sTabtoolDB.getFolderFiles(mProject, copy.getConfig(), "f-raeume").size());
        tick();
        TTMAtom name = TTGlobals.sTabtoolDB.getAtom(mProject, copy, "a-rname");
        name.setValue("Technikraum");
        // The change time is set by hand; with tick() on both sides it lies after B's last sync
        // and before the next one, so this sync sends it.
        name.setChangedAt(TTGlobals.getTimestamp());
        name.save();
        tick();
        sync();

        device("A");
        sync();
        assertEquals("Technikraum", TTGlobals.sTabtoolDB.getAtomValue(mProject, file, "a-rname"));
        // the name follows the pattern of the file type
        assertEquals("Technikraum", TTGlobals.sTabtoolDB.getFile(mProject, file.getId()).getName());
        tick();
        // This delete puts the file and its atoms into the deletion journal that the next sync
        // sends.
        TTGlobals.sTabtoolDB.getFile(mProject, file.getId()).delete();
        sync();

        device("B");
        sync();
        assertNull(TTGlobals.sTabtoolDB.getFile(mProject, file.getId()));
        // Once the deletion arrives, the atom value reads as an empty string.
        assertEquals("", TTGlobals.sTabtoolDB.getAtomValue(mProject, file, "a-rname"));
    }

    @Test
    public void pictureIsUploadedAndDownloadedOnSecondDevice() throws Exception {
        tick();
        TTMPicture picture = new TTMPicture(mProject, mProject);
        picture.setName("Eingang");
        picture.setDescription("");
        picture.setType("jpg");
        picture.setStructure("s-p-fotos");
        // 5000 bytes with a nonzero last byte, so a short or truncated file would not compare
        // equal.
        byte[] content = new byte[5000];
        content[4999] = 7;
        // The bytes are written where getFilename() points before insert, so the upload finds
        // them.
        Files.write(new File(TTGlobals.getEntityPath(mProject), picture.getFilename()).toPath(), content);
        picture.insert();
        tick();
        sync();
        // The project sync only sends the row; the status stays ASSET_UP until the asset service
        // uploads the file.
        assertEquals(TTMFileAsset.ASSET_UP, mProject.getPictures("s-p-fotos").get(0).getStatus());
        assets();
        assertEquals(TTMFileAsset.ASSET_OK, mProject.getPictures("s-p-fotos").get(0).getStatus());

        device("B");
        TTMPicture copy = mProject.getPictures("s-p-fotos").get(0);
        assertEquals("Eingang", copy.getName());
        // On B the synced row is ASSET_DOWN until the asset service fetches the bytes.
        assertEquals(TTMFileAsset.ASSET_DOWN, copy.getStatus());
        assets();
        assertEquals(TTMFileAsset.ASSET_OK, mProject.getPictures("s-p-fotos").get(0).getStatus());
        assertArrayEquals(content, Files.readAllBytes(new File(TTGlobals.getEntityPath(mProject), copy.getFilename()).toPath()));
    }

    @Test
    public void requestedReportArrivesWithItsFileOnTheNextSync() throws Exception {
        // TTVReports asks for the report on a worker thread
        assertTrue(onWorker(() -> mSync.getReport(mUser, mPackage, mProject)));
        // The request only asks for the report; it appears as a row with the following project
        // sync.
        sync();
        TTMReport report = mProject.getReports("s-p-berichte").get(0);
        assertEquals("pdf", report.getType());
        assertEquals(TTMFileAsset.ASSET_DOWN, report.getStatus());
        assets();
        assertEquals(TTMFileAsset.ASSET_OK, mProject.getReports("s-p-berichte").get(0).getStatus());
        byte[] pdf = Files.readAllBytes(new File(TTGlobals.getEntityPath(mProject), report.getFilename()).toPath());
        // The first four bytes, read as ISO-8859-1, must be the PDF header.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

        // An expired session: false and the server's message, without crashing the worker thread
        mUser.setSession("abgelaufen");
        // The same call with a bad session returns false.
        assertFalse(onWorker(() -> mSync.getReport(mUser, mPackage, mProject)));
        // The toast is posted to the main looper, so the looper is run before the toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Die Sitzung ist abgelaufen, bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletionsAreSentUntilASyncSucceeds() throws Exception {
        TTMFile file = room("Lager");
        sync();
        tick();
        file = TTGlobals.sTabtoolDB.getFile(mProject, file.getId());
        file.delete();
        // the file and its four attributes
        assertEquals(5, TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(mProject).length());
        // a file made and deleted between two syncs leaves nothing to tell
        room("Flur").delete();
        // Still 5: the Flur file was made after the last sync, so deleting it adds nothing to the
        // journal.
        assertEquals(5, TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(mProject).length());

        String session = mUser.getSession();
        mUser.setSession("abgelaufen");
        sync();
        // A sync that fails keeps all five entries for the next try.
        assertEquals(5, TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(mProject).length());
        mUser.setSession(session);
        sync();
        // The journal is emptied only by a sync that succeeds.
        assertEquals(0, TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(mProject).length());

        device("B");
        // B first syncs after the deletion was sent, so the file never reaches it.
        assertNull(TTGlobals.sTabtoolDB.getFile(mProject, file.getId()));
    }

    @Test
    public void assetsTheServerLacksAreUploadedAgainWhenTheirFileIsThere() throws Exception {
        tick();
        TTMPicture kept = picture(true);
        TTMPicture lost = picture(false);
        tick();
        sync();
        // Taken as uploaded, but the server never got the files
        TTGlobals.sTabtoolDB.mDBSyncProjects.updateTransferAsset(kept);
        TTGlobals.sTabtoolDB.mDBSyncProjects.updateTransferAsset(lost);
        // This sync finds both files missing on the server. Only kept, whose file is on disk, goes
        // back to ASSET_UP.
        sync();
        List<TTMFileAsset> uploads = TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferAssets(mUser, mPackage, TTMFileAsset.ASSET_UP);
        assertEquals(1, uploads.size());
        assertEquals(kept.getId(), uploads.get(0).getId());
        assets();
        sync();
        // After the upload and a sync, no asset waits for upload.
        assertTrue(TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferAssets(mUser, mPackage, TTMFileAsset.ASSET_UP).isEmpty());
    }

    private TTMPicture picture(boolean withFile) throws Exception {
        TTMPicture picture = new TTMPicture(mProject, mProject);
        picture.setType("jpg");
        picture.setStructure("s-p-fotos");
        // Without a file, the picture stands for an asset that cannot be sent again.
        if (withFile) {
            Files.write(new File(TTGlobals.getEntityPath(mProject), picture.getFilename()).toPath(), new byte[] { 1, 2, 3 });
        }
        picture.insert();
        return picture;
    }

    /** A room as the file list creates one: an instance of its group with an atom for each attribute. */
    private TTMFile room(String name) throws Exception {
        // Waits a second so the room's rows are newer than the last sync.
        tick();
        TTCFileType type = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mPackage, "ft-raum");
        // Sets f-raeume as the type's folder, so the new file belongs to it.
        type.setFolder("f-raeume");
        TTMFile file = new TTMFile(mUser, mPackage, mProject);
        file.setConfig(type);
        for (TTCAttributeGroup group : type.getAttributeGroups()) {
            TTMInstance instance = new TTMInstance(mProject, file, group);
            instance.save();
            for (TTCAttribute attribute : group.getAttributes()) {
                TTMAtom atom = new TTMAtom(mProject, file);
                // Name and usage get the test's values; every other attribute gets its configured
                // default.
                atom.setValue(attribute.getId().equals("a-rname") ? name : attribute.getId().equals("a-rnutzung") ? "3" : attribute.getDefaultValue());
                atom.setInstance(instance.getId());
                atom.setConfig(attribute);
                atom.save();
            }
        }
        // The name is worked out from the type's pattern over the atoms just saved, so the atoms
        // must exist before this line.
        file.setName(file.evalPattern());
        file.insert();
        tick();
        return file;
    }

    /** Switches to the named device; a new one logs in at the same server and selects prj-kita. */
    private void device(String name) throws Exception {
        TTApp.device(name);
        TTApp.start(new Intent());
        // No active user means the device is new: it is pointed at device A's server before login.
        if (TTGlobals.sTabtoolDB.getActiveUser() == null) {
            TTGlobals.sTabtoolDB.mDBConfig.updateSettingValue("Synchronization.Server", mUrl);
            // The URL goes both into the stored settings and into the in-memory settings map.
            TTGlobals.sSettings.put("Synchronization.Server", mUrl);
            login();
        } else {
            // For a known device the fields are loaded again from its own database, since they
            // still hold the other device's objects.
            mUser = TTGlobals.sTabtoolDB.getActiveUser();
            mPackage = TTGlobals.sTabtoolDB.getPackage(mUser, "pkg-bau");
            mProject = TTGlobals.sTabtoolDB.getProject(mUser, mPackage, "prj-kita");
        }
    }

    private void login() {
        mUser = mSync.login("demo@localhost", "demo", "logon", "").getUser();
        // Listing brings pkg-bau and prj-kita into the database, so the lookups below can find
        // them.
        mSync.list(mUser);
        mPackage = TTGlobals.sTabtoolDB.getPackage(mUser, "pkg-bau");
        mSync.syncConfig(mUser, mPackage);
        mProject = TTGlobals.sTabtoolDB.getProject(mUser, mPackage, "prj-kita");
        // The project is selected and synced once, so the device holds its data.
        mProject.setState(TTMProject.SELECTED);
        mProject.save();
        sync();
    }

    private void sync() {
        mSync.syncProject(mUser, mPackage, mProject);
    }

    private void assets() {
        // The user and package extras tell the service which transfers to run.
        Intent intent = new Intent(TTApp.context(), TTAssetService.class).putExtra("User", mUser).putExtra("Package", mPackage);
        // handleIntent runs the transfer on the test thread and returns once it is done.
        Robolectric.buildIntentService(TTAssetService.class, intent).create().handleIntent();
    }

    /** Waits for the next second: the sync tells new from old rows by timestamps in seconds. */
    private static void tick() throws InterruptedException {
        long now = TTGlobals.getTimestamp();
        // Polls every 20 ms until the seconds value changes, which takes about one second at most.
        while (TTGlobals.getTimestamp() == now) {
            Thread.sleep(20);
        }
    }

    /**
     * Runs the call on a new thread and waits up to 60 seconds. A timeout throws TimeoutException,
     * and an exception from the call comes back wrapped in ExecutionException.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(60, TimeUnit.SECONDS);
    }
}
