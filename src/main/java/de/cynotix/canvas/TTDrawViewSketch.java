/*
 * Lets the user mark up an image with rectangles, pen strokes or arrows. The image comes from
 * TTGlobals.mPath, or, when that is empty, a blank white 2048x1536 canvas is created. Touch
 * gestures become shapes in the static mRects according to mAction. onDraw overlays them in view
 * coordinates, and save maps them into bitmap coordinates, draws them in and writes a JPEG to the
 * selected picture's path rather than to mPath. These statics belong to this class and are reset
 * each time setupDrawing runs.
 */
package de.cynotix.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.cynotix.TTGlobals;
import de.cynotix.utils.TTFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TTDrawViewSketch extends ImageView {
	public static final int RECT = 1;
	public static final int ARROW = 2;
	public static final int PEN = 3;

	/**
	 * Active tool, shared by every instance of this class and checked afresh on each touch event.
	 */
	public static int mAction = RECT;
	/**
	 * Default paint copied into every new shape; it also outlines the rectangle while it is being
	 * dragged.
	 */
	public static Paint mPaint;
	/**
	 * Shapes kept in the order drawn, so onDraw and save paint later ones on top.
	 */
	public static List<DrawObjectSketch> mRects = new ArrayList<DrawObjectSketch>();
	public static Stack<DrawObjectSketch> mStack = new Stack<DrawObjectSketch>();

	boolean move = false;

	private int mStartX;
	private int mStartY;
	private int mEndX;
	private int mEndY;

	float mX;
	float mY;

	PointF startPoint; // start
	PointF endPoint; // end
	boolean isDrawing; // in drawing state
	/**
	 * Shape under construction for a pen or arrow gesture, already present in mRects.
	 */
	private DrawObjectSketch draw;

	private Bitmap mBitmap = null;

	public TTDrawViewSketch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setupDrawing();
	}

	/**
	 * No setup here: no bitmap is created and the shared paint and list are left untouched.
	 */
	public TTDrawViewSketch(final Context context) {
		super(context);
	}

	/**
	 * A shape holds either a rect or a path, plus its own copy of the paint taken when it began.
	 */
	public class DrawObjectSketch {
		Path path;
		Paint paint;
		RectF rect;
	}

	private void setupDrawing() {
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(6);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		// Any non-empty mPath is decoded as the image; an IOException leaves mBitmap null with no
		// image shown.
		if (TTGlobals.mPath.equals("") == false) {
			final String filename = TTGlobals.mPath;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The bounds pass only reads dimensions, which later size the rotated copy to the
				// full decoded picture.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(filename, options);

				final BitmapFactory.Options options1 = new BitmapFactory.Options();
				options1.inMutable = true;
				final Bitmap bpreview = BitmapFactory
					.decodeFile(filename, options1);

				final ExifInterface exif = new ExifInterface(filename);
				final String orientString = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing tag means normal orientation; only rotations of 90, 180 and 270
				// degrees are applied, and any other value leaves the angle at 0.
				final int orientation = orientString != null ? Integer
					.parseInt(orientString)
					: ExifInterface.ORIENTATION_NORMAL;

				int rotationAngle = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotationAngle = 90;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotationAngle = 180;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotationAngle = 270;
				}

				final Matrix matrix = new Matrix();
				// Rotating about the centre through createBitmap gives swapped sides for 90 and
				// 270, e.g. 2000x1000 becomes 1000x2000.
				matrix.setRotate(rotationAngle, (float)bpreview.getWidth() / 2,
					(float)bpreview.getHeight() / 2);

				this.mBitmap = Bitmap.createBitmap(bpreview, 0, 0,
					options.outWidth, options.outHeight, matrix, true);
				this.setImageBitmap(this.mBitmap);
			} catch (final IOException e) {
			}
		} else {
			// No image selected, display a new drawing canvas
			this.mBitmap = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
			// A freshly created ARGB bitmap is transparent, so it is filled white to act as paper.
			this.mBitmap.eraseColor(Color.WHITE);
			this.setImageBitmap(this.mBitmap);
		}

		// Each setup starts with no shapes.
		mRects.clear();
		mStack.clear();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Stored shapes are in view coordinates and are drawn straight onto the view above the
		// image.
		for (final DrawObjectSketch rect : mRects) {
			if (rect.rect != null) {
				canvas.drawRect(rect.rect, rect.paint);
			}
			if (rect.path != null) {
				canvas.drawPath(rect.path, rect.paint);
			}
		}

		// Preview outline, shown only while a rectangle drag is in progress.
		if (this.move) {
			canvas.drawRect(this.mStartX, this.mStartY, this.mEndX, this.mEndY,
				mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Each tool block handles only its own mode; unlisted actions return false so the view
		// does not consume them.
		if (mAction == TTDrawViewSketch.RECT) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.mStartX = (int)event.getX();
				this.mStartY = (int)event.getY();
				this.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				this.move = true;
				this.mEndX = (int)event.getX();
				this.mEndY = (int)event.getY();
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				this.move = false;
				this.mEndX = (int)event.getX();
				this.mEndY = (int)event.getY();

				final RectF rect = new RectF();
				rect.set(this.mStartX, this.mStartY, this.mEndX, this.mEndY);
				final DrawObjectSketch draw = new DrawObjectSketch();
				draw.rect = rect;
				// The paint is copied so a later colour or width change in mPaint leaves this
				// rectangle as drawn.
				draw.paint = new Paint(mPaint);
				draw.path = null;

				mRects.add(draw);
				this.invalidate();
				break;
			default:
				return false;
			}
		}

		if (mAction == TTDrawViewSketch.PEN) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.draw = new DrawObjectSketch();
				this.draw.rect = null;
				this.draw.paint = new Paint(mPaint);
				this.draw.path = new Path();
				// Added at touch-down so the growing stroke is redrawn during the move events.
				mRects.add(this.draw);

				this.draw.path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				this.draw.path.lineTo(event.getX(), event.getY());
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				this.draw.path.lineTo(event.getX(), event.getY());
				this.invalidate();
				break;
			default:
				return false;
			}
		}

		// Every move resets the arrow and rebuilds it from the fixed start to the current point,
		// so only the last move before ACTION_UP shapes the result.
		if (mAction == TTDrawViewSketch.ARROW) {
			final float x = event.getX();
			final float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.draw = new DrawObjectSketch();
				this.draw.rect = null;
				this.draw.paint = new Paint(mPaint);
				// Filled and stroked so the arrow head triangle is drawn solid.
				this.draw.paint.setStyle(Paint.Style.FILL_AND_STROKE);
				this.draw.path = new Path();
				mRects.add(this.draw);

				this.mX = x;
				this.mY = y;

				this.startPoint = new PointF(event.getX(), event.getY());
				this.endPoint = new PointF();
				this.invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				this.draw.path.reset();
				this.draw.path.moveTo(this.startPoint.x, this.startPoint.y);

				this.mX = x;
				this.mY = y;
				this.endPoint.x = event.getX();
				this.endPoint.y = event.getY();
				this.isDrawing = true;
				this.draw.path.lineTo(event.getX(), event.getY());
				{
					// we'll need these later
					final float lineLength = 0.9f * (float)Math.sqrt(
						(this.endPoint.x - this.startPoint.x)
							* (this.endPoint.x - this.startPoint.x)
							+ (this.endPoint.y - this.startPoint.y)
							* (this.endPoint.y - this.startPoint.y));
					final float xLength = 0.9f
						* (this.endPoint.x - this.startPoint.x);
					final float yLength = 0.9f
						* (this.endPoint.y - this.startPoint.y);

					// scalingFactor is 15 over the shortened shaft length, so the head's
					// half-width is always 15 pixels and its base centre sits 15 pixels short of
					// the shortened shaft end. Example: start (10,10), end (10,210) gives yLength
					// 180, scalingFactor 1/12, p1 (25,175), p3 (-5,175), tip (10,210). A
					// zero-length drag uses 0 and collapses the head onto the start point.
					final float scalingFactor = lineLength > 0 ? 1 / (lineLength / 15) : 0;

					final float p1x = this.startPoint.x + (1 - scalingFactor)
						* xLength + scalingFactor * yLength;
					final float p1y = this.startPoint.y + (1 - scalingFactor)
						* yLength - scalingFactor * xLength;

					final float p2x = this.endPoint.x;
					final float p2y = this.endPoint.y;

					final float p3x = this.startPoint.x + (1 - scalingFactor)
						* xLength - scalingFactor * yLength;
					final float p3y = this.startPoint.y + (1 - scalingFactor)
						* yLength + scalingFactor * xLength;

					// arrow head: triangle from p1 over the tip to p3 and back to p1

					this.draw.path.moveTo(p1x, p1y);
					this.draw.path.lineTo(p2x, p2y);
					this.draw.path.lineTo(p3x, p3y);
					this.draw.path.lineTo(p1x, p1y);
					this.draw.path.lineTo(p1x, p1y);
				}

				this.endPoint.x = event.getX();
				this.endPoint.y = event.getY();
				this.isDrawing = false;
				this.invalidate();

				break;

			case MotionEvent.ACTION_UP:
				break;

			default:
				return false;
			}
		}

		// Returning true keeps the remaining events of the gesture coming to this view.
		return true;
	}

	public void save() {
		// Inverting the image matrix converts the view coordinates of the stored shapes into pixel
		// coordinates of mBitmap.
		final Matrix imageMatrix = this.getImageMatrix();
		final Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);

		final Canvas canvas = new Canvas(this.mBitmap);
		for (final DrawObjectSketch rect : mRects) {
			// Width is doubled on each shape's paint object before it is drawn into the bitmap.
			rect.paint.setStrokeWidth(2.0f * rect.paint.getStrokeWidth());
			if (rect.rect != null) {
				// mapRect and transform change the stored shapes themselves, so after saving,
				// mRects holds bitmap coordinates.
				inverse.mapRect(rect.rect);
				canvas.drawRect(rect.rect, rect.paint);
			}
			if (rect.path != null) {
				rect.path.transform(inverse);
				canvas.drawPath(rect.path, rect.paint);
			}
		}

		// The target is the selected picture's file, not mPath, so a blank-canvas sketch is
		// written there as well.
		final TTFile file = new TTFile(
			TTGlobals.getEntityPath(TTGlobals.mSelPicture.getEntity())
				+ "/" + TTGlobals.mSelPicture.getFilename());
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			// JPEG at quality 100; an exception is printed and the stream is still closed in
			// finally.
			this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs whether or not the write succeeded.
		file.setExternalPermission();
	}

}
