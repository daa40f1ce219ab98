/*
 * Tests of the login screen against a local SyncServer: the server address dialog and how it
 * stores entries, the login itself, two-factor login, login without a network, and the
 * registration link. Before each test the server starts and TTApp.start with an empty intent gives
 * the login intent, from which the activity is built. login types the credentials, taps, and
 * records at once whether the progress bar showed. opened then idles until the request ends and
 * returns the started activity, or null when none was started.
 */
package de.cynotix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tabtool.server.SyncServer;

/** The login screen, its server dialog and its registration link. */
@RunWith(RobolectricTestRunner.class)
public class TTLoginTest {

    private TTLoginActivity mLogin;
    private String mUrl;
    /** Whether the progress bar showed, with the login screen still open, when the login tap returned. */
    private boolean mProgressShown;

    @Before
    public void openLoginScreen() throws Exception {
        mUrl = SyncServer.start(0);
        Intent next = TTApp.start(new Intent());
        mLogin = Robolectric.buildActivity(TTLoginActivity.class, next).setup().get();
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    /** Types the address into the login screen's server dialog and saves it. */
    private String setServer(String entry) {
        mLogin.findViewById(R.id.server).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server)).setText(entry);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TTApp.idle();
        return TTGlobals.sTabtoolDB.mDBConfig.getSettings().get("Synchronization.Server");
    }

    private Intent login(String email, String password) throws InterruptedException {
        ((EditText) mLogin.findViewById(R.id.email)).setText(email);
        ((EditText) mLogin.findViewById(R.id.password)).setText(password);
        mLogin.findViewById(R.id.login).performClick();
        // Checked right after the tap, before any idling, so this shows the login runs in the
        // background behind a visible progress bar while the screen stays open.
        mProgressShown = progress().getVisibility() == View.VISIBLE && !mLogin.isFinishing();
        return opened();
    }

    private View progress() {
        return mLogin.findViewById(R.id.progress);
    }

    /** Waits (bounded) while the project list syncs behind the progress bar; the screen then opened, or null. */
    private Intent opened() throws InterruptedException {
        // Stops idling once the progress bar is hidden, which means the login failed or ended, or
        // once an activity has been started.
        TTApp.idleUntil(() -> progress().getVisibility() != View.VISIBLE || shadowOf(mLogin).peekNextStartedActivity() != null);
        // Takes the started activity off the queue. It is null when the login ended without
        // opening a screen.
        return shadowOf(mLogin).getNextStartedActivity();
    }

    @Test
    public void loginThroughServerDialogOpensProjectScreen() throws Exception {
        // typed without the scheme: the dialog adds https://
        assertEquals(mUrl, setServer(mUrl.substring("https://".length())));

        // The demo account logs in with its correct password.
        Intent next = login("demo@localhost", "demo");
        // the project list syncs while the progress bar shows
        assertTrue(mProgressShown);
        assertEquals(TTProjectActivity.class.getName(), next.getComponent().getClassName());
        TTMUser user = TTGlobals.sTabtoolDB.getActiveUser();
        assertEquals("demo@localhost", ((TTMUser) next.getParcelableExtra("User")).getEmail());
        // The login synced the project list, which stored two packages for the user.
        assertEquals(2, TTGlobals.sTabtoolDB.getPackages(user).size());
        // The login screen finishes once the project screen opens.
        assertTrue(mLogin.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        setServer(mUrl);
        // A wrong password opens nothing, shows the server's message as a toast and leaves no
        // active user.
        assertNull(login("demo@localhost", "falsch"));
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        assertNull(TTGlobals.sTabtoolDB.getActiveUser());
    }

    @Test
    public void twoFactorDialogSendsCode() throws Exception {
        setServer(mUrl);
        // The two-factor account opens nothing at first and asks for a code in a dialog. Sending
        // the code completes the login.
        assertNull(login("2fa@localhost", "demo"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.twofactor)).setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = opened();
        assertEquals(TTProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2fa@localhost", TTGlobals.sTabtoolDB.getActiveUser().getEmail());
    }

    @Test
    public void withoutConnectionNoRequest() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) mLogin.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login is refused locally with the no-connection toast before
        // any request.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNull(login("demo@localhost", "demo"));
        assertEquals(mLogin.getString(R.string.err_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpServerEntryIsSavedAsHttps() {
        assertEquals(mUrl, setServer("http://" + mUrl.substring("https://".length())));
    }

    @Test
    public void emptyServerEntryGivesDefault() {
        // An empty entry stores the default server address.
        assertEquals("https://office.example", setServer(""));
    }

    @Test
    public void registrationOpensLinkInBrowser() {
        // The registration link opens as a VIEW intent on the registration_link string.
        mLogin.findViewById(R.id.registration).performClick();
        Intent next = shadowOf(mLogin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(mLogin.getString(R.string.registration_link), next.getDataString());
    }
}
