/*
 * Provides a sketch screen that drives the static paint, stroke width, draw mode and shape lists
 * of TTDrawViewSketch, with the same toolbar as the picture editor. Save always builds a new
 * picture in the selected project, with status ASSET_UP and the entity and type of the currently
 * selected picture. It makes that picture the selection, calls the view's save and returns
 * RESULT_OK with the starting intent, without inserting a row itself. There are six stroke widths,
 * from 1 to 15.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.canvas.TTDrawViewSketch;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPicture;

public class TTSketchActivity extends Activity {

    /**
     * Row of draw-mode buttons; the color and brush rows below are always toggled and closed
     * together.
     */
    LinearLayout mActions;
    LinearLayout mColors;
    LinearLayout mBrushes;
    ImageButton mColor;
    ImageButton mAction;
    TTDrawViewSketch mDraw;
    /**
     * Value of the "Structure" extra, stamped on the new picture in save.
     */
    String mStructure;
    /**
     * Read from the "Mode" extra; save does not branch on it.
     */
    boolean isCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch);
        TTGlobals.sActivity = this;

        // The launching intent must carry extras, or the next line throws a NullPointerException.
        Bundle extras = getIntent().getExtras();
        isCopy = extras.getBoolean("Mode", false);
        mStructure = extras.getString("Structure");

        mActions = (LinearLayout)findViewById(R.id.actions);
        mColors = (LinearLayout)findViewById(R.id.colors);
        mBrushes = (LinearLayout)findViewById(R.id.brush);
        mDraw = (TTDrawViewSketch)findViewById(R.id.imageView1);
        mColor = (ImageButton)findViewById(R.id.act_color);
        mAction = (ImageButton)findViewById(R.id.action);
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * Stores the sketch as a new picture.
     */
    public void save(View view) {
        TTMPicture picture = null;

        // Entity and type are taken from TTGlobals.mSelPicture, so a picture must be selected
        // before this screen opens.
        picture = new TTMPicture(TTGlobals.mSelProject, TTGlobals.mSelPicture.getEntity());
        // Name is the current time formatted by DF_ASSET; description starts empty.
        picture.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        picture.setDescription("");
        picture.setType(TTGlobals.mSelPicture.getType());
        picture.setStatus(TTMFileAsset.ASSET_UP);
        picture.setStructure(mStructure);

        // Switches the selection before mDraw.save, so the new picture is the selected one while
        // the sketch is saved.
        TTGlobals.mSelPicture = picture;

        mDraw.save();
        // The row is inserted by the host fragment's 108 handler, under the name it gives.

        setResult(RESULT_OK, getIntent());
        // The caller receives the starting intent with its extras unchanged.
        finish();
    }

    /**
     * Each color handler sets the shared paint color, updates the color icon and closes both
     * option rows.
     */
    public void black(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.BLACK);
        mColor.setImageResource(R.drawable.black);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void white(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.WHITE);
        mColor.setImageResource(R.drawable.white);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void green(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.GREEN);
        mColor.setImageResource(R.drawable.green);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void blue(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.BLUE);
        mColor.setImageResource(R.drawable.blue);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void yellow(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.YELLOW);
        mColor.setImageResource(R.drawable.yellow);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void red(View view) {
        TTDrawViewSketch.mPaint.setColor(Color.RED);
        mColor.setImageResource(R.drawable.red);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    /**
     * black1 to black6 set the widths 1, 3, 6, 9, 12 and 15 and leave the color unchanged.
     */
    public void black1(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(1);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black2(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(3);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black3(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(6);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black4(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(9);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black5(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(12);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black6(View view) {
        TTDrawViewSketch.mPaint.setStrokeWidth(15);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    /**
     * Each mode handler updates the mode icon, closes only the mode row and sets the static mode
     * read by TTDrawViewSketch.
     */
    public void rect(View view) {
        mAction.setImageResource(R.drawable.rect);
        mActions.setVisibility(LinearLayout.GONE);
        // rectangle mode
        TTDrawViewSketch.mAction = TTDrawViewSketch.RECT;
    }

    public void pen(View view) {
        mAction.setImageResource(R.drawable.pen);
        mActions.setVisibility(LinearLayout.GONE);
        // freehand mode
        TTDrawViewSketch.mAction = TTDrawViewSketch.PEN;
    }

    public void arrow(View view) {
        mAction.setImageResource(R.drawable.arrow);
        mActions.setVisibility(LinearLayout.GONE);
        // arrow mode
        TTDrawViewSketch.mAction = TTDrawViewSketch.ARROW;
    }

    /**
     * Moves the newest shape onto mStack and redraws; an empty list does nothing. Example: [A, B]
     * becomes [A] with B stacked.
     */
    public void undo(View view) {
        if (!TTDrawViewSketch.mRects.isEmpty()) {
            TTDrawViewSketch.DrawObjectSketch rect = TTDrawViewSketch.mRects.get(TTDrawViewSketch.mRects.size() - 1);
            TTDrawViewSketch.mRects.remove(rect);
            TTDrawViewSketch.mStack.push(rect);
            mDraw.invalidate();
        }
    }

    /**
     * Restores the most recently undone shape to the end of mRects; with B stacked, [A] becomes
     * [A, B].
     */
    public void redo(View view) {
        if (!TTDrawViewSketch.mStack.empty()) {
            TTDrawViewSketch.mRects.add(TTDrawViewSketch.mStack.pop());
            mDraw.invalidate();
        }
    }

    /**
     * Flips the mode row between GONE and VISIBLE.
     */
    public void activate(View view) {
        if (mActions.getVisibility() == LinearLayout.GONE) {
            mActions.setVisibility(LinearLayout.VISIBLE);
        } else {
            mActions.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Toggles each row on its own state, so rows that differ simply swap visibility.
     */
    public void setcolors(View view) {
        if (mColors.getVisibility() == LinearLayout.GONE) {
            mColors.setVisibility(LinearLayout.VISIBLE);
        } else {
            mColors.setVisibility(LinearLayout.GONE);
        }
        if (mBrushes.getVisibility() == LinearLayout.GONE) {
            mBrushes.setVisibility(LinearLayout.VISIBLE);
        } else {
            mBrushes.setVisibility(LinearLayout.GONE);
        }
    }
}
