// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps map type, camera position and markers, and shows them on a plain area: a background colour
 * per map type and the markers as dots, placed around the camera target at the camera's zoom.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int[]  sColors = { Color.LTGRAY, 0xFFF2EFE9, 0xFF3B4A2F, 0xFFDCE6C8, 0xFF56624A };

    public interface OnMapLongClickListener {
        void onMapLongClick (LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange (CameraPosition cameraPosition);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick (Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart (Marker marker);
        void onMarkerDrag (Marker marker);
        void onMarkerDragEnd (Marker marker);
    }

    final MapArea               mArea;
    private final UiSettings    mUiSettings = new UiSettings();
    private final List<Marker>  mMarkers = new ArrayList<Marker>();
    private int                 mMapType = MAP_TYPE_NORMAL;
    private CameraPosition      mCamera = new CameraPosition (new LatLng (0, 0), 2);
    private boolean             mMyLocationEnabled;
    private OnMapLongClickListener      mLongClickListener;
    private OnInfoWindowClickListener   mInfoWindowClickListener;
    private OnMarkerDragListener        mMarkerDragListener;

    GoogleMap (Context context) {
        mArea = new MapArea (context);
    }

    /**
     * Only stores the flag: this stub draws no location dot and checks no permission, while the
     * Maps SDK shows the location and throws SecurityException without it.
     */
    public void setMyLocationEnabled (boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return (mUiSettings);
    }

    public void setOnMapLongClickListener (OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener (OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener (OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public void setMapType (int mapType) {
        mMapType = mapType;
        mArea.invalidate();
    }

    public int getMapType() {
        return (mMapType);
    }

    public CameraPosition getCameraPosition() {
        return (mCamera);
    }

    /**
     * Jumps to the new position at once, while the Maps SDK animates the move.
     */
    public void animateCamera (CameraUpdate update) {
        mCamera = update.mPosition;
        mArea.invalidate();
    }

    public Marker addMarker (MarkerOptions options) {
        Marker  marker = new Marker (options, mMarkers, mArea);
        mMarkers.add (marker);
        mArea.invalidate();
        return (marker);
    }

    public void clear() {
        mMarkers.clear();
        mArea.invalidate();
    }

    /**
     * The plain map area: a long press gives the touch point as a position, a tap on a marker its
     * info window click, and a touch on a draggable marker moved and let go drags it there.
     */
    class MapArea extends View {

        private final Paint mPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        private float       mTouchX;
        private float       mTouchY;
        private Marker      mDragged;
        private boolean     mDragging;

        MapArea (Context context) {
            super (context);
            setClickable (true);
            setLongClickable (true);
            mPaint.setTextSize (28);
        }

        /** Degrees per pixel at the camera's zoom (256 pixels show the whole world at zoom 0). */
        private double scale() {
            return (360 / (256 * Math.pow (2, mCamera.zoom)));
        }

        private float x (LatLng latLng) {
            return ((float) (getWidth() / 2 + (latLng.longitude - mCamera.target.longitude) / scale()));
        }

        private float y (LatLng latLng) {
            return ((float) (getHeight() / 2 - (latLng.latitude - mCamera.target.latitude) / scale()));
        }

        private LatLng position() {
            return (new LatLng (mCamera.target.latitude - (mTouchY - getHeight() / 2) * scale(),
                                mCamera.target.longitude + (mTouchX - getWidth() / 2) * scale()));
        }

        @Override
        public boolean onTouchEvent (MotionEvent event) {
            mTouchX = event.getX();
            mTouchY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDragged = null;
                for (Marker marker : mMarkers) {
                    // This stub takes a draggable marker on touch-down and drags it by moving; the
                    // Maps SDK starts a drag only after a long press.
                    if (marker.isDraggable() && Math.hypot (x (marker.getPosition()) - mTouchX, y (marker.getPosition()) - mTouchY) < 40) {
                        mDragged = marker;
                    }
                }
            }
            else if (mDragged != null && (mDragging || event.getAction() == MotionEvent.ACTION_MOVE)) {
                // A drag is no click and no long press.
                cancelLongPress();
                setPressed (false);
                mDragged.setPosition (position());
                if (mMarkerDragListener != null) {
                    if (! mDragging) {
                        mMarkerDragListener.onMarkerDragStart (mDragged);
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mMarkerDragListener.onMarkerDrag (mDragged);
                    }
                    else {
                        mMarkerDragListener.onMarkerDragEnd (mDragged);
                    }
                }
                mDragging = event.getAction() == MotionEvent.ACTION_MOVE;
                return (true);
            }
            return (super.onTouchEvent (event));
        }

        @Override
        public boolean performLongClick() {
            if (mLongClickListener != null) {
                mLongClickListener.onMapLongClick (position());
            }
            return (true);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            for (Marker marker : new ArrayList<Marker> (mMarkers)) {
                // A tap near a marker reports its info window click at once, while the Maps SDK
                // first opens the window and reports taps on it.
                if (mInfoWindowClickListener != null && Math.hypot (x (marker.getPosition()) - mTouchX, y (marker.getPosition()) - mTouchY) < 40) {
                    mInfoWindowClickListener.onInfoWindowClick (marker);
                    break;
                }
            }
            return (true);
        }

        @Override
        protected void onDraw (Canvas canvas) {
            canvas.drawColor (sColors[mMapType]);
            for (Marker marker : mMarkers) {
                float   x = x (marker.getPosition());
                float   y = y (marker.getPosition());
                mPaint.setColor (Color.RED);
                canvas.drawCircle (x, y, 12, mPaint);
                mPaint.setColor (Color.BLACK);
                if (marker.getTitle() != null) {
                    canvas.drawText (marker.getTitle(), x + 16, y - 16, mPaint);
                }
            }
        }
    }
}
