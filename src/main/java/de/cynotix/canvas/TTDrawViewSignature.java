package de.cynotix.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TTDrawViewSignature extends View {

	private int width;
	private int height;
	private int paintColor = Color.BLACK;
	private boolean isSigned;
	private Path drawPath;
	private Paint drawPaint, canvasPaint;
	private Canvas drawCanvas;
	private Bitmap canvasBitmap;
	/**
	 * x and y hold the previous sample, which places the control point of the next curve segment.
	 */
	private float brushSize, x, y;

	public TTDrawViewSignature(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setupDrawing();
	}

	private void setupDrawing() {
		this.drawPath = new Path();
		this.drawPaint = new Paint();
		this.drawPaint.setColor(this.paintColor);
		this.drawPaint.setAntiAlias(true);
		this.drawPaint.setStrokeWidth(6);
		this.drawPaint.setStyle(Paint.Style.STROKE);
		this.drawPaint.setStrokeJoin(Paint.Join.ROUND);
		this.drawPaint.setStrokeCap(Paint.Cap.ROUND);
		this.canvasPaint = new Paint(Paint.DITHER_FLAG);
		this.isSigned = false;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldW,
		final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		this.width = w;
		this.height = h;
		this.isSigned = false;
		// A resize replaces the bitmap, dropping strokes already drawn; e.g. a 600x400 view gets a
		// guide line from (50,300) to (550,300).
		this.canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		this.drawCanvas = new Canvas(this.canvasBitmap);
		this.drawCanvas.drawLine(50, this.height - 100, this.width
			- 50, this.height - 100, this.drawPaint);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawBitmap(this.canvasBitmap, 0, 0, this.canvasPaint);
		canvas.drawPath(this.drawPath, this.drawPaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();

		// Are we in historical mode ?
		if (event.getHistorySize() > 0) {
			final int historySize = event.getHistorySize() - 1;
			this.x = event.getHistoricalX(historySize);
			this.y = event.getHistoricalY(historySize);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.x = touchX;
			this.y = touchY;
			this.drawPath.moveTo(touchX, touchY);

			break;
		case MotionEvent.ACTION_MOVE:
			final float xPosition = (this.x + touchX) / 2;
			final float yPosition = (this.y + touchY) / 2;
			this.drawPath.quadTo(xPosition, yPosition, touchX, touchY);

			break;
		case MotionEvent.ACTION_UP:
			final float xPosition0 = (this.x + touchX) / 2;
			final float yPosition0 = (this.y + touchY) / 2;
			this.drawPath.quadTo(xPosition0, yPosition0, touchX, touchY);

			// Commits the stroke to the bitmap and empties the path so it is not drawn twice.
			this.drawCanvas.drawPath(this.drawPath, this.drawPaint);
			this.drawPath.reset();

			this.isSigned = true;
			break;
		default:
			break;
		}

		this.invalidate();
		return true;
	}

	public void setBrushSize(final float newSize) {
		// Converts density-independent units to pixels, e.g. 3 at density 2 gives 6; this applies
		// to later strokes and to the guide line that startNew redraws.
		final float pixelAmount = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, newSize, this
				.getResources().getDisplayMetrics());
		this.brushSize = pixelAmount;
		this.drawPaint.setStrokeWidth(this.brushSize);
	}

	public void startNew() {
		// Clearing to transparent wipes the strokes and the guide line; the line is then redrawn
		// with the current paint, and it does not count as signed.
		this.drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		this.drawCanvas.drawLine(50, this.height - 100, this.width
			- 50, this.height - 100, this.drawPaint);
		this.invalidate();
		this.isSigned = false;
	}

	public boolean isSigned() {
		return this.isSigned;
	}

}
