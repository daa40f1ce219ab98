/*
 * Checks on a landscape tablet setup that the new-project dialog of the project screen moves every
 * listed project out of state 0. Only the ticked project ends up selected and the others disabled,
 * and a user sync service starts. The dialog does not appear again when the screen is started a
 * second time.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncUserService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tabtool.server.SyncServer;

/** The new-project dialog after a list brought new projects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTNewProjectsTest {

    @After
    public void stopServer() {
        // JUnit runs this after every test, failed ones too, so the SyncServer is always stopped.
        SyncServer.stop();
    }

    private static int state(TTMUser user, String id) {
        // Looks the project up again on each call, so the result is the state the dialog stored.
        return TTGlobals.sTabtoolDB.getProject(user, id).getState();
    }

    @Test
    public void choiceTakesTickedDeclinesRestAndDialogDoesNotComeBack() throws Exception {
        TTMUser user = TTApp.login();   // the list brought three projects in state 0
        TTProjectActivity screen = TTApp.projectScreen(user).get();
        // every shown project leaves state 0, declined until it is ticked
        assertEquals(0, TTGlobals.sTabtoolDB.countNewProjects(user));
        // Ticks the project by its shown name; the checks below expect prj-kita to be the one
        // selected.
        TTApp.takeNewProjects(screen, "Neubau Kita Sonnenschein");

        assertEquals(TTMProject.SELECTED, state(user, "prj-kita"));
        assertEquals(TTMProject.DISABLED, state(user, "prj-rathaus"));
        assertEquals(TTMProject.DISABLED, state(user, "prj-schule"));
        // Confirming the choice is followed by a user sync.
        assertEquals(TTSyncUserService.class.getName(), TTApp.nextStartedService().getComponent().getClassName());

        // the next start of the screen asks no more
        TTProjectActivity again = TTApp.projectScreen(user).get();
        // Searches by the dialog's tag; null means the second start added no dialog.
        assertNull(again.getFragmentManager().findFragmentByTag("NEW PROJECT SELECTION"));
    }
}
