/*
 * Records touch samples as a list of points and rebuilds one Path from the whole list on every
 * draw. Points are read in pairs: an even-indexed point is the control of a quadratic segment
 * ending at the odd-indexed point after it, and a point flagged start begins a new subpath. Only
 * the historical samples batched in each down or move event are stored.
 */
package de.cynotix.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TTDrawViewSignature2 extends View implements View.OnTouchListener {

	private static final float STROKE_WIDTH = 5f;
	Paint paint = new Paint();
	List<Point> points = new ArrayList<Point>();
	boolean newStroke = true;

	public TTDrawViewSignature2(final Context context) {
		super(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		this.setOnTouchListener(this);

		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(STROKE_WIDTH);
		this.paint.setColor(Color.BLACK);
		this.paint.setStrokeWidth(2);
	}

	public TTDrawViewSignature2(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		this.setOnTouchListener(this);

		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(STROKE_WIDTH);
		this.paint.setColor(Color.BLACK);
		this.paint.setStrokeWidth(2);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		boolean first = true;
		final Path path = new Path();
		// Stepping by two keeps pairs aligned; a lone last point is joined with a straight line.
		for (int i = 0; i < this.points.size(); i += 2) {
			final Point point = this.points.get(i);
			if (first || point.start) {
				first = false;
				path.moveTo(point.x, point.y);
			} else if (i < this.points.size() - 1) {
				final Point next = this.points.get(i + 1);
				path.quadTo(point.x, point.y, next.x, next.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		canvas.drawPath(path, this.paint);
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.newStroke = true;
			}

			for (int i = 0; i < event.getHistorySize(); i++) {
				final Point point = new Point();
				point.x = event.getHistoricalX(i);
				point.y = event.getHistoricalY(i);
				if (this.newStroke) {
					this.newStroke = false;
					// Pads an odd-length list by repeating its last point so the new stroke's
					// start lands on an even index where onDraw sees it, e.g. size 5 becomes 6 and
					// the start goes at index 6.
					if (this.points.size() % 2 == 1) {
						this.points.add(this.points.get(this.points.size() - 1));
					}
					point.start = true;
				}
				this.points.add(point);
			}

			this.invalidate();
			return true;
		} else {
			// Up events go to the default View handling.
			return super.onTouchEvent(event);
		}
	}

	class Point {
		float x, y;
		float dx, dy;
		boolean start;

		@Override
		public String toString() {
			return this.x + ", " + this.y;
		}
	}

	public void clear() {
		this.points.clear();
		this.invalidate();
	}

	/**
	 * Returns true whatever has been drawn, including after clear.
	 */
	public boolean isSigned() {
		return true;
	}

}
