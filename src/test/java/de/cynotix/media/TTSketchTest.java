/*
 * Robolectric tests of adding a sketch to a picture section, either on a blank canvas or drawn
 * over a picture of another file picked through a chain of dialogs. chooser opens the section's
 * add menu and picks the sketch item, which shows the dialog tagged "FOLDER SELECTION". pick taps
 * a dialog row by the name of the item behind it, and dialog finds the next dialog by its tag.
 * draw takes the sketch screen started for request code 108, strokes and saves, and passes its
 * result to the page fragment. The tests then read the stored pictures and decode the saved file
 * to check width, background and red ink through TTPicturesTest.reds.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTSketchActivity;
import de.cynotix.config.TTCEntity;
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPicture;
import de.cynotix.view.TTVPictures;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tabtool.server.SyncServer;

/**
 * Native graphics give the saved sketches real pixels for the decode and colour checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTSketchTest {

    @After
    public void stop() {
        // Stops the sync server so no server outlives the test.
        SyncServer.stop();
    }

    /** Opens the sketch choice of the page's picture section. */
    static DialogFragment chooser(TTPage page) {
        page.find(TTVPictures.class).findViewById(R.id.add).performClick();
        // The menu item is picked by its visible text, read from the string resource, so it
        // follows the current locale.
        TTApp.pickMenuItem(page.activity.getString(R.string.sketch));
        return dialog(page, "FOLDER SELECTION");
    }

    static DialogFragment dialog(TTPage page, String tag) {
        // Looks the dialog up by tag in the activity's fragment manager; the cast returns null
        // when no fragment has that tag, which the template test uses to see that the chooser is
        // gone.
        return (DialogFragment) page.activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the dialog's list whose item satisfies the given name. */
    static void pick(DialogFragment dialog, String name) {
        ListView list = dialog.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Depending on the step, a row holds a folder, a file type, a picture or a data
            // entity, and its name is read from whichever type it is.
            Object item = list.getAdapter().getItem(i);
            String label = item instanceof TTCFolder ? ((TTCFolder) item).getName()
                    : item instanceof TTCEntity ? ((TTCEntity) item).getName()
                    : item instanceof TTMPicture ? ((TTMPicture) item).getName() : ((TTMDataEntity) item).getName();
            // Names must match exactly and case-sensitively, and the first matching row is tapped.
            if (label.equals(name)) {
                // A fresh row view from the adapter is clicked, with the position used as the id,
                // the same way the list would report a tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TTApp.idle();
                return;
            }
        }
        // When no row matches, the error lists every item's toString, separated by semicolons, to
        // show what the dialog offered.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append(";");
        throw new AssertionError("no row " + name + " in " + rows);
    }

    /** Draws a stroke in the sketch screen started for 108, saves it and hands the result to the page. */
    static void draw(TTPage page) {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // 108 is the request code the page started the sketch screen with and the one draw hands
        // back to the fragment.
        assertEquals(108, started.requestCode);
        Activity sketch = Robolectric.buildActivity(TTSketchActivity.class, started.intent).setup().visible().get();
        android.view.View canvas = sketch.findViewById(R.id.imageView1);
        // The stroke runs from one third to two thirds of the canvas on both axes; on a 900 by 600
        // view, for example, it goes from (300,200) to (600,400).
        TTPage.stroke(canvas, canvas.getWidth() / 3f, canvas.getHeight() / 3f, canvas.getWidth() * 2 / 3f, canvas.getHeight() * 2 / 3f);
        // The save control is found by its content description "Speichern".
        TTPage.described(sketch, "Speichern").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
        page.fragment.onActivityResult(108, Activity.RESULT_OK, shadowOf(sketch).getResultIntent());
        TTApp.idle();
    }

    @Test
    public void blankSketchIsStoredOnceUnderItsNewName() throws Exception {
        TTPage page = TTPage.project();
        DialogFragment folders = chooser(page);
        // The no-template button skips the folder, file and template steps, so the sketch starts
        // on a blank canvas.
        folders.getView().findViewById(R.id.no_template).performClick();
        TTApp.idle();
        draw(page);

        // On a project page the sketch is stored in the project's "s-p-fotos" structure, exactly
        // once.
        List<TTMPicture> stored = page.project.getPictures("s-p-fotos");
        assertEquals(1, stored.size());
        GridView grid = page.find(TTVPictures.class).findViewById(R.id.assets);
        assertEquals(((TTMPicture) grid.getAdapter().getItem(0)).getName(), stored.get(0).getName());
        // The stored name starts with the project's name followed by a space.
        assertTrue(stored.get(0).getName().startsWith(page.project.getName() + " "));
        File saved = new File(TTGlobals.getEntityPath(page.project) + "/" + stored.get(0).getFilename());
        // A blank sketch is saved 2048 pixels wide, with a white background at (10,10) and red
        // pixels from the stroke.
        assertEquals(2048, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(saved.getPath()).getPixel(10, 10));
        assertTrue(TTPicturesTest.reds(saved) > 0);
    }

    @Test
    public void sketchOnTemplateChosenThroughFolderFileAndTemplate() throws Exception {
        // No file type is given, so no subfolder dialog is answered between the folder and the
        // file.
        sketchOnTemplate("Räume");
    }

    /** "Alle Akten" lists both file types, which "Räume" and "Mängel" list as well. */
    @Test
    public void sketchOnTemplateChosenThroughFolderOfTwoTypes() throws Exception {
        // Here the file type "Räume" is picked in the subfolder dialog before the file list.
        sketchOnTemplate("Alle Akten", "Räume");
    }

    /** Walks the folder row, and the file type row where one is given, to the room's floor plan. */
    private static void sketchOnTemplate(String folder, String... type) throws Exception {
        TTPage page = TTPage.file();
        // a room with a floor plan, as a sync brings it
        TTMFile room = new TTMFile(page.user, page.pkg, page.project);
        // The room takes its config from the "ft-raum" file type of the page's package, and that
        // config's folder is set to empty.
        room.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getFileType(page.pkg, "ft-raum"));
        room.getConfig().setFolder("");
        room.setName("Raum 1.01");
        room.insert();
        // The floor plan belongs to the room, in its "s-r-fotos" structure, as a jpg.
        TTMPicture plan = new TTMPicture(page.project, room);
        plan.setName("Grundriss");
        plan.setType("jpg");
        plan.setStructure("s-r-fotos");
        plan.insert();
        // The room's entity folder is created first, because the plan's image is written into it.
        new File(TTGlobals.getEntityPath(room)).mkdirs();
        TTPicturesTest.jpeg(new File(TTGlobals.getEntityPath(room) + "/" + plan.getFilename()), Color.BLUE);

        pick(chooser(page), folder);
        // The varargs hold zero or one types, so the subfolder dialog is answered only when a type
        // is given.
        for (String t : type) pick(dialog(page, "SUBFOLDER SELECTION"), t);
        pick(dialog(page, "FILE SELECTION"), "Raum 1.01");
        pick(dialog(page, "TEMPLATE SELECTION"), "Grundriss");
        // Once the template is picked, no folder dialog is left open.
        assertEquals(null, dialog(page, "FOLDER SELECTION"));
        draw(page);

        TTMFile file = (TTMFile) TTGlobals.mSelFile;
        List<TTMPicture> stored = file.getPictures("s-m-fotos");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getName().startsWith(file.getName() + " "));
        File saved = new File(TTGlobals.getEntityPath(file) + "/" + stored.get(0).getFilename());
        // The saved sketch is 64 pixels wide, not the 2048 of a blank one, and its pixel (1,1) has
        // blue above 200 from the plan under the stroke, which adds red.
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertTrue(Color.blue(BitmapFactory.decodeFile(saved.getPath()).getPixel(1, 1)) > 200);
        assertTrue(TTPicturesTest.reds(saved) > 0);
    }
}
