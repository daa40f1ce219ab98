/*
 * Robolectric tests of a file page's signature section: capturing a signature on the pad, and
 * browsing and deleting stored signatures in the detail screen. Each test builds a file page
 * through TTPage and clicks the section's add button. It takes the intent the page started for
 * result, builds TTSignatureActivity from that intent, and hands the pad's result to the page
 * fragment itself with request code 107. TTApp.idle() then lets the page finish its work before
 * the test reads the stored signatures from TTGlobals.mSelFile.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTSignatureActivity;
import de.cynotix.activity.TTSignatureDetailActivity;
import de.cynotix.project.TTMSignature;
import de.cynotix.view.TTVAttributeGroup;
import de.cynotix.view.TTVPictures;
import de.cynotix.view.TTVSignatures;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

/**
 * Native graphics make the bitmaps the pad draws and saves hold real pixels, which the pixel
 * checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTSignaturesTest {

    @After
    public void stop() {
        // Stops the sync server used during the test so the next test does not find one still
        // running.
        SyncServer.stop();
    }

    @Test
    public void captureNeedsStrokeAndNameAndLocksFile() throws Exception {
        TTPage page = TTPage.file();
        TTVSignatures signatures = page.find(TTVSignatures.class);
        signatures.findViewById(R.id.add).performClick();
        // The add button starts the pad for result, and 107 is the request code the fragment is
        // later called with in onActivityResult.
        ShadowActivity.IntentForResult capture = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(107, capture.requestCode);
        // Built from the started intent, so the pad gets the "path" extra it writes the image to.
        Activity pad = Robolectric.buildActivity(TTSignatureActivity.class, capture.intent).setup().visible().get();

        // With neither stroke nor name, the missing stroke is reported first; the name is only
        // checked once something is drawn.
        pad.findViewById(R.id.accept).performClick();
        assertEquals(pad.getString(R.string.msg_no_signature), ShadowToast.getTextOfLatestToast());
        View drawing = pad.findViewById(R.id.drawing);
        // The stroke runs from (100,100) to (400,200) in the drawing view, so it passes its
        // midpoint (250,150), which is checked for dark ink later.
        TTPage.stroke(drawing, 100, 100, 400, 200);
        pad.findViewById(R.id.accept).performClick();
        assertEquals(pad.getString(R.string.msg_no_name), ShadowToast.getTextOfLatestToast());
        // A missing name leaves the pad open rather than finishing with a result.
        assertFalse(pad.isFinishing());
        ((EditText) pad.findViewById(R.id.signaturename)).setText("Bauleiter Meier");
        // the image can't be written where the path points: the pad stays open without a result
        File target = new File(capture.intent.getStringExtra("path"));
        // A directory at the target path makes writing the image fail.
        assertTrue(target.mkdir());
        pad.findViewById(R.id.accept).performClick();
        assertEquals(pad.getString(R.string.msg_signature_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        // With the directory gone, the next accept can write the file and finish.
        assertTrue(target.delete());
        pad.findViewById(R.id.accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Intent result = shadowOf(pad).getResultIntent();
        Bitmap signed = BitmapFactory.decodeFile(capture.intent.getStringExtra("path"));
        // Pixel (5,5) lies away from the stroke and keeps the white background; at (250,150) a red
        // channel under 100 shows the ink of the stroke.
        assertEquals(Color.WHITE, signed.getPixel(5, 5));
        assertTrue(Color.red(signed.getPixel(250, 150)) < 100);

        // The pad's result intent goes to the fragment as the page's own result, with the same
        // request code 107.
        page.fragment.onActivityResult(107, Activity.RESULT_OK, result);
        TTApp.idle();
        // Signatures of this file section are kept under the structure id "s-m-unterschrift".
        List<TTMSignature> stored = TTGlobals.mSelFile.getSignatures("s-m-unterschrift");
        assertEquals(1, stored.size());
        assertEquals("Bauleiter Meier", stored.get(0).getName());
        // After the first signature the attribute group is disabled, so the file's values can no
        // longer be edited.
        assertFalse(page.find(TTVAttributeGroup.class).isEnabled());
        // the locked file takes no more pictures
        page.find(TTVPictures.class).findViewById(R.id.add).performClick();
        assertEquals(page.activity.getString(R.string.msg_file_locked), ShadowToast.getTextOfLatestToast());
        // No popup menu of picture sources appeared: adding a picture stopped at the locked check.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    /** Signs on the page's pad under the given name. */
    static void sign(TTPage page, String name) {
        // Same path as the capture test in one go, with a stroke and a name so that accept
        // succeeds on the first click.
        page.find(TTVSignatures.class).findViewById(R.id.add).performClick();
        Activity pad = Robolectric.buildActivity(TTSignatureActivity.class,
                shadowOf(page.activity).getNextStartedActivityForResult().intent).setup().visible().get();
        TTPage.stroke(pad.findViewById(R.id.drawing), 100, 100, 400, 200);
        ((EditText) pad.findViewById(R.id.signaturename)).setText(name);
        pad.findViewById(R.id.accept).performClick();
        // The result is handed over without checking the result code; callers read the stored
        // signatures afterwards.
        page.fragment.onActivityResult(107, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        TTApp.idle();
    }

    @Test
    public void browseAndDeleteSignatures() throws Exception {
        TTPage page = TTPage.file();
        sign(page, "Bauleiter Meier");
        sign(page, "Auftraggeber Schulz");
        List<TTMSignature> stored = TTGlobals.mSelFile.getSignatures("s-m-unterschrift");
        GridView grid = page.find(TTVSignatures.class).findViewById(R.id.assets);
        // Taps the tile at position 1, the second stored signature; the detail label then shows
        // its name with its place, "2 / 2".
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.asset).performClick();
        Activity detail = Robolectric.buildActivity(TTSignatureDetailActivity.class,
                shadowOf(page.activity).getNextStartedActivity()).setup().get();
        TextView label = detail.findViewById(R.id.label);
        assertEquals(stored.get(1).getName() + "  (2 / 2)", label.getText().toString());
        // The cloud indicator stays hidden in the detail screen for these signatures.
        assertEquals(View.GONE, detail.findViewById(R.id.cloud).getVisibility());

        // a signed file keeps its signatures' names
        detail.findViewById(R.id.title).performClick();
        // Tapping the title to rename is refused with the locked message.
        assertEquals(detail.getString(R.string.msg_file_locked), ShadowToast.getTextOfLatestToast());

        // Deleting after confirming removes the shown entry (index 1): the label moves to the
        // remaining one as "1 / 1" and its image file is gone from the file's entity folder.
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        assertEquals(stored.get(0).getName() + "  (1 / 1)", label.getText().toString());
        assertFalse(new File(TTGlobals.getEntityPath(TTGlobals.mSelFile) + "/" + stored.get(1).getFilename()).exists());
        // Deleting the last signature finishes the detail screen and leaves the file with none.
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        assertTrue(detail.isFinishing());
        assertEquals(0, TTGlobals.mSelFile.getSignatures("s-m-unterschrift").size());

        // back on the file page the grid shows what is left
        page.controller.pause().resume();
        TTApp.idle();
        grid = page.find(TTVSignatures.class).findViewById(R.id.assets);
        assertEquals(0, grid.getAdapter().getCount());
    }
}
