/*
 * Tests the documents grid of a project page through attaching, opening and deleting files. Add
 * starts a chooser with code 112 that wraps ACTION_GET_CONTENT with multiple selection. The test
 * writes files into the cache directory and returns them through TTPage.picked as the chooser's
 * result. It then checks the rows under s-p-dokumente, the copied bytes, and the VIEW intent with
 * its content URI and read grant. A long press with confirmation removes one document, from
 * storage and from the grid.
 */
package de.cynotix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDocument;
import de.cynotix.view.TTVDocuments;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTDocumentsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void attachOpenAndDeleteInProject() throws Exception {
        TTPage page = TTPage.project();
        TTVDocuments documents = page.find(TTVDocuments.class);
        documents.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // 112 is the code the fragment's onActivityResult is handed below.
        assertEquals(112, chooser.requestCode);
        // The chooser carries the real request as its EXTRA_INTENT, so the action and the multiple
        // flag are read from there.
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The picked files stay in place in the cache folder, so each copy can be compared with
        // its original.
        File dir = new File(page.activity.getCacheDir(), "downloads");
        dir.mkdirs();
        File offer = new File(dir, "Angebot.pdf");
        File note = new File(dir, "Notiz.txt");
        Files.write(offer.toPath(), "%PDF-1.4".getBytes());
        Files.write(note.toPath(), "Schlüssel beim Hausmeister".getBytes());
        // a third picked file can't be read any more: it is left out
        page.fragment.onActivityResult(112, Activity.RESULT_OK, TTPage.picked(offer, note, new File(dir, "Plan.pdf")));

        // Two rows for three picked files: the unreadable Plan.pdf produced none.
        List<TTMDocument> stored = page.project.getDocuments("s-p-dokumente");
        assertEquals(2, stored.size());
        // The row order is not assumed; the PDF is found by its type.
        TTMDocument pdf = stored.get(0).getType().equals("pdf") ? stored.get(0) : stored.get(1);
        // The name keeps the base name without the extension, followed by a parenthesis; what
        // comes after it is not checked.
        assertTrue(pdf.getName().startsWith("Angebot ("));
        File copy = new File(TTGlobals.getEntityPath(page.project) + "/" + pdf.getFilename());
        assertArrayEquals(Files.readAllBytes(offer.toPath()), Files.readAllBytes(copy.toPath()));
        GridView grid = documents.findViewById(R.id.assets);
        assertEquals(2, grid.getAdapter().getCount());

        // open it in a viewer through the FileProvider
        int index = stored.indexOf(pdf);
        // The grid cell is looked up with the PDF's index in the stored list, which assumes the
        // grid shows the rows in that order.
        View cell = grid.getAdapter().getView(index, null, grid).findViewById(R.id.asset);
        cell.performClick();
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data is a content URI under the app's FileProvider authority, not a file path, and
        // the read grant lets a viewer open it.
        assertEquals("de.cynotix.eoninst.pro.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver returns the original bytes, so the provider serves
        // the stored copy.
        assertArrayEquals(Files.readAllBytes(offer.toPath()),
                page.activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // without a viewer on the device the user is told so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        cell.performClick();
        assertEquals(page.activity.getString(R.string.err_no_view_activity), ShadowToast.getTextOfLatestToast());

        cell.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(page.activity.getString(R.string.msg_delete_document), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is awaited before the file, the rows and the grid are checked.
        TTApp.idle();
        assertFalse(copy.exists());
        assertEquals(1, page.project.getDocuments("s-p-dokumente").size());
        assertEquals(1, grid.getAdapter().getCount());
    }
}
