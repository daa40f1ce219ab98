/*
 * Receives Firebase Cloud Messaging pushes and token changes. A data message is routed by the
 * shared global TTGlobals.sSelUser: with a selected user it triggers a synchronization and
 * TTSyncNotificationService, otherwise it goes straight to TTNotificationManager. The current
 * token is kept both in TTGlobals.sNotificationToken and in the private TABTOOL preferences. The
 * static helpers clearToken and resetToken do their work on new threads, so they return before it
 * is done.
 */
package de.cynotix.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncNotificationService;

import java.io.IOException;

/**
 * Message service
 */
public class TTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Handles an incoming message.
     * Data messages start a synchronization and the notification service when a user is selected,
     * otherwise they are displayed as a notification.
     * Messages without data are only displayed as a notification.
     *
     * @param cMessage Message
     */
    @Override
    public void onMessageReceived(RemoteMessage cMessage) {
        super.onMessageReceived(cMessage);
        // A message with a data payload takes this branch even if it also has a notification part;
        // any of the four keys read below may be missing, and its value is then null.
        if (cMessage.getData().size() > 0) {
            String sTitle = cMessage.getData().get("title");
            String sBody = cMessage.getData().get("body");
            String sNotification = cMessage.getData().get("notification_id");
            String sProject = cMessage.getData().get("project_id");
            // With a selected user the message is not shown here; the title, body and notification
            // id go to the sync notification service instead.
            if (TTGlobals.sSelUser!=null) {
                TTSynchronization cSynch = new TTSynchronization(this);
                cSynch.list(TTGlobals.sSelUser);
                TTMProject cProject = TTGlobals.sTabtoolDB.getProject(TTGlobals.sSelUser, sProject);
                // If the project id is unknown for this user, nothing further happens: no service
                // is started and nothing is displayed.
                if (cProject != null) {
                    cProject.setState(TTMProject.SELECTED);
                    cProject.save();
                    Intent cIntent = new Intent(getApplicationContext(), TTSyncNotificationService.class);
                    cIntent.putExtra("User", TTGlobals.sSelUser);
                    cIntent.putExtra("Package", cProject.getPackage());
                    cIntent.putExtra("Project", cProject);
                    cIntent.putExtra("Title", sTitle);
                    cIntent.putExtra("Text", sBody);
                    cIntent.putExtra("Notification", sNotification);
                    getApplicationContext().startService(cIntent);
                }
            } else {
                // Without a selected user the raw data values are shown at once, and the
                // notification and project ids are handed on so the main activity receives them
                // when the notification is tapped.
                TTNotificationManager.getInstance(this).displayNotification(sTitle, sBody, sNotification, sProject);
            }
        } else {
            // Only messages without data reach here; their title and body are shown with no
            // notification or project id.
            String sTitle = cMessage.getNotification().getTitle();
            String sBody = cMessage.getNotification().getBody();
            TTNotificationManager.getInstance(this).displayNotification(sTitle, sBody, null, null);
        }
    }

    /**
     * When the token changes, little more happens than that the global token is updated and
     * is saved to the device.
     *
     * @param sNotificationToken Notification Token
    */
    @Override
    public void onNewToken(String sNotificationToken) {
        super.onNewToken(sNotificationToken);
        // The global gives code in this process the new token at once, and the preference copy
        // keeps it across restarts.
        TTGlobals.sNotificationToken = sNotificationToken;
        SharedPreferences.Editor cSharedPreferences = getApplicationContext().getSharedPreferences("TABTOOL", Activity.MODE_PRIVATE).edit();
        cSharedPreferences.putString("NOTIFICATION_TOKEN", sNotificationToken);
        // apply writes the preferences asynchronously and reports no failure.
        cSharedPreferences.apply();
    }

    /**
     * Clear the Token.
     */
    public static void clearToken() {
        Thread cThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // deleteInstanceId blocks on network I/O, hence the separate thread; the
                    // global token is cleared only after deletion succeeds, so an IOException
                    // leaves it unchanged.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    TTGlobals.sNotificationToken = null;
                } catch (IOException iErr) {
                    iErr.printStackTrace();
                }
            }
        });
        cThread.start();
    }

    /**
     * Reset Token.
     */
    public static void resetToken() {
        Thread cThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    // getInstanceId only starts getting a new ID and token and returns a Task that
                    // is not awaited here; the global token is not set directly in this method.
                    FirebaseInstanceId.getInstance().getInstanceId();
                } catch (IOException iErr) {
                    iErr.printStackTrace();
                }
            }
        });
        cThread.start();
    }
}
