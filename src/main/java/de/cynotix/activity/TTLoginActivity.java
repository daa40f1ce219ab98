/*
 * Logs a user in against the synchronization server and, on success, prepares the user's local
 * directory and opens the project list. login() sends email and password with the "logon" action;
 * a reply that asks for a second factor opens a dialog that repeats the login with the "twofactor"
 * action and the entered code. Both successful paths reset the messaging token, create the
 * directory and call openProjects, which syncs the project list on a background thread before
 * starting TTProjectActivity. The server button edits the synchronization server URL kept in the
 * shared settings.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.notification.TTFirebaseMessagingService;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.TTSynchronization.LoginData;
import de.cynotix.utils.TTFile;

//********************************************************************************
//
// Public Class
//
//********************************************************************************

public class TTLoginActivity extends Activity implements View.OnClickListener {

    private EditText    edtEmail;
    private EditText    edtPassword;
    private ProgressBar pgbSynchronization;
    private String      mAppCenterId;

    /**
     * Outer reference for the anonymous classes, which need the activity as an intent context.
     */
    private Activity    mActivity = this;

    //********************************************************************************
    //
    // API
    //
    //********************************************************************************

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_login);

        // Permits network and disk access on the main thread; login() calls sync.login directly
        // from UI callbacks and depends on this.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            final ThreadPolicy  policy = new ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy (policy);
        }

        edtEmail = (EditText) findViewById (R.id.email);
        edtPassword = (EditText) findViewById (R.id.password);
        edtPassword.setOnEditorActionListener (new OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key event or on the keyboard's Done action; returning
                // false lets the editor go on with its default handling.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                return (false);
            }
        });

        Button  btnLogin = (Button) findViewById (R.id.login);
        btnLogin.setOnClickListener (this);

        Button  btnRegistration = (Button) findViewById (R.id.registration);
        btnRegistration.setOnClickListener (this);

        Button  btnServer = (Button) findViewById (R.id.server);
        // The server button is optional in the layout, so it is wired only when present.
        if (btnServer != null) {
            btnServer.setOnClickListener (this);
        }

        pgbSynchronization = (ProgressBar) findViewById (R.id.progress);
        // Stays hidden until a login succeeds and the project sync starts.
        pgbSynchronization.setVisibility (View.GONE);

        try {
            // The App Center id comes from the manifest metadata; if the package lookup fails,
            // mAppCenterId stays null and is passed to AppCenter.start that way.
            ApplicationInfo    applicationInfo = getPackageManager().getApplicationInfo (getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            mAppCenterId = bundle.getString("com.microsoft.appcenter.id");
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        AppCenter.start (getApplication(), mAppCenterId, Analytics.class, Crashes.class);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Keeps the global activity reference pointing at this screen whenever it comes to the
        // front.
        TTGlobals.sActivity = this;
    }

    //********************************************************************************
    //
    // Auxillary Methods - login
    //
    //********************************************************************************

    private void login() {

        // A plain logon sends no extra data; the two-factor path passes the entered code in this
        // position.
        String      extra = "";

        // Without a reachable network only an error message is shown and no login is attempted.
        if (TTGlobals.isReachable (this)) {

            final TTSynchronization sync = new TTSynchronization (this);
            LoginData               loginData = sync.login (edtEmail.getText().toString(), edtPassword.getText().toString(), "logon", extra);
            final TTMUser           user = loginData.getUser();

            if (user != null) {

                pgbSynchronization.setVisibility (View.VISIBLE);

                hideKeyboard();

                final TTFile    userPath = new TTFile (TTGlobals.getUserPath (user));
                // Runs before the user directory is created.
                TTFirebaseMessagingService.resetToken();
                if (! userPath.exists()) {
                    userPath.mkdirs();
                }

                openProjects (sync, user);
            }
            else {

                String  action = loginData.getAction();
                // A missing action, or "server", means the server rejected the login and its
                // message is shown; any other action besides the two-factor request has no visible
                // effect.
                if ((action == null) || (action.equals ("server"))) {
                    TTGlobals.showLongMessage (this, loginData.getMessage());
                }
                else if (action.equals ("logon_twofactor_required")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder (this, R.style.CustomAlertDialog);
                    LayoutInflater  inflater = getLayoutInflater();
                    View    view = inflater.inflate (R.layout.dialog_twofactor, null);
                    builder.setView (view);
                    final EditText    twofactor = (EditText) view.findViewById (R.id.twofactor);
                    builder.setPositiveButton (R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            String      code = twofactor.getText().toString();
                            // Repeats the login with the same email and password plus the code; if
                            // it still returns no user, the dialog closes with no message.
                            TTMUser     user = sync.login (edtEmail.getText().toString(), edtPassword.getText().toString(), "twofactor", code).getUser();
                            if (user != null) {

                                pgbSynchronization.setVisibility (View.VISIBLE);

                                hideKeyboard();

                                // As on the direct path, this path resets the token and
                                // creates the user directory.
                                final TTFile    userPath = new TTFile (TTGlobals.getUserPath (user));
                                TTFirebaseMessagingService.resetToken();
                                if (! userPath.exists()) {
                                    userPath.mkdirs();
                                }
                                openProjects (sync, user);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
        else {
            TTGlobals.showLongMessage (this, getResources().getString (R.string.err_no_connection));
        }
    }

    /**
     * The project list syncs on its own thread, so the progress bar shows meanwhile. The next
     * screen opens only if the sync succeeds. Otherwise this screen stays, with the progress bar
     * visible.
     */
    private void openProjects (final TTSynchronization sync, final TTMUser user) {

        new Thread() {
            @Override
            public void run() {
                // sync.list runs on this background thread, and its result alone decides whether
                // the project screen opens.
                if (sync.list (user)) {
                    runOnUiThread (new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            Intent  intent = new Intent (mActivity, TTProjectActivity.class);
                            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The logged-in user is handed to the project screen under the "User"
                            // extra, after this screen has been finished.
                            intent.putExtra ("User", user);
                            startActivity (intent);
                        }
                    });
                }
            }
        }.start();
    }

    //********************************************************************************
    //
    // Callbacks - OnClickListener
    //
    //********************************************************************************

    @Override
    public void onClick (View v) {

        switch (v.getId()) {
            case R.id.login:
                login();
                break;

            case R.id.registration:
                // Registration opens the link from the resources in an external app that handles
                // ACTION_VIEW.
                String url = getResources().getString (R.string.registration_link);
                Intent    intent = new Intent (android.content.Intent.ACTION_VIEW);
                intent.setData (Uri.parse (url));
                startActivity (intent);
                break;

            case R.id.server:
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                LayoutInflater  inflater = getLayoutInflater();
                View    view = inflater.inflate (R.layout.dialog_server, null);
                builder.setView (view);
                final EditText    server = (EditText) view.findViewById (R.id.server);
                // Prefills the dialog with the server currently stored in the settings.
                server.setText (TTGlobals.sSettings.get ("Synchronization.Server"));
                builder.setPositiveButton (R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {
                        String  url = server.getText().toString();
                        if (url.equals ("")) {
                            url = "https://office.example";
                        }
                        if (! url.startsWith ("https://")) {
                            if (url.startsWith ("http://")) {
                                url = url.substring ("http://".length());
                            }
                            url = "https://" + url;
                        }
                        // The URL goes into the in-memory settings first and is then saved through
                        // the database config, so the next login uses it.
                        TTGlobals.sSettings.put ("Synchronization.Server", url);
                        TTGlobals.sTabtoolDB.mDBConfig.saveSettings (TTGlobals.sSettings);
                    }
                });
                // Cancel only closes the dialog; the stored server stays unchanged.
                builder.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
    }

    private void hideKeyboard() {

        // Without a focused view there is no window token to pass, so nothing is hidden.
        final View  view = this.getCurrentFocus();

        if (view != null) {
            final InputMethodManager    imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard only if the user did not open it explicitly.
            int nFlag = InputMethodManager.HIDE_NOT_ALWAYS;
            imm.hideSoftInputFromWindow (view.getWindowToken(), nFlag);
        }
    }
}
