package de.cynotix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.cynotix.R;
import de.cynotix.TTGlobals;

/**
 * Template image under the marker layer (R.id.marker) of activity_marker and marker_full. It keeps
 * TTGlobals.mMatrix equal to the mapping from bitmap pixels to view pixels, which TTVMarker uses
 * to place its pin. The marker layer must cover this view exactly, and the scale type must not be
 * fitXY (its image matrix is the identity).
 */
public class TTVMarkerImage extends ImageView
{
	public TTVMarkerImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void keepMatrix()
	{
		Matrix matrix = new Matrix(getImageMatrix());
		// onDraw draws the image inside the padding.
		matrix.postTranslate(getPaddingLeft(), getPaddingTop());
		TTGlobals.mMatrix = matrix;
	}

	/**
	 * Runs right before the pins of the layer above are drawn, so they map with this image.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		keepMatrix();
		super.onDraw(canvas);
	}

	/**
	 * All pager pages share the one global matrix, and the page drawn last may be a neighbour. So a
	 * touch on one of this page's pins first makes the matrix this image's again.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		ViewGroup layer = ((View) getParent()).findViewById(R.id.marker);
		for (int i = 0; layer != null && i < layer.getChildCount(); i++)
		{
			layer.getChildAt(i).setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					keepMatrix();
					// The pin handles the touch itself.
					return false;
				}
			});
		}
	}
}
