/*
 * Drives the audio grids of a file page and a project page end to end in a 1280x800 landscape
 * configuration. Each test taps add and picks a menu entry through add, then hands the started
 * screen's result to the page's fragment by hand, as Android would. It then checks the database
 * rows, the bytes of the stored copy and the grid. The playable helper registers a file with
 * ShadowMediaPlayer so the player screen can open it. The sync server is stopped after each test.
 */
package de.cynotix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTAudioActivity;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.view.TTVAudios;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTAudioTest {

    /**
     * These bytes are written as every recording and every imported track. The tests compare the
     * stored copies against them byte for byte, so any import that changes the content fails the
     * assertions.
     */
    static final byte[] SOUND = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @After
    public void stop() {
        // JUnit runs @After methods even when a test throws, so the server is stopped after
        // failures too.
        SyncServer.stop();
    }

    /** Lets the device's player know the file as a track of the given length. */
    static void playable(File file, int millis) {
        // The data source is built from the absolute file URI, and it has to match the URI the
        // player later opens. importPlayAndRenameInProject shows that an unregistered file makes
        // the player screen finish. The second MediaInfo argument is the preparation delay, here
        // none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file.getAbsoluteFile())),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Clicks add on the page's first TTVAudios view and picks the menu entry labelled by the
     * string resource item. It returns the next activity the page started for a result, so the
     * caller gets its intent and request code.
     */
    static ShadowActivity.IntentForResult add(TTPage page, int item) {
        page.find(TTVAudios.class).findViewById(R.id.add).performClick();
        TTApp.pickMenuItem(page.activity.getString(item));
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    /**
     * Reads the rows straight from the database by entity and structure key, so the assertions
     * check what was stored rather than what a view shows.
     */
    static List<TTMAudio> audios(TTMDataEntity entity, String structure) {
        return TTGlobals.sTabtoolDB.mDBAssets.getAudios(entity, structure);
    }

    @Test
    public void recordInFile() throws Exception {
        TTPage page = TTPage.file();
        ShadowActivity.IntentForResult record = add(page, R.string.record);
        // 103 is the code the page expects back for a recording; the same number is passed to
        // onActivityResult below.
        assertEquals(103, record.requestCode);
        assertEquals(TTAudioActivity.ACTION_RECORD, record.intent.getIntExtra("ACTION", 0));
        // The recorder is built from the intent the page sent, so its ACTION and PATH extras are
        // exactly what the page chose.
        Activity recorder = Robolectric.buildActivity(TTAudioActivity.class, record.intent).setup().get();
        recorder.findViewById(R.id.record).performClick();
        // the microphone's recording, where the recorder writes it
        File take = new File(record.intent.getStringExtra("PATH"));
        // The PATH folder may not exist yet, and Files.write fails without it.
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), SOUND);
        // The file is registered before stop, so the length read after stop is 65000 ms. That is
        // 65 s, which shows as 1 min and 5 sec.
        playable(take, 65000);
        recorder.findViewById(R.id.stop).performClick();
        assertEquals("1 min, 5 sec", ((TextView) recorder.findViewById(R.id.time)).getText().toString());
        recorder.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // Robolectric does not route the result back to the fragment, so the recorder's result
        // intent is delivered by hand with the same code 103.
        page.fragment.onActivityResult(103, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        TTMDataEntity file = TTGlobals.mSelFile;
        // A file's audios are stored under s-m-audio; a project's are stored under s-p-audio, as
        // the next test shows.
        List<TTMAudio> stored = audios(file, "s-m-audio");
        assertEquals(1, stored.size());
        assertEquals("m4a", stored.get(0).getType());
        // The stored copy lies in the entity's folder under its row's file name and must hold
        // exactly SOUND.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(TTGlobals.getEntityPath(file) + "/" + stored.get(0).getFilename()).toPath()));
        assertEquals(1, ((GridView) page.find(TTVAudios.class).findViewById(R.id.assets)).getAdapter().getCount());
    }

    @Test
    public void importPlayAndRenameInProject() throws Exception {
        TTPage page = TTPage.project();
        ShadowActivity.IntentForResult pick = add(page, R.string.directory);
        // 104 is the code for picking a track from storage rather than recording one.
        assertEquals(104, pick.requestCode);
        File take = new File(Environment.getExternalStorageDirectory(), "Music/take1.mp3");
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), SOUND);
        // The picked track comes back as a file URI in the result's data, as from a picker.
        page.fragment.onActivityResult(104, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(take)));

        List<TTMAudio> stored = audios(page.project, "s-p-audio");
        assertEquals(1, stored.size());
        assertEquals("mp3", stored.get(0).getType());
        // Only the prefix is fixed: the project name and a space; the rest of the generated name
        // is not checked.
        assertTrue(stored.get(0).getName().startsWith(page.project.getName() + " "));
        File copy = new File(TTGlobals.getEntityPath(page.project) + "/" + stored.get(0).getFilename());
        assertArrayEquals(SOUND, Files.readAllBytes(copy.toPath()));

        // tap it in the grid: the player opens on the stored file
        GridView grid = page.find(TTVAudios.class).findViewById(R.id.assets);
        // Cell 0 is built fresh with no view to reuse, and its asset view's click starts the
        // player.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.asset).performClick();
        Intent open = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(TTAudioActivity.ACTION_PLAY, open.getIntExtra("ACTION", 0));
        // a file the player cannot read closes the screen with a message
        assertTrue(Robolectric.buildActivity(TTAudioActivity.class, open).setup().get().isFinishing());
        assertEquals("Audio-Datei kann nicht wiedergegebn werden", ShadowToast.getTextOfLatestToast());
        // Registering the copy only after the failed attempt shows that the failure came from the
        // unknown file. The same intent then opens normally.
        playable(copy, 12000);
        Activity player = Robolectric.buildActivity(TTAudioActivity.class, open).setup().get();
        // In play mode the record button is gone.
        assertEquals(View.GONE, player.findViewById(R.id.record).getVisibility());
        player.findViewById(R.id.play).performClick();
        // The private mPlayer field is read by reflection, so renaming that field breaks this
        // check.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mPlayer")).isPlaying());
        player.findViewById(R.id.forward).performClick();
        // Half a second of main-looper time lets the posted time updates run. After the forward
        // tap the label then reads 6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0 min, 6 sec", ((TextView) player.findViewById(R.id.time)).getText().toString());

        player.findViewById(R.id.title).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.name)).setText("Begehung Keller");
        popup.findViewById(R.id.ok).performClick();
        // The rename is checked twice: once in the database, and once in the grid's adapter item
        // without rebuilding the grid.
        assertEquals("Begehung Keller", audios(page.project, "s-p-audio").get(0).getName());
        assertEquals("Begehung Keller", ((TTMAudio) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void importFileWithoutExtensionInFile() throws Exception {
        TTPage page = TTPage.file();
        // The started intent is ignored here; the result is sent with the known code 104.
        add(page, R.string.directory);
        // The name has no dot, so there is no extension to take a type from. The test asserts only
        // that one row is stored and that the content matches.
        File take = new File(Environment.getExternalStorageDirectory(), "Music/take2");
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), SOUND);
        page.fragment.onActivityResult(104, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(take)));

        List<TTMAudio> stored = audios(TTGlobals.mSelFile, "s-m-audio");
        assertEquals(1, stored.size());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(TTGlobals.getEntityPath(TTGlobals.mSelFile) + "/" + stored.get(0).getFilename()).toPath()));
    }
}
