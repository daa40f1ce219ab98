/*
 * Tests pins placed on a template picture. Folder, file and template are picked from dialogs, a
 * pin is placed in the marker screen and accepted, then the rows under s-p-plan or s-m-plan and
 * the markers grid are checked. Pins are stored in template pixels. drag maps template pixels to
 * view points through TTGlobals.mMatrix, and TTJobScreens.draw runs before each drag so that
 * drawing state is set. Further tests cover moving, renaming and deleting in the detail screen, a
 * pause and resume, a layout change, the last-template shortcut, a locked entity and a folder
 * dialog across a recreate.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTMarkerActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.activity.TTMarkerDetailActivity;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMMarker;
import de.cynotix.view.TTVMarker;
import de.cynotix.view.TTVMarkers;
import tabtool.server.SyncServer;

/** Pins on a template picture of a file, shown in the grid, moved, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTMarkersTest {

    /**
     * Holds the activity and project page; newFile and dialog are reached through it.
     */
    private final TTJobScreens mScreens = new TTJobScreens();
    /**
     * Kept because adding another file changes TTGlobals.mSelFile, and the file choice must still
     * name the room file.
     */
    private TTMFile mPlanFile;

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** Project page open, a room file with the 800x600 template "Grundriss" beside it. */
    private TTVMarkers projectMarkers() throws Exception {
        mScreens.openProject();
        mScreens.newFile("Räume");
        mPlanFile = TTGlobals.mSelFile;
        // An 800x600 template, so (400, 300) is its centre and (200, 150) is halfway towards its
        // top left corner.
        TTJobScreens.picture("Grundriss", 800, 600);
        return TTApp.firstView(mScreens.mProject.getView(), TTVMarkers.class);
    }

    /** Add, then folder → file → template, as a user picks them; returns the started marker screen. */
    private ActivityController<TTMarkerActivity> choose(TTVMarkers markers) {
        // After the idle, the folder dialog is open; each tap below opens the next dialog, found
        // by its fragment tag.
        markers.findViewById(R.id.add).performClick();
        TTApp.idle();
        TTApp.tapRow(mScreens.dialog("FOLDER SELECTION"), R.id.list, "Räume");
        TTApp.tapRow(mScreens.dialog("FILE SELECTION"), R.id.list, mPlanFile.getName());
        TTApp.tapRow(mScreens.dialog("TEMPLATE SELECTION"), R.id.list, "Grundriss");
        // setup runs create, start and resume, and the controller is returned so tests can pause
        // and resume it.
        return Robolectric.buildActivity(TTMarkerActivity.class, shadowOf(mScreens.mActivity).getNextStartedActivity()).setup();
    }

    private static TTVMarker pin(View page) {
        // The first child of the marker container is taken as the pin; these screens hold one.
        return (TTVMarker) ((ViewGroup) page.findViewById(R.id.marker)).getChildAt(0);
    }

    /** A pin dragged from where it is drawn to the view point of the template's pixel (x, y). */
    private static void drag(View image, TTVMarker pin, float x, float y) {
        // mapPoints overwrites the array, turning the template pixel into a view point under the
        // current matrix.
        float[] to = { x, y };
        TTGlobals.mMatrix.mapPoints(to);
        // The press starts where the pin is drawn, so the pin takes the drag; the move and release
        // end at the mapped point.
        TTJobScreens.touch(pin, MotionEvent.ACTION_DOWN, pin.getViewPosX(), pin.getViewPosY());
        TTJobScreens.touch(pin, MotionEvent.ACTION_MOVE, to[0], to[1]);
        TTJobScreens.touch(pin, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private static List<TTMMarker> stored(TTMDataEntity entity, String structure) {
        return TTGlobals.sTabtoolDB.mDBAssets.getMarkers(entity, structure);
    }

    private static GridView grid(TTVMarkers markers) {
        return markers.findViewById(R.id.assets);
    }

    @Test
    public void placeMoveRenameAndDeleteOnTheProjectPlan() throws Exception {
        TTVMarkers markers = projectMarkers();
        ActivityController<TTMarkerActivity> placing = choose(markers);
        // a resume (screen off and on) keeps one pin
        placing.pause().resume();
        TTMarkerActivity activity = placing.get();
        // Exactly one child after the pause and resume, so resuming does not add a second pin.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.marker)).getChildCount());
        TTJobScreens.draw(activity);
        drag(activity.findViewById(R.id.template), pin(activity.getWindow().getDecorView()), 400, 300);
        TTJobScreens.draw(activity);
        activity.findViewById(R.id.accept).performClick();
        TTApp.idle();

        TTMMarker marker = stored(TTGlobals.mSelProject, "s-p-plan").get(0);
        // The pin is stored at template pixel (400, 300), within 1 pixel, whatever the view's
        // scale.
        assertEquals(400, marker.getPositionX(), 1);
        assertEquals(300, marker.getPositionY(), 1);
        assertEquals(1, grid(markers).getChildCount());
        assertTrue(TTJobScreens.texts(markers).contains(marker.getName()));

        // Tapping a cell's picture starts the detail screen, which is built from that intent.
        grid(markers).getChildAt(0).findViewById(R.id.picture).performClick();
        TTMarkerDetailActivity detail = Robolectric.buildActivity(TTMarkerDetailActivity.class,
                shadowOf(mScreens.mActivity).getNextStartedActivity()).setup().get();
        TTJobScreens.draw(detail);
        View page = ((ViewGroup) detail.findViewById(R.id.pager)).getChildAt(0);
        drag(page.findViewById(R.id.imgDisplay), pin(page), 200, 150);
        // The move in the detail screen is stored at once, with no accept, and reads back as (200,
        // 150).
        marker = stored(TTGlobals.mSelProject, "s-p-plan").get(0);
        assertEquals(200, marker.getPositionX(), 1);
        assertEquals(150, marker.getPositionY(), 1);

        detail.findViewById(R.id.title).performClick();
        ((EditText) TTJobScreens.popup().getContentView().findViewById(R.id.name)).setText("Steckdose");
        TTJobScreens.popup().getContentView().findViewById(R.id.ok).performClick();
        assertEquals("Steckdose", stored(TTGlobals.mSelProject, "s-p-plan").get(0).getName());

        // the last one deleted closes the screen, and the grid follows
        detail.findViewById(R.id.delete).performClick();
        // With the only pin deleted the screen finishes, and the project's grid empties without
        // being rebuilt here.
        TTApp.confirmLatestDialog();
        assertTrue(detail.isFinishing());
        assertEquals(0, stored(TTGlobals.mSelProject, "s-p-plan").size());
        assertEquals(0, grid(markers).getChildCount());
    }

    @Test
    public void aPlacedPinKeepsItsPlaceOverAResume() throws Exception {
        ActivityController<TTMarkerActivity> placing = choose(projectMarkers());
        TTMarkerActivity activity = placing.get();
        TTJobScreens.draw(activity);
        drag(activity.findViewById(R.id.template), pin(activity.getWindow().getDecorView()), 400, 300);
        // The resume comes after the drag, so it must keep the moved place.
        placing.pause().resume();
        TTJobScreens.draw(activity);
        // a tap beside the pin, then the image laid out at another size
        TTJobScreens.touch(pin(activity.getWindow().getDecorView()), MotionEvent.ACTION_DOWN, 5, 5);
        View root = activity.getWindow().getDecorView();
        // Half the width forces the template to a different size and so a different matrix.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() / 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        TTJobScreens.draw(activity);
        activity.findViewById(R.id.accept).performClick();
        TTMMarker marker = stored(TTGlobals.mSelProject, "s-p-plan").get(0);
        // Neither the stray tap nor the new size moves the stored point from (400, 300).
        assertEquals(400, marker.getPositionX(), 1);
        assertEquals(300, marker.getPositionY(), 1);
    }

    @Test
    public void fileMarkersThroughTheLastTemplateKeepOnePinACell() throws Exception {
        projectMarkers();
        // The defects file becomes the selected file, and its own markers view is used from here
        // on.
        TTFileFragment defect = mScreens.newFile("Mängel");
        TTVMarkers markers = TTApp.firstView(defect.getView(), TTVMarkers.class);
        // The first pin goes through the full choice on the room file's template.
        choose(markers).get().findViewById(R.id.accept).performClick();
        TTApp.idle();
        markers.findViewById(R.id.add).performClick();
        TTApp.idle();
        // The last-template button skips the three choices and starts the marker screen directly.
        mScreens.dialog("FOLDER SELECTION").getView().findViewById(R.id.last_template).performClick();
        Robolectric.buildActivity(TTMarkerActivity.class, shadowOf(mScreens.mActivity).getNextStartedActivity())
                .setup().get().findViewById(R.id.accept).performClick();
        TTApp.idle();

        // Both pins belong to the selected file under the file key s-m-plan.
        assertEquals(2, stored(TTGlobals.mSelFile, "s-m-plan").size());
        assertEquals(2, grid(markers).getChildCount());
        for (int i = 0; i < 2; i++) {
            // Each cell holds one pin, not the pins of both markers.
            assertEquals(1, ((ViewGroup) grid(markers).getChildAt(i).findViewById(R.id.marker)).getChildCount());
        }
    }

    @Test
    public void detailDeleteFollowsTheMarkersOwnLockAndTheShownPage() throws Exception {
        TTVMarkers markers = projectMarkers();
        // Two markers on the project, made one after another through the full choice.
        for (int i = 0; i < 2; i++) {
            choose(markers).get().findViewById(R.id.accept).performClick();
            TTApp.idle();
        }
        // the last picture seen belongs to the unlocked room file
        TTGlobals.mSelPicture = mPlanFile.getPictures().get(0);
        grid(markers).getChildAt(0).findViewById(R.id.picture).performClick();
        TTMarkerDetailActivity detail = Robolectric.buildActivity(TTMarkerDetailActivity.class,
                shadowOf(mScreens.mActivity).getNextStartedActivity()).setup().get();

        // The lock is set on the shown marker's own entity; the delete is refused with a toast,
        // and both rows stay.
        TTGlobals.mSelMarker.getEntity().setLocked(true);
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_file_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored(TTGlobals.mSelProject, "s-p-plan").size());

        TTGlobals.mSelMarker.getEntity().setLocked(false);
        // The second row's id is taken before deleting, to show later which marker was removed.
        String second = stored(TTGlobals.mSelProject, "s-p-plan").get(1).getId();
        detail.findViewById(R.id.delete).performClick();
        TTApp.confirmLatestDialog();
        // The greedy pattern drops everything up to the last double space. For "Name  (1 / 1)" it
        // leaves "(1 / 1)": one page left, and it is shown.
        assertEquals("(1 / 1)", ((TextView) detail.findViewById(R.id.label)).getText().toString().replaceAll(".*  ", ""));
        detail.findViewById(R.id.title).performClick();
        ((EditText) TTJobScreens.popup().getContentView().findViewById(R.id.name)).setText("Fenster");
        TTMMarker left = stored(TTGlobals.mSelProject, "s-p-plan").get(0);
        // The remaining row is the former second one, so the delete removed the page that was
        // shown.
        assertEquals(second, left.getId());
        assertEquals("Fenster", left.getName());
    }

    @Test
    public void detailRenameHoldsOverNextBackAndAPinMove() throws Exception {
        TTVMarkers markers = projectMarkers();
        for (int i = 0; i < 2; i++) {
            choose(markers).get().findViewById(R.id.accept).performClick();
            TTApp.idle();
        }
        grid(markers).getChildAt(0).findViewById(R.id.picture).performClick();
        TTMarkerDetailActivity detail = Robolectric.buildActivity(TTMarkerDetailActivity.class,
                shadowOf(mScreens.mActivity).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.title).performClick();
        ((EditText) TTJobScreens.popup().getContentView().findViewById(R.id.name)).setText("Steckdose");
        TTJobScreens.popup().getContentView().findViewById(R.id.ok).performClick();
        // Next then previous comes back to the first page before the pin is moved.
        detail.findViewById(R.id.next).performClick();
        detail.findViewById(R.id.previous).performClick();

        TTJobScreens.draw(detail);
        View page = ((ViewGroup) detail.findViewById(R.id.pager)).getChildAt(0);
        drag(page.findViewById(R.id.imgDisplay), pin(page), 200, 150);
        // The move stores the position without writing back an older name.
        assertEquals("Steckdose", stored(TTGlobals.mSelProject, "s-p-plan").get(0).getName());
    }

    @Test
    public void folderChoiceOpenWhileTheScreenTurns() throws Exception {
        // Logs in with the project, keeps the project screen's controller so it can be recreated,
        // then opens the page.
        ActivityController<TTProjectActivity> screen = TTApp.projectScreen(TTApp.loginWithProject("prj-kita"));
        View page = TTApp.openProjectPage("Neubau Kita Sonnenschein").getView();
        TTApp.firstView(page, TTVMarkers.class).findViewById(R.id.add).performClick();
        TTApp.idle();
        TTApp.tapRow(screen.get().getFragmentManager().findFragmentByTag("FOLDER SELECTION"), R.id.list, "Alle Akten");
        // The recreate stands in for a turn of the screen while the folder choice is open.
        screen.recreate();
        TTApp.idle();
        // After the recreate, the subfolder dialog is found by its tag with its two entries.
        ListView types = screen.get().getFragmentManager().findFragmentByTag("SUBFOLDER SELECTION").getView().findViewById(R.id.list);
        assertEquals(2, types.getCount());
    }
}
