/*
 * Provides a drawing screen for the selected picture. Its public handlers each take the clicked
 * View; they set the paint color, stroke width and draw mode held in static fields of TTDrawView,
 * and they show or hide the option rows. Undo and redo move shapes between TTDrawView's static
 * list mRects and its stack mStack, then redraw the view. Save either rewrites the picture held in
 * TTGlobals.mSelPicture under a new id, or builds a new picture that becomes the selection, calls
 * the view's save and inserts the row. It then returns RESULT_OK with the starting intent. Because
 * these settings are static, every TTDrawView instance shares them.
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
import de.cynotix.canvas.TTDrawView;
import de.cynotix.project.TTMPicture;

public class TTPictureEditActivity extends Activity {

    /**
     * Row of draw-mode buttons, toggled by activate and hidden again once a mode is picked.
     */
    LinearLayout mActions;
    /**
     * The color row and the brush row are shown and hidden together by setcolors and by every
     * color or width pick.
     */
    LinearLayout mColors;
    LinearLayout mBrushes;
    /**
     * Button whose image is swapped to show the current color.
     */
    ImageButton mColor;
    /**
     * Button whose image is swapped to show the current draw mode.
     */
    ImageButton mAction;
    TTDrawView mDraw;
    /**
     * Value of the "Structure" extra, stamped on the picture on either save path.
     */
    private String mStructure;
    /**
     * From the "Mode" extra, false when absent; true makes save create a new picture instead of
     * replacing the selected one.
     */
    boolean isCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit);
        TTGlobals.sActivity = this;

        // The launching intent must carry extras: getExtras returns null when there are none, and
        // the next line would then throw a NullPointerException.
        Bundle extras = getIntent().getExtras();
        isCopy = extras.getBoolean("Mode", false);
        mStructure = extras.getString("Structure");

        mActions = (LinearLayout)findViewById(R.id.actions);
        mColors = (LinearLayout)findViewById(R.id.colors);
        mBrushes = (LinearLayout)findViewById(R.id.brush);
        mDraw = (TTDrawView)findViewById(R.id.imageView1);
        mColor = (ImageButton)findViewById(R.id.act_color);
        mAction = (ImageButton)findViewById(R.id.action);
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * Replaces the selected picture under a new id, or stores the drawing as a new copy.
     */
    public void save(View view) {
        TTMPicture picture = null;

        // Replace path: delete runs while the old id is still set, then a fresh id from getUUID is
        // assigned before mDraw.save and insert, so the picture is stored again as a new row.
        if (!isCopy) {
            TTGlobals.mSelPicture.delete();
            TTGlobals.mSelPicture.setId(TTGlobals.getUUID());
            mDraw.save();
            TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
            // Copies createdAt rather than calling getTimestamp again, so both stamps hold exactly
            // the same value.
            TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
            TTGlobals.mSelPicture.setStructure(mStructure);
            TTGlobals.mSelPicture.insert();
        } else {
            // Copy path: the new picture belongs to the selected project and the current picture's
            // entity and keeps its type. Its name is the current time formatted with DF_ASSET, and
            // its description is empty.
            picture = new TTMPicture(TTGlobals.mSelProject, TTGlobals.mSelPicture.getEntity());
            picture.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
            picture.setDescription("");
            picture.setType(TTGlobals.mSelPicture.getType());
            picture.setStructure(mStructure);

            // The selection is switched before mDraw.save runs, so the new picture is the selected
            // one while the drawing is saved and inserted.
            TTGlobals.mSelPicture = picture;

            mDraw.save();
            picture.insert();
        }
        // Hands back the launching intent with its extras unchanged.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Each color handler sets the shared paint color, shows that color on mColor and closes both
     * option rows.
     */
    public void black(View view) {
        TTDrawView.mPaint.setColor(Color.BLACK);
        mColor.setImageResource(R.drawable.black);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void white(View view) {
        TTDrawView.mPaint.setColor(Color.WHITE);
        mColor.setImageResource(R.drawable.white);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void green(View view) {
        TTDrawView.mPaint.setColor(Color.GREEN);
        mColor.setImageResource(R.drawable.green);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void blue(View view) {
        TTDrawView.mPaint.setColor(Color.BLUE);
        mColor.setImageResource(R.drawable.blue);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void yellow(View view) {
        TTDrawView.mPaint.setColor(Color.YELLOW);
        mColor.setImageResource(R.drawable.yellow);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void red(View view) {
        TTDrawView.mPaint.setColor(Color.RED);
        mColor.setImageResource(R.drawable.red);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    /**
     * black1 to black5 set the stroke width to 3, 6, 9, 12 and 15, in steps of 3. They leave the
     * color and the mColor image as they are.
     */
    public void black1(View view) {
        TTDrawView.mPaint.setStrokeWidth(3);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black2(View view) {
        TTDrawView.mPaint.setStrokeWidth(6);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black3(View view) {
        TTDrawView.mPaint.setStrokeWidth(9);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black4(View view) {
        TTDrawView.mPaint.setStrokeWidth(12);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    public void black5(View view) {
        TTDrawView.mPaint.setStrokeWidth(15);
        mColors.setVisibility(LinearLayout.GONE);
        mBrushes.setVisibility(LinearLayout.GONE);
    }

    /**
     * Each mode handler updates the mode icon, closes only the mode row and sets the static mode
     * read by TTDrawView.
     */
    public void rect(View view) {
        mAction.setImageResource(R.drawable.rect);
        mActions.setVisibility(LinearLayout.GONE);
        // rectangle mode
        TTDrawView.mAction = TTDrawView.RECT;
    }

    public void pen(View view) {
        mAction.setImageResource(R.drawable.pen);
        mActions.setVisibility(LinearLayout.GONE);
        // freehand mode
        TTDrawView.mAction = TTDrawView.PEN;
    }

    public void arrow(View view) {
        mAction.setImageResource(R.drawable.arrow);
        mActions.setVisibility(LinearLayout.GONE);
        // arrow mode
        TTDrawView.mAction = TTDrawView.ARROW;
    }

    /**
     * Moves the newest shape from mRects onto mStack and redraws; an empty list does nothing.
     * Example: [A, B, C] becomes [A, B] with C on the stack.
     */
    public void undo(View view) {
        if (!TTDrawView.mRects.isEmpty()) {
            TTDrawView.DrawObject rect = TTDrawView.mRects.get(TTDrawView.mRects.size() - 1);
            TTDrawView.mRects.remove(rect);
            TTDrawView.mStack.push(rect);
            mDraw.invalidate();
        }
    }

    /**
     * Pops the most recently undone shape back onto the end of mRects; with C on the stack, [A, B]
     * becomes [A, B, C]. This file never clears mStack, so shapes undone earlier can still be
     * restored after new drawing.
     */
    public void redo(View view) {
        if (!TTDrawView.mStack.empty()) {
            TTDrawView.mRects.add(TTDrawView.mStack.pop());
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
     * Toggles each row on its own state, so rows that differ swap. Example: colors VISIBLE and
     * brushes GONE become colors GONE and brushes VISIBLE.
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
