package de.cynotix.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;

/** Drives the app from a login to the page of the project "Neubau Kita Sonnenschein" and to new files there. */
public class TTJobScreens {

    public TTProjectActivity mActivity;
    public TTProjectFragment mProject;

    /** Login, the project taken on and synced, then the project screen with package and project tapped. */
    public TTProjectFragment openProject() throws Exception {
        // The app keeps one database helper per process; a test's fresh data folder needs a new one
        Field helper = Class.forName("de.cynotix.database.TTDatabase$DatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        TTMUser user = TTApp.login();
        for (TTMPackage pkg : TTGlobals.sTabtoolDB.getPackages(user)) {
            for (TTMProject p : pkg.getNewProjects()) {
                p.setState(p.getId().equals("prj-kita") ? TTMProject.SELECTED : TTMProject.DISABLED);
                p.save();
                if (p.getState() == TTMProject.SELECTED) new TTSynchronization(TTApp.context()).syncProject(user, pkg, p);
            }
        }
        mActivity = Robolectric.buildActivity(TTProjectActivity.class, new Intent().putExtra("User", user)).setup().get();
        idle();
        click(TTGlobals.sMainScreenFragments.get(0), R.id.packages, "Bauüberwachung");
        return reopenProject();
    }

    /** Taps the project in the project list again, which builds its page anew. */
    public TTProjectFragment reopenProject() {
        click(TTGlobals.sMainScreenFragments.get(1), R.id.active_projects, "Neubau Kita Sonnenschein");
        return mProject = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(2);
    }

    /** Opens the folder on the project page and adds a file there; returns the file's page. */
    public TTFileFragment newFile(String folder) {
        click(mProject, R.id.folders, folder);
        last().getView().findViewById(R.id.add_file).performClick();
        idle();
        return (TTFileFragment) last();
    }

    /** A picture of the selected file, stored as the app stores a photo: a JPEG in the file's folder and its row. */
    public static TTMPicture picture(String name, int width, int height) throws Exception {
        TTMPicture picture = new TTMPicture(TTGlobals.mSelProject, TTGlobals.mSelFile);
        picture.setName(name);
        picture.setDescription("");
        picture.setType("jpg");
        picture.setStructure("");
        File dir = new File(TTGlobals.getEntityPath(TTGlobals.mSelFile));
        dir.mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, picture.getFilename()));
        picture.insert();
        return picture;
    }

    public static Fragment last() {
        return TTGlobals.sMainScreenFragments.get(TTGlobals.sMainScreenFragments.size() - 1);
    }

    public Fragment dialog(String tag) {
        return mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the shown row of the list that holds the text. */
    public static void click(Fragment fragment, int listId, String text) {
        ListView list = fragment.getView().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, position);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest confirmation with its positive button. */
    public static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Draws the screen once, as the display would; views keep their drawing state (image matrix, pin positions). */
    public static void draw(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
