/*
 * A GridView that can measure itself tall enough for every item and store that height in its
 * layout params, so all rows show without scrolling; when not expanded it measures like a plain
 * GridView.
 */
package de.cynotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class TTVGrid extends GridView
{
	Boolean mExpanded = false;

	public TTVGrid(Context context)
	{
		super(context);
	}

	public TTVGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TTVGrid(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mExpanded)
		{
			//- Maximale Hoehe anfordern, damit alle Eintraege ohne Scrollen angezeigt werden
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
			// Set the height based on the measured height
			getLayoutParams().height = getMeasuredHeight();
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setExpanded(Boolean _expanded)
	{
		// Takes effect at the next measure pass; this setter does not request a new layout itself.
		mExpanded = _expanded;
	}
}
