/*
 * Grid view that, when its layout height is wrap_content, measures tall enough for every row.
 */
package de.cynotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class TTVWrappingGrid extends GridView {

    public TTVWrappingGrid(Context context) {
        super(context);
    }

    public TTVWrappingGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTVWrappingGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();

        // Bei wrap_content alle Zeilen anzeigen
        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // The shifted maximum is the largest size a MeasureSpec can carry, since its top two bits
        // hold the mode; AT_MOST then lets the grid report the full height of its rows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
