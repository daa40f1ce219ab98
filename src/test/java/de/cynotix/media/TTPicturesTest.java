/*
 * Takes the picture section of a project or file page through camera capture, gallery import, the
 * detail screen and the picture editor. Each started activity is answered by calling
 * onActivityResult with request codes 100, 111, 200 or 500. Pictures are solid-colour bitmaps
 * written to disk, and reds() counts strongly red pixels so a drawn annotation can be told apart
 * from an untouched green source. Checks read pictures back by section name ("s-p-fotos" or
 * "s-m-fotos") and compare them with the files under TTGlobals.getEntityPath and with the grid's
 * adapter. TTGlobals.mSelPicture holds the picture the screens are handling at each moment.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.provider.MediaStore;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTPictureDetailActivity;
import de.cynotix.activity.TTPictureEditActivity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPicture;
import de.cynotix.view.TTVPictures;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tabtool.server.SyncServer;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixel data, which
 * reds() depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTPicturesTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * Writes a 64 × 48 bitmap filled with one colour, compressed as JPEG at quality 90, whatever
     * the file's extension.
     */
    static void jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void cameraStoresPhotoAndOffersNext() throws Exception {
        TTPage page = TTPage.project();
        TTVPictures pictures = page.find(TTVPictures.class);
        pictures.findViewById(R.id.add).performClick();
        TTApp.pickMenuItem(page.activity.getString(R.string.camera));

        // Takes the next activity started for a result off the activity's queue; no camera runs,
        // only its request is checked.
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(100, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes where the media store row of EXTRA_OUTPUT points
        File image = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        jpeg(image, Color.BLUE);
        // The picture selected when the camera was started; the stored picture must carry its id.
        TTMPicture photo = TTGlobals.mSelPicture;
        // No data intent is passed, since the camera wrote to EXTRA_OUTPUT. The asserts below find
        // image.jpg gone and a non-empty file in the project's folder.
        page.fragment.onActivityResult(100, Activity.RESULT_OK, null);
        TTApp.idle();

        List<TTMPicture> stored = page.project.getPictures("s-p-fotos");
        assertEquals(1, stored.size());
        assertEquals(photo.getId(), stored.get(0).getId());
        assertTrue(new File(TTGlobals.getEntityPath(page.project) + "/" + photo.getFilename()).length() > 0);
        assertFalse(image.exists());
        assertEquals(1, ((GridView) pictures.findViewById(R.id.assets)).getAdapter().getCount());

        // Confirming the dialog shown after the photo starts the camera again, with request 100
        // and a newly selected picture in the same section.
        TTApp.confirmLatestDialog();
        ShadowActivity.IntentForResult next = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(100, next.requestCode);
        assertEquals("s-p-fotos", TTGlobals.mSelPicture.getStructure());
    }

    /** Imports the given colours as pictures through the gallery (111) of the page's picture section. */
    static TTVPictures gallery(TTPage page, int... colors) throws Exception {
        TTVPictures pictures = page.find(TTVPictures.class);
        pictures.findViewById(R.id.add).performClick();
        TTApp.pickMenuItem(page.activity.getString(R.string.gallery));
        ShadowActivity.IntentForResult chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // 111 is the gallery request code the fragment expects back.
        assertEquals(111, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The files go into the cache directory's gallery folder, which picked() then serves
        // through the picker authority.
        File dir = new File(page.activity.getCacheDir(), "gallery");
        dir.mkdirs();
        File[] files = new File[colors.length];
        for (int i = 0; i < colors.length; i++) {
            files[i] = new File(dir, "foto" + i + ".png");
            jpeg(files[i], colors[i]);
        }
        // The fragment receives the result directly; with several colours, picked() returns a
        // ClipData of several URIs.
        page.fragment.onActivityResult(111, Activity.RESULT_OK, TTPage.picked(files));
        TTApp.idle();
        return pictures;
    }

    @Test
    public void galleryImportsSeveralIntoFile() throws Exception {
        TTPage page = TTPage.file();
        TTVPictures pictures = gallery(page, Color.RED, Color.GREEN);

        // The file that TTPage.file() created through the list's add button.
        TTMFile file = (TTMFile) TTGlobals.mSelFile;
        List<TTMPicture> stored = file.getPictures("s-m-fotos");
        assertEquals(2, stored.size());
        for (TTMPicture picture : stored) {
            assertEquals("png", picture.getType());
            // Each imported picture belongs to the file, not to the project.
            assertEquals(file.getId(), picture.getEntity().getId());
            assertTrue(new File(TTGlobals.getEntityPath(file) + "/" + picture.getFilename()).length() > 0);
        }
        assertEquals(2, ((GridView) pictures.findViewById(R.id.assets)).getAdapter().getCount());
    }

    @Test
    public void detailRenamesSharesAndDeletes() throws Exception {
        TTPage page = TTPage.project();
        TTVPictures pictures = gallery(page, Color.RED, Color.GREEN);
        GridView grid = pictures.findViewById(R.id.assets);
        // getView builds a new cell for adapter position 1, the second picture, rather than
        // reading a laid-out child.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.asset).performClick();
        ShadowActivity.IntentForResult open = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(200, open.requestCode);
        // setup() takes the detail screen through create, start and resume with the intent the
        // grid started.
        Activity detail = Robolectric.buildActivity(TTPictureDetailActivity.class, open.intent).setup().get();
        TextView label = detail.findViewById(R.id.label);
        // The label ends with the one-based position and the count, so position 1 of 2 reads (2 /
        // 2).
        assertTrue(label.getText().toString().endsWith("(2 / 2)"));

        // rename the shown picture
        detail.findViewById(R.id.title).performClick();
        // The rename popup is taken from the application's latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.name)).setText("Eingang");
        ((EditText) popup.findViewById(R.id.description)).setText("Haupteingang Nord");
        popup.findViewById(R.id.ok).performClick();
        List<TTMPicture> stored = page.project.getPictures("s-p-fotos");
        // Index 1 is the picture opened at position 1.
        assertEquals("Eingang", stored.get(1).getName());
        assertEquals("Haupteingang Nord", stored.get(1).getDescription());
        assertTrue(label.getText().toString().startsWith("Eingang"));

        // share it through the FileProvider
        detail.findViewById(R.id.cloud).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share URI must come from the app's FileProvider authority, and endsWith checks that
        // it points at the renamed picture's stored file.
        assertTrue(uri.toString().startsWith("content://de.cynotix.eoninst.pro.fileprovider/tabtool/"));
        assertTrue(uri.toString().endsWith(stored.get(1).getFilename()));

        // delete the first picture, then the last one closes the screen
        detail.findViewById(R.id.previous).performClick();
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        assertFalse(new File(TTGlobals.getEntityPath(page.project) + "/" + stored.get(0).getFilename()).exists());
        // The label is the name, two spaces and (position / count); after the delete only Eingang
        // remains.
        assertEquals("Eingang  (1 / 1)", label.getText().toString());
        detail.findViewById(R.id.title).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.name)).setText("Eingang Nord");
        // The new name is read back from the store although ok was never pressed.
        assertEquals("Eingang Nord", page.project.getPictures("s-p-fotos").get(0).getName());

        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        // Deleting the only remaining picture finishes the detail screen.
        assertTrue(detail.isFinishing());
        assertEquals(0, page.project.getPictures("s-p-fotos").size());
        // The grid is checked after the result for request 200 arrives, cancelled here.
        page.fragment.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertEquals(0, ((GridView) pictures.findViewById(R.id.assets)).getAdapter().getCount());
    }

    @Test
    public void editAfterDeletingTheLastPageShowsTheEditedPicture() throws Exception {
        TTPage page = TTPage.project();
        GridView grid = gallery(page, Color.RED, Color.GREEN).findViewById(R.id.assets);
        // Position 1 is the last of the two pages.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.asset).performClick();
        Activity detail = Robolectric.buildActivity(TTPictureDetailActivity.class,
                shadowOf(page.activity).getNextStartedActivityForResult().intent).setup().get();
        // Deleting the last page leaves only the first picture, so the pager must move to it
        // before the editor runs.
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        annotate(detail, page.activity.getString(R.string.overwrite_picture_edit));
        // The edit must apply to the remaining picture, index 0 of the store, and the label must
        // count one page.
        assertEquals(page.project.getPictures("s-p-fotos").get(0).getId(), TTGlobals.mSelPicture.getId());
        assertTrue(((TextView) detail.findViewById(R.id.label)).getText().toString().endsWith("(1 / 1)"));
    }

    /** Runs the editor from the detail screen with the given menu item and draws a rectangle. */
    static void annotate(Activity detail, String item) {
        detail.findViewById(R.id.edit).performClick();
        TTApp.pickMenuItem(item);
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // 500 is the editor's request code, which the detail screen expects back.
        assertEquals(500, edit.requestCode);
        // visible() attaches the editor's window so its views are laid out and the canvas has a
        // non-zero size for the stroke.
        Activity editor = Robolectric.buildActivity(TTPictureEditActivity.class, edit.intent).setup().visible().get();
        View canvas = editor.findViewById(R.id.imageView1);
        // A diagonal from one quarter to three quarters of the canvas; for example, an 800 × 600
        // canvas gets (200, 150) to (600, 450).
        TTPage.stroke(canvas, canvas.getWidth() / 4f, canvas.getHeight() / 4f, canvas.getWidth() * 3 / 4f, canvas.getHeight() * 3 / 4f);
        // The save button is found by its content description "Speichern".
        TTPage.described(editor, "Speichern").performClick();
        // Robolectric does not hand the editor's result back to the detail screen, so it is
        // delivered directly, with the request intent as the data.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        ((TTPictureDetailActivity) detail).onActivityResult(500, Activity.RESULT_OK, edit.intent);
    }

    /**
     * Counts pixels with red above 200 and green below 80. Pure green has red 0 and counts 0, so
     * any count above 0 in a file that started green shows it was drawn on.
     */
    static int reds(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.red(bitmap.getPixel(x, y)) > 200 && Color.green(bitmap.getPixel(x, y)) < 80) count++;
        return count;
    }

    @Test
    public void annotateAsCopyThenOverwrite() throws Exception {
        TTPage page = TTPage.project();
        TTVPictures pictures = gallery(page, Color.GREEN);
        TTMPicture original = page.project.getPictures("s-p-fotos").get(0);
        // a picture of another section of the project, as a sync brings it
        TTMPicture other = new TTMPicture(page.project);
        other.setName("Plan");
        other.setStructure("s-p-plan");
        other.setType("jpg");
        // Inserted into another section, so the pager's count can show that it keeps to
        // "s-p-fotos".
        other.insert();
        GridView grid = pictures.findViewById(R.id.assets);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.asset).performClick();
        Activity detail = Robolectric.buildActivity(TTPictureDetailActivity.class,
                shadowOf(page.activity).getNextStartedActivityForResult().intent).setup().get();
        String path = TTGlobals.getEntityPath(page.project) + "/";

        // Saving as a new picture keeps the original untouched and adds a second picture.
        annotate(detail, page.activity.getString(R.string.new_picture_edit));
        List<TTMPicture> stored = page.project.getPictures("s-p-fotos");
        assertEquals(2, stored.size());
        // The copy is whichever stored picture's id differs from the original's.
        TTMPicture copy = stored.get(0).getId().equals(original.getId()) ? stored.get(1) : stored.get(0);
        assertEquals(0, reds(new File(path + original.getFilename())));
        assertTrue(reds(new File(path + copy.getFilename())) > 0);
        // the pager shows this section's pictures again
        assertTrue(((TextView) detail.findViewById(R.id.label)).getText().toString().endsWith(" / 2)"));

        // Remembered before overwriting: the picture shown after the copy, whose file and id must
        // both disappear.
        String shownId = TTGlobals.mSelPicture.getId();
        File shownFile = new File(path + TTGlobals.mSelPicture.getFilename());
        annotate(detail, page.activity.getString(R.string.overwrite_picture_edit));
        stored = page.project.getPictures("s-p-fotos");
        assertEquals(2, stored.size());
        // Overwriting deletes the shown file and stores the edit under a new id, keeping the count
        // at 2.
        assertFalse(shownFile.exists());
        for (TTMPicture picture : stored) {
            assertFalse(picture.getId().equals(shownId));
            // Each remaining picture either was drawn on or is the untouched original.
            assertTrue(reds(new File(path + picture.getFilename())) > 0 || picture.getId().equals(original.getId()));
        }
    }
}
