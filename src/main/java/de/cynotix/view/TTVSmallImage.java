package de.cynotix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.cynotix.TTGlobals;

/**
 * Template thumbnail of a gridview_markers cell. Before drawing it sets TTGlobals.mMatrix to its
 * mapping from bitmap pixels to view pixels, which the cell's TTVMarker (drawn after it, in the
 * layer above) uses to place the pin. The scale type must not be fitXY.
 */
public class TTVSmallImage extends ImageView
{
	public TTVSmallImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postTranslate(getPaddingLeft(), getPaddingTop());
		TTGlobals.mMatrix = matrix;
		super.onDraw(canvas);
	}
}
