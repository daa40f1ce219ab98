/*
 * A ListView that, when its layout height is wrap_content, swaps the parent's height constraint
 * for a very large AT_MOST bound so it sizes itself to all its rows.
 */
package de.cynotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TTVWrappingList extends ListView {

	public TTVWrappingList(Context context, AttributeSet attrs, int
			defStyle) {
		super(context, attrs, defStyle);
	}

	public TTVWrappingList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTVWrappingList(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureSpecHeight;
		// Layout params must already be set here, or this call throws.
		int definedHeight = getLayoutParams().height;
		if(definedHeight == LayoutParams.WRAP_CONTENT) {
			// Largest size a MeasureSpec can hold, so the list measures all its items
			measureSpecHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		} else {
			// Fixed or match_parent heights keep the parent's spec unchanged.
			measureSpecHeight = heightMeasureSpec;
		}
		// Width passes through as given; only the height constraint may change.
		super.onMeasure(widthMeasureSpec, measureSpecHeight);
	}

}
