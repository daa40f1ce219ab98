package de.cynotix.files;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.cynotix.TTApp;
import de.cynotix.media.TTJobScreens;

import java.util.List;

/** Drives the file pages of the project screen, as a user taps through them. */
class TTFiles {

    static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        TTApp.idle();
    }

    /** A finger tap: down and up dispatched to the view, as the touch screen delivers them. */
    static void tap(View view) {
        TTJobScreens.touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        TTJobScreens.touch(view, MotionEvent.ACTION_UP, 1, 1);
        TTApp.idle();
    }

    /** The TextView label of an attribute row and the control beside it. */
    static <T extends View> T control(Fragment page, String label, Class<T> type) {
        for (TextView view : TTApp.views(page.getView(), TextView.class)) {
            if (view.getText().toString().equals(label) && view.getParent() instanceof ViewGroup) {
                List<T> controls = TTApp.views((View) view.getParent(), type);
                if (!controls.isEmpty()) return controls.get(0);
            }
        }
        throw new AssertionError("no control " + label);
    }
}
