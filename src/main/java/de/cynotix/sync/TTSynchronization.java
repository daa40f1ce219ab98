/*
 * Connects this app to a synchronization server over HTTPS, sending JSON with a shared set of
 * client headers, and mirrors the results into the local database through TTGlobals.sTabtoolDB.
 * login stores a user whose session token later calls send as X-Session-Token. The two list
 * methods create, keep or remove local packages and projects so they match the server's list,
 * saving each new package's sync_url, which the other calls use as their base URL. syncConfig
 * installs a package configuration when its ctag changes, and syncProject exchanges entity changes
 * inside database transactions. The asset methods move single files, and handleServerityMessages
 * shows server messages and can block the calling thread until the user dismisses an error.
 */
package de.cynotix.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.utils.TTFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps its context, a main-thread handler and a dialog lock. It also keeps mProject
 * and markerSync, which syncProject sets and its entity helpers read or set, so these fields hold
 * the state of one project sync at a time.
 */
public class TTSynchronization {

    /* Timeout in milliseconds */
    final int TIMEOUT = 50000;


    /**
     * Supplies the content resolver for ANDROID_ID, string resources, the local broadcast manager
     * and the context that error and information dialogs are built with.
     */
    private Context mContext;
    /**
     * Set by syncProject before any entity is processed. modEntities reads it only for attribute
     * updates, which go by project rather than by user and package ids.
     */
    private TTMProject mProject;
    /**
     * Monitor shared between a worker thread that waits in handleServerityMessages and the
     * main-thread code that releases it once an error dialog is dismissed or fails to show.
     */
    final private Object lock = new Object();
    /**
     * Bound to the context's main looper, so anything posted through it runs on the UI thread
     * whichever thread this object is used from.
     */
    private final Handler handler;

    /* Set when the server reported added, changed or deleted entities */
    boolean markerSync;

    private final boolean WRITE_JSON_FILES = false;

    /**
     * The handler is built from the context's main looper before the context is stored, so later
     * posts always target the main thread.
     */
    public TTSynchronization(Context mContext) {
        handler = new Handler(mContext.getMainLooper());
        this.mContext = mContext;
    }

    /**
     * Posting is asynchronous: the runnable runs later on the main thread and this method returns
     * at once, without waiting for it.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Posts the credentials and an action to the auth endpoint and reports the result in a
     * LoginData. A 403 with logon_failed or logon_twofactor_required fills action and message and
     * leaves user null. Any other response is expected to carry user_id and session_token and
     * yields a saved, active user. Network or parse failures leave user and action null and put a
     * localized error in message, so callers can tell the three outcomes apart by which fields are
     * set.
     */
    public LoginData login(String login, String password, String action, String twofactor) {
        LoginData loginData = new LoginData();

        try {
            URL url = new URL(TTGlobals.sSettings.get("Synchronization.Server") + "/api/auth");
            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();

            // Create POST JSON Object
            JSONObject postData = new JSONObject();
            postData.put("action", action);
            postData.put("email", login);
            postData.put("password", password);
            postData.put("twofactor", twofactor);
            // The device's ANDROID_ID identifies the tablet. The same value goes into the config,
            // project and asset requests.
            postData.put("tablet_uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            postData.put("tablet_name", TTGlobals.getTabletName());
            postData.put("lang", Locale.getDefault().getLanguage());

            String json = postData.toString();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            // The notification token, client language and version headers are sent on every
            // request this class makes.
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            // Writing the body and closing the writer sends the request, and getResponseCode below
            // then waits for the server's reply.
            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(json);
            out.close();

            String stringResponse = "";

            int httpStatus = httpCon.getResponseCode();
            // For an error status the connection offers an error stream, so a 403 body is still
            // read and parsed. For a success status the error stream is null and the normal input
            // stream is used instead.
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;

            Scanner scan = new Scanner(is);

            // Lines are joined with no separator. This is harmless for JSON, where line breaks are
            // only whitespace, but a line break inside a string value would be lost.
            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            // A body that is not a JSON object throws JSONException, which the catch below turns
            // into the err_no_login message.
            JSONObject httpResponse = new JSONObject(stringResponse);

            // The status is tested before the action, so the action key is only read for 403
            // replies. A 403 body with no action throws JSONException and is reported as
            // err_no_login.
            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                TTGlobals.showShortMessage(mContext, httpResponse.getString("message"));
                loginData.action = httpResponse.getString("action");
                loginData.message = httpResponse.getString("message");
                return loginData;
            } else if (httpStatus == 403 && httpResponse.getString("action").equals("logon_twofactor_required")) {
                loginData.action = httpResponse.getString("action");
                loginData.message = httpResponse.getString("message");
                return loginData;
            }

            // Create and save the user
            loginData.user = new TTMUser(httpResponse.getString("user_id"), login, password, httpResponse.getString("session_token"));
            // Reached for every status except the two 403 cases. If user_id or session_token is
            // missing, getString throws before the user field is assigned, so user stays null and
            // the catch sets err_no_login.
            loginData.user.setActive(true);
            loginData.user.save();
        } catch (JSONException | IOException | NullPointerException e) {
            // UnknownHostException is an IOException raised when the server name cannot be
            // resolved, and it gets its own message. Every other caught failure reports
            // err_no_login.
            if (e instanceof UnknownHostException) {
                loginData.message = mContext.getResources().getString(R.string.err_no_server);
            } else {
                loginData.message = mContext.getResources().getString(R.string.err_no_login);
            }
            e.printStackTrace();
        }

        // On success message and action stay null. After a refusal both are set, and after a local
        // or network failure only message is set.
        return loginData;
    }

    /**
     * Rebuilds the user's local package and project lists from the server's list. Each server
     * entry that matches a local one is removed from the local list, and each that does not is
     * saved as new. Whatever remains in the local lists afterwards is no longer on the server and
     * gets deleted, unless it still has uploads pending. The method returns false only for
     * logon_failed or an error-severity server message, and true otherwise, even after a caught
     * exception.
     */
    public boolean list(TTMUser mUser) {
        try {
            URL url = new URL(TTGlobals.sSettings.get("Synchronization.Server") + "/api/list");
            HttpsURLConnection httpCon;
            httpCon = (HttpsURLConnection) url.openConnection();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            String stringResponse = "";

            int httpStatus = httpCon.getResponseCode();
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;

            Scanner scan = new Scanner(is);

            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                return false;
            }

            // An error message blocks this thread until the user dismisses the dialog and then
            // stops the refresh before any local change. An information message does not stop it.
            if (!handleServerityMessages(httpResponse)) {
                return false;
            }

            // Loaded once before the loop. From here on the list serves as the set of local
            // packages not yet seen in the server response.
            List<TTMPackage> packages = TTGlobals.sTabtoolDB.getPackages(mUser);
            List<TTMProject> projects;

            JSONArray packagesJSON = httpResponse.getJSONArray("packages");

            for (int j = 0; j < packagesJSON.length(); j++) {
                JSONObject packagesObj = packagesJSON.getJSONObject(j);

                // Create Package
                TTMPackage Package = new TTMPackage(mUser);
                Package.setId(packagesObj.getString("id"));
                Package.setName(packagesObj.getString("name"));
                Package.setUrl(packagesObj.getString("sync_url"));

                // Matching relies on TTMPackage.equals. A matched package is not saved here, so a
                // changed name or sync_url from the server is not written by this method.
                if (!packages.remove(Package)) {
                    // generate new Package
                    Package.save();

                    Log.v("TABTOOL", "Package created: " + Package.getName());
                }

                // Get projects for package
                projects = TTGlobals.sTabtoolDB.getProjects(Package);

                // The inner try covers one package at a time. A JSONException in its projects,
                // such as a missing projects array, skips the rest of that package, including
                // removal of outdated projects, and the loop goes on with the next package.
                try {
                    JSONArray projects_arr = packagesObj.getJSONArray("projects");

                    for (int i = 0; i < projects_arr.length(); i++) {
                        JSONObject projectObj = projects_arr.getJSONObject(i);

                        // Check if the project exists, if not add this project
                        TTMProject newProject = new TTMProject(Package);
                        newProject.setId(projectObj.getString("id"));
                        newProject.setName(projectObj.getString("name"));
                        newProject.setUserContact(projectObj.getString("user_contact_id"));

                        // Matching relies on TTMProject.equals. Only unmatched projects are saved,
                        // and matched ones leave the local list so they are not treated as
                        // outdated below.
                        if (!projects.remove(newProject)) {
                            // Add to database
                            newProject.save();

                            Log.v("TABTOOL", "Project created: " + newProject.getName());
                        }
                    }

                    // Remove outdated projects
                    for (TTMProject mProject : projects) {
                        // Only projects with no ASSET_UP transfer records are deleted. A project
                        // with pending uploads is kept and marked REMARK_DELETED, so its files can
                        // still be sent.
                        if (TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferProjectAssets(mUser, Package, mProject, TTMFileAsset.ASSET_UP).size() == 0) {
                            // Remove old projects
                            mProject.delete();

                            Log.v("TABTOOL", "Project deleted: " + mProject.getName());
                        } else {
                            // Project still has assets to transfer, keep it
                            mProject.setState(TTMProject.REMARK_DELETED);
                            mProject.save();
                        }
                    }
                } catch (JSONException e) {
                    // Ignore JSON exception
                }
            }

            // Remove outdated packages
            for (TTMPackage Package : packages) {
                // Every package left in this list was not returned by the server, so each of its
                // projects is handled the same way as an outdated project above.
                projects = TTGlobals.sTabtoolDB.getProjects(Package);

                // Projects with pending transfers keep their package on the tablet
                List<TTMProject> deletedProjects = new ArrayList<>();
                for (TTMProject project : projects) {
                    if (TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferProjectAssets(mUser, Package, project, TTMFileAsset.ASSET_UP).size() == 0) {
                        project.delete();
                        deletedProjects.add(project);
                    } else {
                        project.setState(TTMProject.REMARK_DELETED);
                        project.save();
                    }
                }
                // After this, the list holds only the projects kept for pending uploads. For
                // example, with three projects of which one has two pending uploads, two are
                // deleted, one remains, and the package is kept.
                projects.removeAll(deletedProjects);

                if (projects.size() == 0) {
                    Package.delete();
                    Log.v("TABTOOL", "Package deleted: " + Package.getName());

                    // The package's configuration file in the app's files directory is named from
                    // the user id and package id joined by dots, with a .config suffix.
                    TTFile packageFile = new TTFile(mContext.getFilesDir(), mUser.getId() + "." + Package.getId() + ".config");
                    if (packageFile.exists()) {
                        packageFile.delete();
                    }
                }
            }

        } catch (JSONException | IOException e) {
            // Failures are only logged, and the method still reaches the true return below, so a
            // caller cannot tell a network or parse failure from a successful refresh.
            e.printStackTrace();
            Log.e("TABTOOL", "JSON Exception");
        }
        return true;
    }

    /**
     * Refreshes the projects of a single package. If the server no longer lists the package,
     * nothing changes locally.
     */
    public boolean list(TTMPackage Package) {
        // Sends the same list request as the user-wide refresh, authenticated with the package
        // owner's session. Only the entry whose id equals this package's id is used, and packages
        // are neither created nor deleted here.
        try {
            URL url = new URL(TTGlobals.sSettings.get("Synchronization.Server") + "/api/list");
            HttpsURLConnection httpCon;
            httpCon = (HttpsURLConnection) url.openConnection();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", Package.getUser().getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            String stringResponse = "";

            int httpStatus = httpCon.getResponseCode();
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;

            Scanner scan = new Scanner(is);

            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                return false;
            }

            if (!handleServerityMessages(httpResponse)) {
                return false;
            }

            TTMPackage newPkg = null;
            JSONObject packagesObj = null;

            JSONArray packagesJSON = httpResponse.getJSONArray("packages");
            // packagesObj keeps the last entry examined. The break leaves it on the matching
            // entry, which the projects lookup below relies on.
            for (int j = 0; j < packagesJSON.length(); j++) {
                packagesObj = packagesJSON.getJSONObject(j);

                if (Package.getId().equals(packagesObj.getString("id"))) {
                    // Create Package
                    newPkg = new TTMPackage(Package.getUser());
                    newPkg.setId(packagesObj.getString("id"));
                    newPkg.setName(packagesObj.getString("name"));
                    newPkg.setUrl(packagesObj.getString("sync_url"));
                    break;
                }
            }

            // There is no inner try here, so a JSONException in the projects data goes straight to
            // the outer catch. Removal of outdated projects is then skipped, and the method still
            // returns true.
            if (newPkg != null) {
                // Local projects of the package
                List<TTMProject> projects = TTGlobals.sTabtoolDB.getProjects(newPkg);

                JSONArray projects_arr = packagesObj.getJSONArray("projects");
                for (int i = 0; i < projects_arr.length(); i++) {
                    JSONObject projectObj = projects_arr.getJSONObject(i);

                    // Check if the project exists, if not add this project
                    TTMProject newProject = new TTMProject(newPkg);
                    newProject.setId(projectObj.getString("id"));
                    newProject.setName(projectObj.getString("name"));
                    newProject.setUserContact(projectObj.getString("user_contact_id"));

                    // New projects are saved without the log line the user-wide refresh writes.
                    if (!projects.remove(newProject)) {
                        // Add to database
                        newProject.save();
                    }
                }

                // Remove outdated projects
                for (TTMProject mProject : projects) {
                    // Uses the original package object for the pending-upload lookup. It has the
                    // same id as newPkg, so the same transfer records are found.
                    if (TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferProjectAssets(Package.getUser(), Package, mProject, TTMFileAsset.ASSET_UP).size() == 0) {
                        // Remove old projects
                        mProject.delete();

                        Log.v("TABTOOL", "Project deleted: " + mProject.getName());
                    } else {
                        // Project still has assets to transfer, keep it
                        mProject.setState(TTMProject.REMARK_DELETED);
                        mProject.save();
                    }
                }
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Log.e("TABTOOL", "JSON Exception");
        }
        return true;
    }

    /**
     * Returns false when the login failed, the ctag is unchanged, or the server sent an error
     * message. Returns true after installing a new configuration, and also when a JSONException,
     * IOException or SQLiteException was caught.
     */
    public boolean syncConfig(TTMUser mUser, TTMPackage mPackage) {
        // Records whether the configuration transaction was opened, so the catch only tries to end
        // a transaction when one was begun.
        boolean configTransaction = false;
        try {
            // The stored sync URL is used as a prefix with no separator added, so it must already
            // end with one for the endpoint name to form a valid path.
            URL url = new URL(mPackage.getUrl() + "get_types");
            HttpsURLConnection httpCon;
            httpCon = (HttpsURLConnection) url.openConnection();

            // Create POST JSON Object
            JSONObject postData = new JSONObject();
            postData.put("action", "get_types");
            postData.put("session_token", mUser.getSession());
            postData.put("tablet_uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            postData.put("lang", Locale.getDefault().getLanguage());

            String json = postData.toString();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            // Sends the ctag of the configuration currently installed, and the reply's ctag is
            // compared against the same stored value below.
            httpCon.setRequestProperty("X-CONFIG-CTAG", mPackage.getCTag());
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(json);
            out.close();

            int httpStatus = httpCon.getResponseCode();
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;
            Scanner scan = new Scanner(is);
            String stringResponse = "";

            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                return false;
            }

            // Get CTag if existent
            boolean newConfig = false;
            // If the reply has no ctag, newConfig stays false and the configuration is still
            // reinstalled. An equal ctag returns false before anything is touched. A different
            // ctag counts as a changed configuration only if one was stored before: a stored empty
            // value replaced by a new one is a first install and sends no reset, while one
            // non-empty value replaced by another does.
            if (httpResponse.has("ctag")) {
                String responseCTag = httpResponse.getString("ctag");

                if (responseCTag.equals(mPackage.getCTag())) {
                    // ctags are equal, therefore do not sync JSON
                    return false;
                } else {
                    newConfig = !mPackage.getCTag().equals("");
                    mPackage.setCTag(responseCTag);
                }
            }

            // Reset the GUI when the configuration of the selected package changed; a background
            // sync may run with no project selected
            if (newConfig && TTGlobals.mSelProject != null && TTGlobals.mSelProject.getPackage().getId().equals(mPackage.getId())) {
                // The reset is sent through LocalBroadcastManager, so only receivers in this app's
                // process get it. It goes out before the server message check, so it is sent even
                // if an error message stops the install.
                Intent resetIntent = new Intent("RESET_BROADCAST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(resetIntent);
            }

            // An error-severity message returns false before any database change, so the installed
            // configuration stays as it was.
            if (!handleServerityMessages(httpResponse)) {
                return false;
            }

            // Deleting the old configuration and inserting the new sections all happen inside this
            // one transaction.
            TTGlobals.sTabtoolDB.mDBSyncConfig.beginTranaction();
            configTransaction = true;

            // Every configuration row of the package is removed first, so any section missing from
            // the reply is left empty rather than keeping older data.
            TTGlobals.sTabtoolDB.mDBConfig.deleteConfig(mPackage);

            // Each section is optional and is inserted only if its key is present. Every insert is
            // keyed by user id and package id.
            if (httpResponse.has("project")) {
                JSONObject project_obj = httpResponse.getJSONObject("project");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONProjectType(mUser.getId(), mPackage.getId(), project_obj);
            }

            if (httpResponse.has("types")) {
                JSONArray types_obj = httpResponse.getJSONArray("types");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONFileTypes(mUser.getId(), mPackage.getId(), types_obj);
            }

            if (httpResponse.has("folders")) {
                JSONArray folders_obj = httpResponse.getJSONArray("folders");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONFolders(mUser.getId(), mPackage.getId(), folders_obj);
            }

            if (httpResponse.has("relation_types")) {
                JSONArray relation_types_obj = httpResponse.getJSONArray("relation_types");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONRelationTypes(mUser.getId(), mPackage.getId(), relation_types_obj);
            }

            if (httpResponse.has("textblocks")) {
                JSONArray textblocks_obj = httpResponse.getJSONArray("textblocks");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONTextblocks(mUser.getId(), mPackage.getId(), textblocks_obj);
            }

            if (httpResponse.has("additional_actions")) {
                JSONArray additional_actionsblocks_obj = httpResponse.getJSONArray("additional_actions");
                TTGlobals.sTabtoolDB.mDBSyncConfig.insertJSONAdditionalActions(mUser.getId(), mPackage.getId(), additional_actionsblocks_obj);
            }

            scan.close();

            // Ends the configuration transaction. An exception in any insert above skips this line
            // and reaches the catch instead.
            TTGlobals.sTabtoolDB.mDBSyncConfig.endTranaction();

            Log.i("TABTOOL", "SYNC - New configuration installed for " + mPackage.getName());

        } catch (JSONException | IOException | SQLiteException e) {
            // Parse, network and database failures are logged, and the method still returns true.
            e.printStackTrace();
            Log.e("TABTOOL", "JSON Exception");
            if (configTransaction) {
                // Ends the transaction without marking it successful, so the old configuration stays
                TTGlobals.sTabtoolDB.mDBSyncProjects.endTranaction();
            }
        }
        return true;
    }


    /**
     * Sends the tablet's local entity changes since the last server sync and, when the server
     * replies with status 200 and sync_ok, installs the server's added, changed, deleted and
     * missing entities. It returns markerSync, which is true only if one of those server lists had
     * entries and processing reached its helper. Early false returns happen for logon_failed and
     * error messages, and a timeout disables the project.
     */
    public boolean syncProject(TTMUser mUser, TTMPackage mPackage, TTMProject project) {
        // Cleared first so that the return value reflects only this call.
        markerSync = false;

        // The project's type configuration is loaded from the package before syncing, and the
        // project is stored in mProject for attribute updates in modEntities.
        project.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getProjectType(mPackage));
        mProject = project;
        // The outer transaction opens before the network request. The finally below ends it on
        // every path, including the early returns inside the try.
        TTGlobals.sTabtoolDB.mDBSyncProjects.beginTranaction();

        boolean timedOut = false;
        try {
            URL url = new URL(mPackage.getUrl() + "project_files/" + project.getId());
            HttpsURLConnection httpCon;
            httpCon = (HttpsURLConnection) url.openConnection();

            JSONObject postData = new JSONObject();
            postData.put("action", "project_files");
            postData.put("session_token", mUser.getSession());
            postData.put("tablet_uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            postData.put("server_last_synchronized", project.getSyncServer());
            // Seconds since the epoch, from integer division of milliseconds. For example,
            // 12345678 ms becomes 12345.
            postData.put("tablet_current_timestamp", System.currentTimeMillis() / 1000L);
            // The tablet's own added, changed and deleted entities for this project are gathered
            // from the database and sent in one request.
            postData.put("added_entities", TTGlobals.sTabtoolDB.mDBSyncProjects.getAddedEntites(project));
            postData.put("changed_entities", TTGlobals.sTabtoolDB.mDBSyncProjects.getChangedEntites(project));
            postData.put("deleted_entities", TTGlobals.sTabtoolDB.mDBSyncProjects.getDeletedEntites(project));
            postData.put("lang", Locale.getDefault().getLanguage());

            String json = postData.toString();

            // The tablet sync time is only set on the object here. It reaches storage where
            // project.save() runs in this method: after a successful install, or when the project
            // is disabled on timeout.
            project.setSyncTablet(TTGlobals.getTimestamp());

            // Longer timeout for the project transfer
            httpCon.setConnectTimeout(TIMEOUT * 2);
            // With TIMEOUT at 50000, this request allows 100000 ms each for connecting and
            // reading.
            httpCon.setReadTimeout(TIMEOUT * 2);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);
            // Asks the server to encode the reply in UTF-8.
            httpCon.setRequestProperty("Accept-Charset", "UTF-8");

            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(json);
            out.close();

            String stringResponse = "";

            int httpStatus = httpCon.getResponseCode();
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;
            Scanner scan = new Scanner(is);

            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                return false;
            }

            if (!handleServerityMessages(httpResponse)) {
                return false;
            }

            // A reply without an action key throws JSONException and goes to the outer catch, so
            // nothing is installed and the method returns false.
            String action = httpResponse.getString("action");
            // Any other status or action skips the install but still reaches the successful mark
            // of the outer transaction below.
            if ((httpStatus == 200) && action.equals("sync_ok")) {
                // Start synchronization in database
                TTGlobals.sTabtoolDB.mDBSyncProjects.beginTranaction();
                try {
                    // Perform the installation in the database
                    addEntities(mUser, mPackage, project, httpResponse.getJSONArray("added_entities"));
                    // Changes are applied in the order they arrive, keyed by user and package ids.
                    modEntities(mUser.getId(), mPackage.getId(), httpResponse.getJSONArray("changed_entities"));
                    // Deleted entities are removed from the database here. Their files are removed
                    // afterwards by deleteDeletedEntities.
                    delEntities(mUser.getId(), mPackage.getId(), httpResponse.getJSONArray("deleted_entities"));
                    // Checks which assets the server lacks are present on the tablet and updates
                    // their transfer state.
                    missingEntities(mUser, mPackage, project, httpResponse.getJSONArray("missing_entities"));

                    // Physically delete the assets after the deleted entities were processed in the database
                    TTGlobals.sTabtoolDB.deleteDeletedEntities(mPackage, project);

                    // Save and Commit changes in transactions
                    project.setSyncServer(httpResponse.getLong("server_last_synchronized"));
                    // The server's timestamp is saved only after every entity step succeeded. If
                    // any step throws, the next sync sends the previous server_last_synchronized
                    // again.
                    project.save();
                    TTGlobals.sTabtoolDB.mDBSyncProjects.setTranactionSuccessful();
                } catch (SQLiteException e) {
                    // Install failures are only logged. markerSync keeps whatever the helpers set
                    // before the failure.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Ends the install level whether or not it was marked successful.
                    TTGlobals.sTabtoolDB.mDBSyncProjects.endTranaction();
                }
            }

            // Reached only when the request completed without an exception and without an early
            // return.
            TTGlobals.sTabtoolDB.mDBSyncProjects.setTranactionSuccessful();
        } catch (SocketTimeoutException e) {
            // Only the timeout case is remembered. Other failures are logged and end the sync with
            // the value markerSync has at that point.
            e.printStackTrace();
            timedOut = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Synchronization aborted
        } finally {
            // Ends the outer transaction on every path, including the early returns and the caught
            // exceptions.
            TTGlobals.sTabtoolDB.mDBSyncProjects.endTranaction();
        }

        if (timedOut) {
            // Services run this on a worker thread, where a toast cannot be shown
            runOnUiThread(new Runnable() {
                public void run() {
                    TTGlobals.showLongMessage(mContext, mContext.getResources().getString(R.string.msg_timeout_sync));
                }
            });
            // A timed-out project is set to DISABLED, and the save also stores the tablet sync
            // time set before the request.
            project.setState(TTMProject.DISABLED);
            project.save();
        }
        // False after a timeout, a logon failure, an error message or a reply with no entity
        // changes.
        return markerSync;
    }

    /**
     * Builds a path under the base path from the user id, the package id and the entity's file
     * field, and searches that path as a directory. For each missing entity, the transfer record
     * is updated only if that directory holds a non-empty file named after the asset id, ignoring
     * its extension.
     */
    private void missingEntities(TTMUser mUser, TTMPackage mPackage, TTMProject project, JSONArray jsonAssets) throws SQLiteException, JSONException {
        for (int i = 0; i < jsonAssets.length(); i++) {
            // Get new asset object
            JSONObject jsonAsset = jsonAssets.getJSONObject(i);
            String entity = jsonAsset.getString("type");
            JSONObject asset = jsonAsset.getJSONObject("entity");

            String asset_id = asset.getString("id");
            String file = asset.getString("file");

            File assetFile = new File(TTGlobals.sBasePath + "/TabTool/" + mUser.getId() + "/" + mPackage.getId() + "/" + file);

            if (checkAsset(assetFile, asset_id)) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateMissingTransferAsset(asset_id, entity);
            }
        }
    }

    /**
     * Sorts the server's added entities by type and inserts each group in a fixed order: files,
     * folders, relations, attributes and notifications first, then the asset kinds. Types are
     * matched exactly and case-sensitively, and unknown types are dropped. For example, entries of
     * type file, asset.pin and something unknown give one file, one pin and nothing more.
     */
    private void addEntities(TTMUser mUser, TTMPackage mPackage, TTMProject project, JSONArray jsonAssets) throws SQLiteException, JSONException {
        List<JSONObject> files = new ArrayList<>();
        List<JSONObject> folders = new ArrayList<>();
        List<JSONObject> relations = new ArrayList<>();
        List<JSONObject> attributes = new ArrayList<>();
        List<JSONObject> notifications = new ArrayList<>();

        List<JSONObject> notes = new ArrayList<>();
        List<JSONObject> pictures = new ArrayList<>();
        List<JSONObject> documents = new ArrayList<>();
        List<JSONObject> reports = new ArrayList<>();
        List<JSONObject> audios = new ArrayList<>();
        List<JSONObject> videos = new ArrayList<>();
        List<JSONObject> signatures = new ArrayList<>();
        List<JSONObject> pins = new ArrayList<>();

        // markerSync is set whenever the array has entries, even if every entry has an unknown
        // type.
        if (jsonAssets.length() > 0) {
            markerSync = true;
        }
        for (int i = 0; i < jsonAssets.length(); i++) {
            // Get new entitiy object
            JSONObject jsonEntitiy = jsonAssets.getJSONObject(i);
            String entity = jsonEntitiy.getString("type");
            JSONObject data = jsonEntitiy.getJSONObject("entity");

            if (entity.equals("file")) {
                files.add(data);
            } else if (entity.equals(("folder"))) {
                folders.add(data);
            } else if (entity.equals("relation")) {
                relations.add(data);
            } else if (entity.equals("attribute")) {
                attributes.add(data);
            } else if (entity.equals(("notification"))) {
                notifications.add(data);
            } else if (entity.equals(("asset.note"))) {
                notes.add(data);
            } else if (entity.equals("asset.picture")) {
                pictures.add(data);
            } else if (entity.equals("asset.document")) {
                documents.add(data);
            } else if (entity.equals("asset.report")) {
                reports.add(data);
            } else if (entity.equals("asset.audio")) {
                audios.add(data);
            } else if (entity.equals("asset.video")) {
                videos.add(data);
            } else if (entity.equals("asset.signature")) {
                signatures.add(data);
            } else if (entity.equals("asset.pin")) {
                pins.add(data);
            }
        }

        // Every insert is called, including those with an empty list. Grouping means rows go in by
        // type, not in the order the server sent them.
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONFiles(mUser, mPackage, files);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONFolders(mUser, mPackage, folders);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONRelations(mUser, mPackage, project, relations);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONAtoms(mUser, mPackage, project, attributes);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONNotifications(mUser, mPackage, project, notifications);

        // Insert assets into database
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONNotes(mUser, mPackage, project, notes);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONPictures(mUser, mPackage, project, pictures);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONDocuments(mUser, mPackage, project, documents);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONReports(mUser, mPackage, project, reports);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONAudios(mUser, mPackage, project, audios);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONVideos(mUser, mPackage, project, videos);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONSignatures(mUser, mPackage, project, signatures);
        TTGlobals.sTabtoolDB.mDBSyncProjects.insertJSONMarkers(mUser, mPackage, project, pins);
    }

    /**
     * Applies the server's changed entities one by one in arrival order, dispatching on the type
     * string. Unknown types are skipped. Any JSONException or SQLiteException ends the loop and
     * passes to syncProject's install block.
     */
    private void modEntities(String uuid, String pkg_uuid, JSONArray jsonAssets) throws SQLiteException, JSONException {
        if (jsonAssets.length() > 0) {
            markerSync = true;
        }
        for (int i = 0; i < jsonAssets.length(); i++) {
            // Get new entitiy object
            JSONObject jsonEntitiy = jsonAssets.getJSONObject(i);
            String entity = jsonEntitiy.getString("type");
            JSONObject data = jsonEntitiy.getJSONObject("entity");

            // Update entities
            if (entity.equals("file")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONFile(uuid, pkg_uuid, data);
            } else if (entity.equals(("folder"))) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONFolder(uuid, pkg_uuid, data);
            } else if (entity.equals("relation")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONRelation(uuid, pkg_uuid, data);
            } else if (entity.equals("attribute")) {
                // Attributes are updated through mProject, so this helper depends on syncProject
                // having set that field for the same project.
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONAtom(mProject, data);
            } else if (entity.equals(("notification"))) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONNotification(uuid, pkg_uuid, data);
            } else if (entity.equals(("asset.note"))) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONNote(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.picture")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONPicture(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.document")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONDocument(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.report")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONReport(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.audio")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONAudio(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.video")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONVideo(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.signature")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONSignature(uuid, pkg_uuid, data);
            } else if (entity.equals("asset.pin")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateJSONMarker(uuid, pkg_uuid, data);
            }
        }
    }

    /**
     * Removes each deleted entity's database record according to its type. Unknown types are
     * ignored. The type strings are distinct, so at most one of the separate if statements matches
     * each entry.
     */
    private void delEntities(String uuid, String pkg_uuid, JSONArray jsonAssets) throws SQLiteException, JSONException {
        if (jsonAssets.length() > 0) {
            markerSync = true;
        }
        for (int i = 0; i < jsonAssets.length(); i++) {
            // Get removed entity object
            JSONObject jsonEntity = jsonAssets.getJSONObject(i);
            String entity = jsonEntity.getString("type");
            JSONObject data = jsonEntity.getJSONObject("entity");

            // Delete files, folders, relations, attributes, notifications
            if (entity.equals("file"))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteFile(uuid, pkg_uuid, data);
            if (entity.equals(("folder")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteFolder(uuid, pkg_uuid, data);
            if (entity.equals("relation"))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteRelation(uuid, pkg_uuid, data);
            if (entity.equals("attribute"))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteAttribute(uuid, pkg_uuid, data);
            if (entity.equals(("notification")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteNotification(uuid, pkg_uuid, data);

            // Delete assets in database
            if (entity.equals(("asset.note")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONNote(uuid, pkg_uuid, data);
            if (entity.equals(("asset.picture")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONPicture(uuid, pkg_uuid, data);
            if (entity.equals("asset.document"))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONDocument(uuid, pkg_uuid, data);
            if (entity.equals(("asset.report")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONReport(uuid, pkg_uuid, data);
            if (entity.equals(("asset.audio")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONAudio(uuid, pkg_uuid, data);
            if (entity.equals(("asset.video")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONVideo(uuid, pkg_uuid, data);
            if (entity.equals(("asset.signature")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONSignature(uuid, pkg_uuid, data);
            if (entity.equals(("asset.pin")))
                TTGlobals.sTabtoolDB.mDBSyncProjects.deleteJSONMarker(uuid, pkg_uuid, data);
        }
    }

    /**
     * Requests one asset file and streams the raw response body to a path built from the package
     * path, the asset's parent and its file name. The transfer record is updated only if the
     * status is 200. Any exception is printed and leaves the record unchanged.
     */
    public void downloadAsset(TTMUser mUser, TTMPackage mPackage, TTMFileAsset asset) {
        try {
            URL url = new URL(mPackage.getUrl() + "download_asset_file_raw");
            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();

            // Create POST JSON Object
            JSONObject postData = new JSONObject();
            postData.put("action", "download_asset_file");
            postData.put("session_token", mUser.getSession());
            postData.put("tablet_uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            postData.put("type", asset.getIdentifier());
            postData.put("asset_uuid", asset.getId());

            String json = postData.toString();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(json);
            out.close();


            // Create subfolder (type)
            String extFolder = TTGlobals.getPackagePath(mPackage) + "/" + asset.getParent();
            // The file path is checked against the package folder before any folder is created or
            // any byte is written.
            String extFilename = TTGlobals.getPackagePath(mPackage) + "/" + asset.getParent() + "/" + asset.getFilename();

            // For example, a parent of "../other" resolves outside the package folder, so this
            // throws, the catch below logs it, and no file is written.
            if (!isInsideFolder(TTGlobals.getPackagePath(mPackage), extFilename)) {
                httpCon.disconnect();
                throw new IOException("Asset path outside of package folder: " + extFilename);
            }

            TTFile folder = new TTFile(extFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // getInputStream throws for an error status such as 404. This happens before the
            // output file is opened, so a failed request creates no file.
            InputStream in = httpCon.getInputStream();
            FileOutputStream out1 = null;
            try {
                out1 = new FileOutputStream(extFilename);
                // Copies the body in chunks of up to 1024 bytes, writing only the count read each
                // time, until read returns -1 at the end of the stream.
                int size = 1024;
                byte b[];
                b = new byte[size];
                int read = -1;
                while ((read = in.read(b)) != -1) {
                    out1.write(b, 0, read);
                }
            } finally {
                // The input and output streams are closed even if a read or write fails.
                in.close();
                if (out1 != null) {
                    out1.close();
                }
            }

            // The status is checked only after the body was saved. A success status other than 200
            // leaves the file on disk without updating the transfer record.
            int responseCode = httpCon.getResponseCode();

            // Set synchronization status for asset on success
            if (responseCode == 200) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateTransferAsset(asset);
            }

            TTFile assetFile = new TTFile(extFilename);
            assetFile.setExternalPermission();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }

        return;
    }


    /**
     * Upload asset file
     */
    public void uploadAsset(TTMUser mUser, TTMPackage mPackage, TTMFileAsset asset) {
        // Reads the whole file into memory, Base64-encodes it and sends it inside the JSON body as
        // file_content. A file of 3000 bytes becomes 4000 Base64 characters plus line breaks, so
        // memory use grows with file size. The transfer record is updated only for a 200 reply
        // whose action is upload_ok.
        try {
            URL url = new URL(mPackage.getUrl() + "upload_asset_file");
            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();

            // Create POST JSON Object
            JSONObject postData = new JSONObject();
            postData.put("action", "upload_asset_file");
            postData.put("session_token", mUser.getSession());
            postData.put("tablet_uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            postData.put("type", asset.getIdentifier());
            postData.put("asset_uuid", asset.getId());
            String string = TTGlobals.getPackagePath(mPackage) + "/" + asset.getParent() + "/" + asset.getFilename();

            // A path that resolves outside the package folder throws before the file is read. The
            // connection is not yet open at this point, so no request is sent.
            if (!isInsideFolder(TTGlobals.getPackagePath(mPackage), string)) {
                throw new IOException("Asset path outside of package folder: " + string);
            }

            String fileContent = encodeFile(string);
            // A file that cannot be read throws before any request is sent, and the catch at the
            // end of the method only logs it.
            if (fileContent == null) {
                throw new IOException("Asset file could not be read: " + string);
            }
            postData.put("file_content", fileContent);

            String json = postData.toString();

            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);


            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(json);
            out.close();

            // Unlike the other requests, only the normal input stream is read here. An error
            // status makes it throw, so the asset is not marked as transferred.
            Scanner inStream = new Scanner(httpCon.getInputStream());
            String stringResponse = "";

            while (inStream.hasNextLine()) {
                stringResponse = stringResponse + inStream.nextLine();
            }

            inStream.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            int responseCode = httpCon.getResponseCode();
            String action = httpResponse.getString("action");

            // Set synchronization status for asset on success
            if (responseCode == 200 && action.equals("upload_ok")) {
                TTGlobals.sTabtoolDB.mDBSyncProjects.updateTransferAsset(asset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and follows links. The target
     * passes only if it equals the base or starts with the base plus a separator. For example,
     * base "pkg" accepts "pkg/a/b.jpg" but rejects a sibling "pkg2/b.jpg", which shares the text
     * prefix but not the separator.
     */
    private static boolean isInsideFolder(String basePath, String targetPath) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(targetPath).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * If the file cannot be opened or read completely, null is returned rather than an
     * exception.
     */
    private String encodeFile(String path) {
        // Reads the file in 4096-byte chunks into an in-memory buffer, so the whole file is held
        // in memory at once.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Android's DEFAULT flags add padding and break lines every 76 characters. A zero-length
        // file still gives a non-null result, so it is uploaded.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Requests a report for the given entity from the server
     */
    public boolean getReport(TTMUser mUser, TTMPackage mPackage, TTMDataEntity object) {
        // Posts only the entity id to the package's report endpoint. The reply body is parsed but
        // not otherwise used. The method returns false only for a 403 with logon_failed, and true
        // for every other status and after any caught exception.
        try {
            URL url = new URL(mPackage.getUrl() + "report");
            JSONObject data = new JSONObject();
            data.put("file_uuid", object.getId());
            String requestJsonString = data.toString();

            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();
            httpCon.setConnectTimeout(TIMEOUT);
            httpCon.setReadTimeout(TIMEOUT);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("X-Session-Token", mUser.getSession());
            httpCon.setRequestProperty("X-Notification-Token", TTGlobals.sNotificationToken);
            httpCon.setRequestProperty("X-Client-Language", TTGlobals.sLanguage);
            httpCon.setRequestProperty("X-Client-Version", TTGlobals.sVersion);

            PrintWriter out = new PrintWriter(httpCon.getOutputStream());
            out.print(requestJsonString);
            out.close();

            String stringResponse = "";

            int httpStatus = httpCon.getResponseCode();
            InputStream errorStream = httpCon.getErrorStream();
            InputStream is = errorStream == null ? httpCon.getInputStream() : errorStream;

            Scanner scan = new Scanner(is);

            while (scan.hasNextLine()) {
                stringResponse = stringResponse + scan.nextLine();
            }

            scan.close();
            httpCon.disconnect();

            JSONObject httpResponse = new JSONObject(stringResponse);

            if (httpStatus == 403 && httpResponse.getString("action").equals("logon_failed")) {
                // Called on a worker thread, where a toast cannot be shown
                final String message = httpResponse.getString("message");
                // The message is copied into a final local so the posted runnable can read it
                // after this method has returned.
                runOnUiThread(new Runnable() {
                    public void run() {
                        TTGlobals.showShortMessage(mContext, message);
                    }
                });
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Check if the path contains a file named after the given pattern
     *
     * @return true if such a file exists and its size is > 0; otherwise false
     */
    public boolean checkAsset(File path, String pattern) {
        // Compare the file names without their extension
        if (path.exists()) {
            // Entries are listed from path, so path is expected to be a directory.
            File[] files = path.listFiles();
            for (File file : files) {
                // The regex removes only the last extension: "a1.jpg" becomes "a1", "a1.tar.gz"
                // becomes "a1.tar", and "a1" stays as it is. Zero-length files never match.
                if (file.getName().replaceFirst("[.][^.]+$", "").equals(pattern) && file.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for an optional message object with severity and text in a server reply. An error
     * shows a modal dialog, waits for it, and returns false. An information message shows a dialog
     * without waiting and returns true. A missing message, any other severity, or a malformed
     * message that throws JSONException also returns true.
     */
    private boolean handleServerityMessages(JSONObject httpResponse) {
        try {
            if (httpResponse.has("message")) {
                JSONObject message = httpResponse.getJSONObject("message");
                final String severity = message.getString("severity");
                final String text = message.getString("text");

                if (severity.equals("error")) {
                    // A one-element array lets the posted runnable set a flag that the waiting
                    // thread can read.
                    final boolean[] dialogFailed = new boolean[1];
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        mContext,
                                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                                );

                                builder.setTitle(R.string.synchronization);
                                builder.setMessage(text);
                                builder.setCancelable(false);
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Wakes the waiting sync thread once the user presses OK.
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                // TYPE_SYSTEM_ALERT lets the dialog show without an activity
                                // window. Any exception from creating or showing it releases the
                                // waiting thread below.
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                dialog.show();
                            } catch (Exception e) {
                                // Dialog could not be shown
                                synchronized (lock) {
                                    // The flag is set while holding the lock, so the sync thread
                                    // sees it in its check before waiting.
                                    dialogFailed[0] = true;
                                    lock.notify();
                                }
                            }
                        }
                    });
                    // Call this only off the main thread. The dialog is posted to the main looper
                    // and this thread waits on lock until the dialog's OK button calls notify or
                    // the dialog fails to show.
                    try {
                        // The check and the wait happen in one synchronized block, and wait
                        // releases the lock. A failure notify from the runnable therefore cannot
                        // slip in between them.
                        synchronized (lock) {
                            if (!dialogFailed[0]) {
                                lock.wait();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An error-severity message always returns false once the wait ends, whatever
                    // ended it.
                    return false;
                } else if (severity.equals("information")) {
                    // The dialog is only posted, so the sync goes on and returns true, possibly
                    // before the dialog appears.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        mContext,
                                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

                                builder.setTitle(R.string.synchronization);
                                builder.setMessage(text);
                                builder.setCancelable(false);
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                // Uses the same system alert window type as the error dialog, so
                                // it can show without an activity. Failures here are swallowed
                                // without affecting the result.
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                dialog.show();
                            } catch (Exception e) {
                                // Dialog could not be shown
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Holds what login produced. Its fields are package-private and filled only by login, and the
     * getters expose them read-only.
     */
    public static class LoginData {
        /**
         * Stays null unless the server returned a user id and a session token.
         */
        TTMUser user = null;
        String action;
        String message;

        public TTMUser getUser() {
            return user;
        }

        public String getAction() {
            return action;
        }

        public String getMessage() {
            return message;
        }
    }
}
