/*
 * Horizontal scroll container whose scrolling can be switched off and which calls an
 * OnEndScrollListener once a touch scroll or a fling comes to rest. fling marks a running fling,
 * and onScrollChanged watches its step size and fires the listener when the motion nearly stops.
 * onTouchEvent fires the listener on finger lift when no fling followed.
 */
package de.cynotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TTVProjects extends HorizontalScrollView
{
    private boolean mScrollable = true;
    private boolean mIsFling;
    private OnEndScrollListener mOnEndScrollListener;

    public TTVProjects(Context context)
    {
        super(context);
    }

    public TTVProjects(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TTVProjects(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled)
    {
        mScrollable = enabled;
    }

    public boolean isScrollable()
    {
        return mScrollable;
    }

    @Override
    public void fling(int velocityX)
    {
        // Flings with a speed of 20 or less are dropped entirely, so no fling starts and mIsFling
        // stays unchanged. A fling at the content edge moves nothing, so it ends at once.
        if (velocityX > 20 || velocityX < -20)
        {
            super.fling(velocityX);
            mIsFling = canScrollHorizontally(velocityX);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);

        // During a fling each step is compared with the last position, and a step under 5 px
        // counts as the end. For example, steps of 40, 12 and 3 px fire on the 3 px step, and
        // clearing mIsFling stops repeat calls.
        if (mIsFling && Math.abs(x - oldX) < 5)
        {
            if (mOnEndScrollListener != null)
                mOnEndScrollListener.onEndScroll();

            mIsFling = false;
        }
    }

    public OnEndScrollListener getOnEndScrollListener()
    {
        return mOnEndScrollListener;
    }

    public void setOnEndScrollListener(OnEndScrollListener listener)
    {
        mOnEndScrollListener = listener;
    }

    public static interface OnEndScrollListener
    {
        public void onEndScroll();
    }

    @Override
    public boolean performClick()
    {
        // Always reports the click as handled, whatever super returned.
        super.performClick();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When disabled, touches are never intercepted, so child views still receive them.
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While disabled, every touch is consumed here, so nothing scrolls.
        if (!mScrollable) return true;
        else
        {
            // A new touch stops a running fling, which then makes no more scroll steps.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) mIsFling = false;
            // On ACTION_UP the superclass may call fling, which sets mIsFling before the check
            // below. A lift with no fling, or with a fling of speed 20 or less, fires the listener
            // at once.
            boolean handled = super.onTouchEvent(ev);
            if (handled && ev.getAction() == MotionEvent.ACTION_UP && !mIsFling)
            {
                if (mOnEndScrollListener != null)
                    mOnEndScrollListener.onEndScroll();
            }
            return handled;
        }
    }
}
