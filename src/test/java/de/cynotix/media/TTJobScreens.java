package de.cynotix.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMPicture;

/** Drives the app from a login to the page of the project "Neubau Kita Sonnenschein" and to new files there. */
public class TTJobScreens {

    public TTProjectActivity mActivity;
    public TTProjectFragment mProject;

    /** Login, the project taken on and synced, then the project screen with package and project tapped. */
    public TTProjectFragment openProject() throws Exception {
        mProject = TTApp.openKitaProjectPage();
        mActivity = (TTProjectActivity) mProject.getActivity();
        return mProject;
    }

    /** Taps the project in the project list again, which builds its page anew. */
    public TTProjectFragment reopenProject() {
        TTApp.tapRow(TTApp.column(1), R.id.active_projects, "Neubau Kita Sonnenschein");
        return mProject = (TTProjectFragment) TTApp.column(2);
    }

    /** Opens the folder on the project page and adds a file there; returns the file's page. */
    public TTFileFragment newFile(String folder) {
        TTApp.tapRow(mProject, R.id.folders, folder);
        TTApp.lastColumn().getView().findViewById(R.id.add_file).performClick();
        TTApp.idle();
        return (TTFileFragment) TTApp.lastColumn();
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

    public Fragment dialog(String tag) {
        return mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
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
