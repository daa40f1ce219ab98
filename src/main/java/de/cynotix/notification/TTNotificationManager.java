package de.cynotix.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.cynotix.R;
import de.cynotix.TTMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display a simple notification on the device.
 * (The channel must be created beforehand)
 */
public class TTNotificationManager {
    /**
     * The first context passed is kept for the life of the process. Contexts given to later calls
     * are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static TTNotificationManager mInstance;
    private Context mContext;

    private TTNotificationManager(Context cContext) {
        mContext = cContext;
    }

    /**
     * Singleton.
     *
     * @param cC Current Context
     * @return   TTNotificationManager
     */
    public static synchronized TTNotificationManager getInstance(Context cC) {
        if (mInstance == null) {
            mInstance = new TTNotificationManager(cC);
        }
        return mInstance;
    }

    /**
     * Display the message on the device.
     * Additional attributes can also be passed for identification.
     * Clicking the message opens the main activity.
     *
     * @param sTitle        Title Text
     * @param sBody         Body Text
     * @param sNotification Notification Id
     * @param sProject      Project Id
     */
    public void displayNotification(String sTitle, String sBody, String sNotification, String sProject) {
        // The vibration pattern starts with a 500 ms delay, then alternates on and off, giving
        // four 500 ms pulses. Using the app name as group key bundles all notifications together.
        NotificationCompat.Builder cBuilder = new NotificationCompat.Builder(mContext, TTNotificationConstants.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(sTitle)
            .setContentText(sBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(mContext.getResources().getString(R.string.app_name))
            .setVibrate(new long[] {500, 500, 500, 500, 500, 500, 500, 500, 500});
        Intent cIntent = new Intent(mContext, TTMainActivity.class);
        cIntent.putExtra("Notification", sNotification);
        cIntent.putExtra("Project", sProject);
        // Intents differing only in extras are equal, so each notification needs its own request
        // code; with a shared one FLAG_UPDATE_CURRENT would give every earlier notification the
        // extras of the newest.
        PendingIntent cPendingIntent = PendingIntent.getActivity(mContext, createID(), cIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        cBuilder.setContentIntent(cPendingIntent);
        cBuilder.setAutoCancel(true);
        NotificationManager cNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system service the notification is dropped without notice.
        if (cNotificationManager != null) {
            cNotificationManager.notify(createID(), cBuilder.build());
        }
    }

    /**
     * Create a notification id from the current time.
     *
     * @return id (Time)
     */
    private int createID() {
        Date nowTime = new Date();
        // The id is day, hour, minute and second as digits. For example, day 07 at 14:05:09 gives
        // 7140509, and the largest value, 31235959, fits an int. Two calls within the same second
        // return the same id, so the later notification replaces the earlier one.
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.getDefault()).format(nowTime));
    }
}
