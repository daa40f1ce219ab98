/*
 * Builds the screens the media tests run on. login() signs in with project "prj-kita" of package
 * "pkg-bau", grants storage and audio permissions, registers MediaStandIn under the MediaStore
 * authority and starts TTProjectActivity. project() or file() then places one fragment in that
 * activity through open(), setting TTGlobals.mSelProject first. The page object keeps the user,
 * package, project, activity controller, activity and current fragment for the tests to use.
 * picked() registers PickerStandIn and builds the result intent a gallery returns, while find,
 * described and stroke reach views and feed them touches.
 */
package de.cynotix.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The project page of "Neubau Kita Sonnenschein" or a "Mangel" file in it, opened as the app's lists open them. */
class TTPage {

    TTMUser user;
    TTMPackage pkg;
    TTMProject project;
    ActivityController<TTProjectActivity> controller;
    Activity activity;
    /**
     * The fragment a test inspects: the project page after project(), or after file() the column
     * TTApp.lastColumn() returns, not the file list.
     */
    Fragment fragment;

    /** Logs in with "prj-kita" of "pkg-bau" taken and synced, starts TTProjectActivity. */
    static TTPage login() throws Exception {
        TTPage page = new TTPage();
        page.user = TTApp.loginWithProject("prj-kita");
        page.pkg = TTGlobals.sTabtoolDB.getPackage(page.user, "pkg-bau");
        page.project = TTGlobals.sTabtoolDB.getProject(page.user, page.pkg, "prj-kita");
        // Granted before the activity starts, so its permission checks for storage and recording
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // the device's media store, which Android asks when a file URI goes to the camera
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // create(media) registers MediaStandIn under MediaStore.AUTHORITY, so resolver calls to
        // that authority reach it for the rest of the test.
        Robolectric.buildContentProvider(MediaStandIn.class).create(media);
        page.controller = TTApp.projectScreen(page.user);
        page.activity = page.controller.get();
        return page;
    }

    /** Answers MediaStore.scanFile with a content URI for the file, as the device's media store. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Answers every method name alike and ignores arg and extras; the fixed URI goes back
         * under Intent.EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations have no effect and answer null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A file picker's provider: content://picker/NAME serves a file of that name, typed by its extension. */
    public static class PickerStandIn extends ContentProvider {
        /**
         * Static so that the directory set in picked() reaches whichever instance the registration
         * created; openFile resolves names against it.
         */
        static File sDir;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment names the file inside sDir. The descriptor is read-only
            // whatever mode is asked for, and a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(sDir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Ignores projection, selection and order, and returns one row holding only
            // OpenableColumns.DISPLAY_NAME, the file name from the URI.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts the given files into the picker and returns the picker's answer with all of them. */
    static Intent picked(File... files) throws Exception {
        // Every file is served from the first file's directory, so all files must share it, and at
        // least one file must be given.
        PickerStandIn.sDir = files[0].getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = "picker";
        // Registered anew on each call under the authority "picker".
        Robolectric.buildContentProvider(PickerStandIn.class).create(info);
        // Adds the four extension-to-type mappings the tests use, so that getType resolves them
        // through the shadowed MimeTypeMap.
        for (String type : new String[] {"jpg", "png", "pdf", "txt"}) {
            String mime = type.equals("jpg") ? "image/jpeg" : type.equals("png") ? "image/png"
                    : type.equals("pdf") ? "application/pdf" : "text/plain";
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type, mime);
        }
        Intent data = new Intent();
        ClipData clip = null;
        for (File file : files) {
            Uri uri = Uri.parse("content://picker/" + file.getName());
            // The first URI creates the ClipData with an empty label; each later URI is added as
            // an item.
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        // One file comes back as the intent's data, several as its ClipData; for example,
        // foto0.png and foto1.png give a clip of two items and no data.
        if (files.length == 1) data.setData(clip.getItemAt(0).getUri());
        else data.setClipData(clip);
        return data;
    }

    /** Opens the project page as TTPackageFragment does for a project row. */
    static TTPage project() throws Exception {
        TTPage page = login();
        Bundle bundle = new Bundle();
        bundle.putParcelable("User", page.user);
        bundle.putParcelable("Package", page.pkg);
        bundle.putParcelable("Project", page.project);
        // The selection globals are set before the fragment opens; mSelFile is a TTMFile carrying
        // the project's own id.
        TTGlobals.mSelProject = page.project;
        TTGlobals.mSelFile = new TTMFile(page.user, page.pkg, page.project);
        TTGlobals.mSelFile.setId(page.project.getId());
        page.open(new TTProjectFragment(), bundle);
        return page;
    }

    /** Opens the list of "Mangel" files of the project and creates a file there with its add button. */
    static TTPage file() throws Exception {
        TTPage page = login();
        TTGlobals.mSelProject = page.project;
        Bundle bundle = new Bundle();
        bundle.putParcelable("Project", page.project);
        // Limits the list to the file type "ft-mangel" from the package's configuration.
        bundle.putParcelable("FileType", TTGlobals.sTabtoolDB.mDBConfig.getFileType(page.pkg, "ft-mangel"));
        page.open(new TTFileListFragment(), bundle);
        // The add button creates a file; after idle the new file's column is the last one, and it
        // replaces the list as page.fragment.
        page.fragment.getView().findViewById(R.id.add_file).performClick();
        TTApp.idle();
        page.fragment = TTApp.lastColumn();
        return page;
    }

    private void open(Fragment f, Bundle bundle) {
        fragment = f;
        TTGlobals.createFragmentContainer(activity);
        // The fragment is also added to TTGlobals.sMainScreenFragments alongside the transaction.
        TTGlobals.sMainScreenFragments.add(f);
        f.setArguments(bundle);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // sFragmentIndex serves as both container id and tag; it is advanced after use so the next
        // open() gets a fresh slot.
        ft.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
        TTGlobals.sFragmentIndex++;
        // commit only schedules the transaction, so idle follows before any caller reads
        // fragment.getView().
        ft.commit();
        TTApp.idle();
    }

    /** The first view of the given class on the page. */
    <T extends View> T find(Class<T> type) {
        // Searches only within the current fragment's view.
        return TTApp.firstView(fragment.getView(), type);
    }

    /** The view with the given content description, as a user finds a button by its label. */
    static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions across the whole window; found.get(0) takes the first match
        // and throws IndexOutOfBoundsException when nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** A finger stroke from (x0, y0) to (x1, y1) on the view. */
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All four events share downTime t and are 10 ms apart; for example, (16, 12) to (48, 36)
        // sends DOWN at (16, 12), MOVE at (32, 24) and (48, 36), and UP at (48, 36).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        TTApp.idle();
    }
}
