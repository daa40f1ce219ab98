/*
 * Starts the app by preparing shared state and the local database, then hands off to the login or
 * project screen. onCreate stores display metrics, the notification token and the Notification and
 * Project extras. onResume creates notification channels on Android O and later, renames legacy
 * database files, copies the bundled database from assets when none exists, and opens it. A
 * TTMigration thread then updates the database, picks the active user and, for a notification
 * launch, starts a project sync before opening the project screen. The activity finishes itself
 * after a failed database install, after starting login, or after starting the project screen.
 */
package de.cynotix;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.database.TTDatabase;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncTriggerService;
import de.cynotix.utils.TTFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class TTMainActivity extends Activity {

	/**
	 * Main Activity - Hauptaufgabe besteht darin, einen übergebenen Intent
	 * 				   zum aufstarten der App auf Gültigkeit zu prüfen.
	 * 				   
	 * 				   Als Starting Window wird hier der Text angezeigt, dass
	 * 				   im Notification-Fall die Prüfung auf Kompatibilität der App
	 * 				   auf das Projekt durchgeführt wird, welches den Notification-Intent
	 * 				   auslöste.
	 */

	private Activity mActivity = this;
	
	/**
	 * Value of the Notification extra. When it is non-null, the launch came from a push
	 * notification, so the migration thread starts a sync; the value is also forwarded to the
	 * project screen.
	 */
	private String nid;
	/**
	 * Value of the Project extra, used to look up the project to sync and forwarded unchanged to
	 * the project screen.
	 */
	private String pid;
	

	/** Callback bei 1. Ausführung der Activity **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
				
		// getMetrics fills the object in place, so it must be created before the call.
		TTGlobals.sDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(TTGlobals.sDisplayMetrics);
		
		/** Notification-Token aus den Einstellungen lesen **/
		SharedPreferences mSyncToken = getSharedPreferences("TABTOOL", MODE_PRIVATE);
		// A token stored under NOTIFICATION_TOKEN wins. Only when that key is absent is the
		// NOTIFICATIOB_TOKEN entry read; it is then copied under NOTIFICATION_TOKEN and removed,
		// so later starts take the first branch.
		if (mSyncToken.contains("NOTIFICATION_TOKEN")) {
			TTGlobals.sNotificationToken = mSyncToken.getString("NOTIFICATION_TOKEN", "TOKEN");
		}else if (mSyncToken.contains("NOTIFICATIOB_TOKEN")) {
			/** Bug-Fixx Notofication-Settings Name **/
			TTGlobals.sNotificationToken = mSyncToken.getString("NOTIFICATIOB_TOKEN", "TOKEN");
			
			SharedPreferences sync = getSharedPreferences("TABTOOL", MODE_PRIVATE);		
			SharedPreferences.Editor editor = sync.edit();
			editor.putString("NOTIFICATION_TOKEN", TTGlobals.sNotificationToken);
			editor.remove("NOTIFICATIOB_TOKEN");
			editor.apply();
		}
		/** Extras POST / Push-Notification auslesen **/
		Intent intent = getIntent();
		this.nid = intent.getStringExtra("Notification");
		// The info layout is shown only for notification launches, telling the user that the
		// project check runs before the app opens.
		if (this.nid != null) {
			((LinearLayout) findViewById(R.id.info)).setVisibility(View.VISIBLE);
		}
		this.pid = intent.getStringExtra("Project");
	}


	/** Callback nach den onCreate-Aufruf **/
	public void onResume() {
		super.onResume();
		// Set on every resume so TTGlobals refers to this activity while it is in front.
		TTGlobals.sActivity = this;
		
		// Notification channels exist only from API 26 on. Both are created again on each resume
		// with fixed ids: the high-importance one for client notifications and the low-importance
		// one for background notifications. Creating a channel with an existing id does not reset
		// settings the user changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel("tabtool.eon", "TabTool Client Notification", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("www.app.example");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mNotificationManager.createNotificationChannel(notificationChannel);

			NotificationManager mBackgroundManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel backgroundChannel = new NotificationChannel("tabtool", "TabTool Background Notification", NotificationManager.IMPORTANCE_LOW);
			backgroundChannel.setDescription("www.app.example");
			backgroundChannel.enableLights(true);
			backgroundChannel.setLightColor(Color.RED);
			backgroundChannel.enableVibration(true);
			backgroundChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBackgroundManager.createNotificationChannel(backgroundChannel);
		}

		// Either legacy database file is renamed to tabtool.db in the same folder and sets
		// TTGlobals.isMigration. This runs before installDatabase so that it finds the renamed
		// file and skips copying the bundled one.
		File mDatabaseFile = this.getDatabasePath("tabtoolpro.db");
		File mNewDatabaseFile = new File(mDatabaseFile.getParentFile(), "tabtool.db");
		if (mDatabaseFile.exists()) {
			mDatabaseFile.renameTo(mNewDatabaseFile);
			TTGlobals.isMigration = true;
		}

		mDatabaseFile = this.getDatabasePath("tabtooldev.db");
		if (mDatabaseFile.exists()) {
			mDatabaseFile.renameTo(mNewDatabaseFile);
			TTGlobals.isMigration = true;
		}

		/** Bestehende Datenbank installieren **/
		if (!installDatabase("tabtool.db")) {
			// Without a database the activity closes, and no migration thread is started.
			finish();
			return;
		}
		// Opened on the UI thread before TTMigration starts, because that thread uses sTabtoolDB
		// right away.
		TTGlobals.sTabtoolDB = new TTDatabase(this);
		TTGlobals.sTabtoolDB.open();

		try {
			PackageInfo mPackageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			SharedPreferences mSettings = getSharedPreferences("TABTOOL", MODE_PRIVATE);
			// Nur bei Files vorher
			if (!mSettings.getBoolean("FILE_FOLDER", false) && mPackageInfo.versionCode > 295) {
				// The flag is saved before updateFileFolder runs, so the folder update happens at
				// most once while the preference is kept, and only once the installed versionCode
				// exceeds 295.
				SharedPreferences.Editor mEditor = mSettings.edit();
				mEditor.putBoolean("FILE_FOLDER", true);
				mEditor.apply();
				TTGlobals.sTabtoolDB.updateFileFolder();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Each resume starts with an empty attribute map held statically by TTProjectFragment.
		TTProjectFragment.mAttributeValueMap = new HashMap<String, String>();

		// The database update, user lookup and screen switch run off the UI thread.
		TTMigration mTTMigration = new TTMigration();
		mTTMigration.start();

	}


	/** Callback nach den onResume-Aufruf **/
	public void onStop() {
		super.onStop();
	}


	/***
	 * Methode, um die vorhandenen Datenbank zu installieren
	 */
	private boolean installDatabase(String dbname) {
		File db;
		File dir;
		String path;

		// Creates the databases folder under the app's data directory if it is missing. The named
		// asset is copied there only when no file of that name exists, so an existing database is
		// never overwritten. Any IOException returns false; a failed copy deletes the partial file
		// so the next start tries again.
		try {
			dir = new File(getApplicationInfo().dataDir + "/databases");
			if (!dir.exists()) {
				dir.mkdirs();
				dir.createNewFile();
			}
			path = getApplicationInfo().dataDir + "/databases/" + dbname;
			db = new File(path); // Verweist auf angegebene Datei
			if (!db.exists()) {
				try {
					CopyDB(getBaseContext().getAssets().open(dbname), new FileOutputStream(path));
				} catch (IOException e) {
					db.delete();
					return false;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}


	/***
	 * Kopieren der Datenbank
	 */
	private void CopyDB(InputStream inputStream, OutputStream outputStream) throws IOException {
		// Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams; e.g. a
		// 2500-byte asset is written as 1024, 1024 and 452 bytes.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}
		inputStream.close();
		outputStream.close();
	}


	/** Klasse, um die Migration auf neue Datenbank-Version vor UI-Start zu
	 ermöglichen **/
	class TTMigration extends Thread {

		public void run() {

			/** Bug-Fixx Notofication-Settings Name **/
			SharedPreferences mSettings = getSharedPreferences("TABTOOL", MODE_PRIVATE);
			int mVersion = mSettings.getInt("DB", 0);

			// Prefers NOTIFICATION_TOKEN over NOTIFICATIOB_TOKEN, as onCreate does, but leaves the
			// preferences unchanged.
			if (mSettings.contains("NOTIFICATION_TOKEN")) {
				TTGlobals.sNotificationToken = mSettings.getString("NOTIFICATION_TOKEN", "TOKEN");
			} else if (mSettings.contains("NOTIFICATIOB_TOKEN")) {
				TTGlobals.sNotificationToken = mSettings.getString("NOTIFICATIOB_TOKEN", "TOKEN");;
			}

			// Subscribes to the global messaging topic each time the thread runs.
			FirebaseMessaging.getInstance().subscribeToTopic("global");
			String mRightToken = TTGlobals.sNotificationToken;

			// The database update must finish before initialize and getActiveUser read from it.
			TTGlobals.sTabtoolDB.update(TTMainActivity.this);

			TTGlobals.initialize(mActivity);
			TTMUser mUser = TTGlobals.sTabtoolDB.getActiveUser();
			// With no active user, login opens with CLEAR_TOP and SINGLE_TOP, so activities above
			// an existing login instance are cleared and that instance is reused; this activity
			// then ends.
			if (mUser == null) {

				Intent mLoginIntent = new Intent(mActivity, TTLoginActivity.class);
				mLoginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(mLoginIntent);
				mActivity.finish();
			} else {
				/** Benutzer-Files Verzeichnis erzeugen **/
				TTFile mFile = new TTFile(TTGlobals.getUserPath(mUser));
				TTGlobals.sSelUser = mUser;
				if (!mFile.exists()) {
					mFile.mkdirs();
				}

				/** Wenn Notification vorliegt, wird eine Synchronisation des Projektes angestoßen **/
				if (nid != null) {
					// The project is looked up for the active user by the Project extra.
					TTMProject mProject = TTGlobals.sTabtoolDB.getProject(mUser, pid);
					
					// A project not listed locally yet has nothing to sync; the project screen still opens.
					if (mProject != null) {
					Intent pTriggerService = new Intent(mActivity, TTSyncTriggerService.class);
					pTriggerService.putExtra("User", mUser);
					pTriggerService.putExtra("Package", mProject.getPackage());
					pTriggerService.putExtra("Project", mProject);
					mActivity.startService(pTriggerService);
					}
					
					Log.i("TABTOOL", "Notification Sync wird durchgeführt.");
					try {
						// This pause gives the sync two seconds to run before the project screen
						// opens. It also happens when the project was not found.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.i("TABTOOL", "Wartezeit von 2 Sekunden ist abgelaufen.");
				}

				// The project screen gets the user and both raw extras as they arrived.
				Intent mGuiIntent = new Intent(mActivity, TTProjectActivity.class);
				mGuiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mGuiIntent.putExtra("User", mUser);
				mGuiIntent.putExtra("Notification", nid);
				mGuiIntent.putExtra("Project", pid);
				startActivity(mGuiIntent);
				mActivity.finish();
			}

		}
	}
}
