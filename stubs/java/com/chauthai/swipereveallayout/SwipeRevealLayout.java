// Stand-in for the swipereveallayout library's SwipeRevealLayout: main view dragged over a view on the right.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Holds two children: the first (secondary) sits at the right edge, the second (main) on top.
 * Open means the main view is moved left by the secondary view's width. Only moves of the main
 * view call the listener; open(false) and close(false) move it silently.
 */
public class SwipeRevealLayout extends ViewGroup {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private View mMainView;
    private View mSecondaryView;
    private final ViewDragHelper mDragHelper;
    private SwipeListener mListener;
    private boolean mOpened;
    // dp per second
    private int mMinFlingVelocity = 300;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * This stub reads none of the layout's XML attributes, so a drag edge, mode or fling velocity
     * set in XML has no effect here: the secondary view always sits at the right edge. The
     * library's SwipeRevealLayout reads those attributes in its constructor.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1.0f, mDragCallback);
    }

    public void setSwipeListener(SwipeListener listener) {
        mListener = listener;
    }

    public void setMinFlingVelocity(int velocity) {
        mMinFlingVelocity = velocity;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open(boolean animation) {
        moveTo(true, animation);
    }

    public void close(boolean animation) {
        moveTo(false, animation);
    }

    private void moveTo(boolean open, boolean animation) {
        if (animation) {
            mDragHelper.smoothSlideViewTo(mMainView, open ? -mSecondaryView.getWidth() : 0, mMainView.getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            mOpened = open;
            requestLayout();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSecondaryView = getChildAt(0);
        mMainView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        mSecondaryView.layout(width - mSecondaryView.getMeasuredWidth(), 0, width, mSecondaryView.getMeasuredHeight());
        // A layout pass during a drag keeps the main view where the finger has it.
        int left = mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE ? mMainView.getLeft()
                : mOpened ? -mSecondaryView.getMeasuredWidth() : 0;
        mMainView.layout(left, 0, left + mMainView.getMeasuredWidth(), mMainView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mMainView;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Keeps scrolling parents from taking the drag over.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return mSecondaryView.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-mSecondaryView.getWidth(), Math.min(0, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float minVelocity = mMinFlingVelocity * getResources().getDisplayMetrics().density;
            boolean open;
            if (xvel >= minVelocity) {
                open = false;
            } else if (xvel <= -minVelocity) {
                open = true;
            } else {
                open = mMainView.getLeft() < -mSecondaryView.getWidth() / 2;
            }
            mDragHelper.settleCapturedViewAt(open ? -mSecondaryView.getWidth() : 0, mMainView.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Reaching an end calls the listener once per change of state.
            boolean opened = left == -mSecondaryView.getWidth();
            if ((opened || left == 0) && opened != mOpened) {
                mOpened = opened;
                if (mListener == null)
                    return;
                if (opened)
                    mListener.onOpened(SwipeRevealLayout.this);
                else
                    mListener.onClosed(SwipeRevealLayout.this);
            } else if (mListener != null) {
                mListener.onSlide(SwipeRevealLayout.this, -left / (float) mSecondaryView.getWidth());
            }
        }
    };
}
