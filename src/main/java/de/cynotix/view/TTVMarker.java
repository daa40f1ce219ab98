/*
 * Draws a marker bitmap at one point and lets a touch drag it. The point is kept twice, in view
 * and in image coordinates, linked by the shared TTGlobals.mMatrix. draw maps image to view with
 * that matrix and view to image with its inverse, filling whichever pair is still unset. Touches
 * move the view position, and when the marker is updatable, a release writes the image position
 * into TTGlobals.mSelMarker. The bitmap is drawn with its bottom centre on the point.
 */
package de.cynotix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.cynotix.R;
import de.cynotix.TTGlobals;

public class TTVMarker extends View
{
	/**
	 * Float.MIN_VALUE marks a coordinate as not set yet; it is the smallest positive float, and
	 * only an exact match counts as unset.
	 */
	private float mImagePosX = Float.MIN_VALUE;
	private float mImagePosY = Float.MIN_VALUE;

	/**
	 * View coordinates, in the pixels of this view.
	 */
	private float mViewPosX = Float.MIN_VALUE;
	private float mViewPosY = Float.MIN_VALUE;

	/**
	 * When false, onTouchEvent returns false for every event, so touches pass to other views.
	 */
	private boolean isMovable = true;

	/**
	 * When true, lifting the finger writes the new image position into TTGlobals.mSelMarker.
	 */
	private boolean isUpdatable = false;

	private Paint mPaint;
	private Bitmap mMarkerBitmap;
	private float mMarkerOffsetX;
	private float mMarkerOffsetY;

	/**
	 * Set by onTouchEvent and cleared by draw, so only the first draw after a touch treats the
	 * view position as the source.
	 */
	private boolean isMarkerMove = false; 

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public TTVMarker(Context _context, AttributeSet _attrs)
	{
		super(_context, _attrs);

		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);

		mMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker);

		// The offsets put the bitmap's bottom centre on the point: a 48×64 bitmap gives 24 and 64.
		// Integer division drops the half, so a width of 49 also gives 24.
		mMarkerOffsetX = mMarkerBitmap.getWidth() / 2;
		mMarkerOffsetY = mMarkerBitmap.getHeight();
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public float getImagePosX()
	{
		return mImagePosX;
	}

	public void setImagePosX(float posX)
	{
		mImagePosX = posX;
	}

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public float getImagePosY()
	{
		return mImagePosY;
	}

	public void setImagePosY(float posY)
	{
		mImagePosY = posY;
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public float getViewPosX()
	{
		return mViewPosX;
	}

	public void setViewPosX(float posX)
	{
		mViewPosX = posX;
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public float getViewPosY()
	{
		return mViewPosY;
	}

	public void setViewPosY(float posY)
	{
		mViewPosY = posY;
	}

	public boolean isMovable()
	{
		return isMovable;
	}

	public void setMovable(boolean _movable)
	{
		isMovable = _movable;
	}

	public boolean isUpdatable()
	{
		return isUpdatable;
	}

	public void setUpdatable(boolean _updatable)
	{
		isUpdatable = _updatable;
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//- Verschiebt den Marker bei beweglicher Anzeige
	//-------------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (isMovable)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					// The hit box spans x from mViewPosX-30 to mViewPosX+90 and y from
					// mViewPosY-60 to mViewPosY+90. For a point at (100,200), a touch at (150,250)
					// hits, but a touch at (60,200) misses and returns false, so Android sends the
					// rest of that gesture elsewhere.
					float evX = ev.getX();
					float evY = ev.getY();

					//- Nur wenn der Strich der Nadel getroffen wurde ist der Punkt in einem bestimmten
					//- Bereich

					//- Marker
					final int FINGER_RADIUS = 30;
					final int MARKER_WIDTH = 60;
					final int MARKER_HEIGHT = 60;

					if ((mViewPosX - FINGER_RADIUS) < evX && evX < (mViewPosX + MARKER_WIDTH + FINGER_RADIUS))
					{
						if ((mViewPosY - MARKER_HEIGHT) < evY && evY < (mViewPosY + MARKER_HEIGHT + FINGER_RADIUS))
						{}
						else
							return false;
					}
					else
						return false;

					break;
				}
				case MotionEvent.ACTION_UP:
				{
					// On release the point jumps to the finger. If updatable, the inverse matrix
					// turns it into image coordinates, which are cut to int for the global marker.
					mViewPosX = ev.getX();
					mViewPosY = ev.getY();

					if (isUpdatable)
					{
						Matrix m = new Matrix();
						// Matrix.invert leaves m as the identity when mMatrix cannot be inverted,
						// so view coordinates would then pass through unchanged.
						TTGlobals.mMatrix.invert(m);

						float[] pts = { mViewPosX, mViewPosY }; 

						m.mapPoints(pts);

						mImagePosX = pts[0];
						mImagePosY = pts[1];

						TTGlobals.mSelMarker.setPositionX((int) mImagePosX);
						TTGlobals.mSelMarker.setPositionY((int) mImagePosY);
						TTGlobals.mSelMarker.update();
					}

					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					// Moves and cancels only follow the finger; the image position is derived
					// later in draw.
					mViewPosX = ev.getX();
					mViewPosY = ev.getY();

					break;
				}
				case MotionEvent.ACTION_CANCEL:
				{
					mViewPosX = ev.getX();
					mViewPosY = ev.getY();

					break;
				}
			}

			// Set only for a touch on the pin, so the next draw derives the image position from
			// the view position.
			isMarkerMove = true;

			//- Marker neu am Bildschirm anzeigen
			invalidate();

			return true;
		}

		// Reached only when the marker is not movable.
		return false;
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//- Zeichnet den Marker auf den Bildschirm
	//-------------------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		// Four cases: image unset means it is derived from view; view unset means the reverse;
		// right after a touch the image is derived from the view; otherwise the view is derived
		// from the image, so a changed TTGlobals.mMatrix moves the marker along with the image.
		if (mImagePosX == Float.MIN_VALUE)
		{
			//- Wenn nur die View-Position bekannt ist muss umgerechnent werden
			Matrix m = new Matrix();
			TTGlobals.mMatrix.invert(m);

			float[] pts = { mViewPosX, mViewPosY }; 
			m.mapPoints(pts);

			mImagePosX = pts[0];
			mImagePosY = pts[1];

			//- und anschließend malen
			canvas.drawBitmap(mMarkerBitmap, mViewPosX - mMarkerOffsetX, mViewPosY - mMarkerOffsetY, null);

			// This return and the next one skip clearing isMarkerMove, so a touch flag set during
			// such a draw carries over to the next one.
			return;
		}
		else if (mViewPosX == Float.MIN_VALUE)
		{
			//- Wenn nur die Bild-Position bekannt ist muss umgerechnent werden
			float[] pts = { mImagePosX, mImagePosY }; 
			TTGlobals.mMatrix.mapPoints(pts);

			mViewPosX = pts[0];
			mViewPosY = pts[1];

			//- und anschließend malen
			canvas.drawBitmap(mMarkerBitmap, mViewPosX - mMarkerOffsetX, mViewPosY - mMarkerOffsetY, null);

			return;
		}
		else if (isMarkerMove)
		{
			//- Marker wurde verschoben - Bild-Position aus der View-Position berechnen
			Matrix m = new Matrix();
			TTGlobals.mMatrix.invert(m);

			float[] pts = { mViewPosX, mViewPosY }; 
			m.mapPoints(pts);

			mImagePosX = pts[0];
			mImagePosY = pts[1];

			//- und anschließend malen
			canvas.drawBitmap(mMarkerBitmap, mViewPosX - mMarkerOffsetX, mViewPosY - mMarkerOffsetY, null);
		}
		else
		{
			//- View-Position aus der Bild-Position berechnen
			float[] pts = { mImagePosX, mImagePosY }; 
			TTGlobals.mMatrix.mapPoints(pts);

			mViewPosX = pts[0];
			mViewPosY = pts[1];

			//- und anschließend malen
			canvas.drawBitmap(mMarkerBitmap, mViewPosX - mMarkerOffsetX, mViewPosY - mMarkerOffsetY, null);
		}

		// Cleared here so later draws follow the matrix from the image position again.
		isMarkerMove = false;
	}
	//-------------------------------------------------------------------------------------------------------

}
