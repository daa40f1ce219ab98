/*
 * Checks where start routing leads, by reading the class named in the intent TTApp.start returns.
 * With no user saved it goes to login with the default settings loaded. Once an active user is
 * stored, a second start goes to the project screen and hands that user on.
 */
package de.cynotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.project.TTMUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTStartTest {

    @Test
    public void freshInstallReachesLoginWithSettingsLoaded() throws Exception {
        // A fresh start with a plain intent and no saved user routes to the login screen.
        Intent next = TTApp.start(new Intent());
        assertEquals(TTLoginActivity.class.getName(), next.getComponent().getClassName());
        // update() ran over the shipped schema, and initialize() loaded its three settings
        assertEquals("10", TTGlobals.sSettings.get("Synchronization.Interval"));
        assertEquals("true", TTGlobals.sSettings.get("Synchronization.Auto"));
        assertTrue(TTGlobals.sSettings.containsKey("Synchronization.Server"));
        assertTrue(TTGlobals.isNewStructure);
    }

    @Test
    public void activeUserReachesProjectScreen() throws Exception {
        // The first start creates the database that the active user is saved into; the second
        // start reopens the same data folders and finds that user.
        TTApp.start(new Intent());
        TTMUser user = new TTMUser("u1", "demo@localhost", "demo", "session");
        user.setActive(true);
        TTGlobals.sTabtoolDB.saveUser(user);

        Intent next = TTApp.start(new Intent());
        assertEquals(TTProjectActivity.class.getName(), next.getComponent().getClassName());
        // The routed intent carries the user as a parcelable extra under "User".
        TTMUser passed = next.getParcelableExtra("User");
        assertEquals("demo@localhost", passed.getEmail());
    }
}
