/*
 * Checks the reports section of a project. The add button sends a report request, and the test
 * runs the resulting services itself until two project syncs have been handled; the reopened page
 * then lists the report and opens it as a PDF. The second test covers two refusals: a locked
 * project only shows a toast and starts no service, and an expired session gets the server's
 * message back as a toast. Services are taken from the application's started-service queue and run
 * with Robolectric.buildIntentService, so none of them runs unless the test hands it over.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.sync.service.TTAssetService;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.view.TTVReports;
import tabtool.server.SyncServer;

/** A report requested from the server arrives with the next syncs and opens in a viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTReportsTest {

    private final TTJobScreens mScreens = new TTJobScreens();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void requestedReportOpensOnceSynced() throws Exception {
        TTVReports reports = TTApp.firstView(mScreens.openProject().getView(), TTVReports.class);
        reports.findViewById(R.id.add).performClick();

        // Android runs the services the request starts: a project sync before and one after the
        // report, each queueing the asset transfer
        int syncs = 0;
        // At most 200 polls of 50 ms, about 10 s; the loop stops once the second
        // TTSyncProjectService has been handled.
        for (int i = 0; i < 200 && syncs < 2; i++) {
            Intent service = shadowOf(mApp).getNextStartedService();
            // Null means the request has not yet started its next service, so the loop waits.
            if (service == null) {
                Thread.sleep(50);
            } else if (service.getComponent().getClassName().equals(TTSyncProjectService.class.getName())) {
                syncs++;
                Robolectric.buildIntentService(TTSyncProjectService.class, service).handleIntent();
            } else {
                // Any other service is run as TTAssetService.
                Robolectric.buildIntentService(TTAssetService.class, service).handleIntent();
            }
        }
        // Runs the asset transfer queued by the second sync, which the loop left in the queue.
        Robolectric.buildIntentService(TTAssetService.class, shadowOf(mApp).getNextStartedService()).handleIntent();

        // Reopened so the list is rebuilt from what the syncs stored.
        reports = TTApp.firstView(mScreens.reopenProject().getView(), TTVReports.class);
        assertTrue(TTJobScreens.texts(reports).contains("Bericht "));
        // Registered so the viewer intent gets a type for the .pdf extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ((GridView) reports.findViewById(R.id.assets)).getChildAt(0).findViewById(R.id.asset).performClick();

        Intent view = shadowOf(mScreens.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer must be allowed to read the URI, and the content must begin with the PDF
        // signature %PDF.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream in = mApp.getContentResolver().openInputStream(view.getData());
        assertEquals("%PDF", new String(in.readNBytes(4)));
    }

    @Test
    public void lockedOrLoggedOutRequestOnlyTells() throws Exception {
        TTVReports reports = TTApp.firstView(mScreens.openProject().getView(), TTVReports.class);
        TTGlobals.mSelProject.setLocked(true);
        reports.findViewById(R.id.add).performClick();
        assertEquals(mApp.getString(R.string.msg_file_locked), ShadowToast.getTextOfLatestToast());
        // Waits so that any service the click might start has time to appear before the queue is
        // checked.
        Thread.sleep(300);
        assertNull(shadowOf(mApp).getNextStartedService());

        // a session the server no longer knows: its message, on the UI thread
        TTGlobals.mSelProject.setLocked(false);
        TTGlobals.mSelProject.getPackage().getUser().setSession("expired");
        reports.findViewById(R.id.add).performClick();
        // Polls up to 100 × 50 ms and runs the main looper each time, so a toast posted from the
        // worker gets shown.
        for (int i = 0; i < 100 && !"Die Sitzung ist abgelaufen, bitte erneut anmelden.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            TTApp.idle();
        }
        assertEquals("Die Sitzung ist abgelaufen, bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
        // the request's worker ends with its second sync start
        for (int i = 0, started = 0; i < 100 && started < 2; i++) {
            if (shadowOf(mApp).getNextStartedService() != null) started++;
            else Thread.sleep(50);
        }
        // Runs what the worker left on the main looper after its last service start.
        TTApp.idle();
    }
}
