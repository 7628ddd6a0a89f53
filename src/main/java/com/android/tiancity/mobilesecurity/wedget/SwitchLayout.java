/*
 * Lays pages side by side and shows one at a time through the view's horizontal scroll offset.
 * Measuring gives every child the pager's exact size, and layout puts child i at i times the
 * width. A drag scrolls the view directly. On release, onTouchEvent picks a target page and
 * scrollToScreen starts the Scroller. computeScroll then moves the view one frame at a time.
 * mCurScreen, the Scroller and a velocity tracker are shared across these steps; the tracker lives
 * only from the first event of a gesture to its up or cancel.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager for the guide. Every child is a full-size page placed at x = i * width.
 * A drag or fling snaps to the next or previous page and reports it to the listener. A forward
 * swipe on the last page reports getChildCount(), which the guide takes as "done".
 */
public class SwitchLayout extends ViewGroup {

	/**
	 * Pixels per second, because velocity is computed with units of 1000. A fling faster than 600
	 * px/s in either direction decides the page whatever the distance moved.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Snap duration is 1 ms per pixel up to this cap: a 180 px snap takes 180 ms, a 960 px snap
	 * takes 500 ms.
	 */
	private static final int MAX_DURATION = 500;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * Index of the page settled on or being snapped to; onLayout uses it to restore the offset.
	 */
	private int mCurScreen = 0;
	/**
	 * mDownX serves both the slop test in onInterceptTouchEvent and the distance test on release.
	 * mLastMotionX is the x already applied to the scroll.
	 */
	private float mDownX, mDownY, mLastMotionX;
	private boolean mDragging = false;
	private OnViewChangeListener mOnViewChangeListener;

	public SwitchLayout(Context context) {
		this(context, null);
	}

	public SwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// Device-scaled distance a finger must travel before a move counts as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for AT_MOST and EXACTLY, so the pager fills what
		// the parent offers.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Each page gets exactly the size of the pager
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With width 480, child 2 spans 960 to 1440. A GONE child is skipped but keeps its slot,
		// because the position comes from the index.
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(i * width, 0, (i + 1) * width, height);
			}
		}
		// Keep the current page in place after a size change
		if (changed && mScroller.isFinished()) {
			// Only when no snap is running, so an animation in progress is not cut short.
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Scrolls smoothly to the given page and tells the listener. */
	public void snapToScreen(int whichScreen) {
		if (getChildCount() == 0) {
			return;
		}
		// Out-of-range requests are clamped: with 3 pages, -1 becomes 0 and 5 becomes 2.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollToScreen(whichScreen);
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.onViewChange(whichScreen);
		}
	}

	private void scrollToScreen(int whichScreen) {
		mCurScreen = whichScreen;
		// Example: width 480 and scrollX 300 while snapping to page 1 gives dx = 180.
		int dx = whichScreen * getWidth() - getScrollX();
		if (!mScroller.isFinished()) {
			// Stops the previous snap so the new one starts from the view's present offset.
			mScroller.abortAnimation();
		}
		if (dx != 0) {
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), MAX_DURATION));
		}
		// The redraw this requests is what calls computeScroll and drives the animation.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs; each frame moves the view and asks for another
		// draw until the Scroller is finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		// The mask strips the pointer-index bits, so multi-touch downs and ups compare correctly.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mLastMotionX = x;
			// A touch during a running snap is taken at once, so the finger can catch the moving
			// page.
			mDragging = !mScroller.isFinished();
			trackMovement(ev, true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackMovement(ev, false);
			// Example with a slop of 16: moving 20 right and 8 down starts a drag, while 20 right
			// and 30 down leaves the gesture to the child.
			float dx = Math.abs(x - mDownX);
			// Take over only a drag that is mainly horizontal
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(y - mDownY)) {
				mDragging = true;
				// Restarting from here keeps the page from jumping by the slop distance.
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			releaseTracker();
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no pages there is nothing to scroll, so the gesture is declined.
		if (getChildCount() == 0) {
			return false;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = event.getX();
		// The tracker is cleared on down, so the velocity covers only this gesture.
		trackMovement(event, action == MotionEvent.ACTION_DOWN);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = x;
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive delta and scrolls forward. The result is
			// clamped to [0, maxX]; with 3 pages of 480, maxX is 960.
			int delta = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + delta, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			int half = getWidth() / 2;
			float moved = mDownX - x;
			int target = mCurScreen;
			// Velocity is checked before distance. With width 480: a velocity of -700 goes forward
			// even after 50 px; a velocity of 200 with 300 px moved goes forward (300 > 240); 100
			// px stays put.
			if (velocityX < -SNAP_VELOCITY) {
				target++;
			} else if (velocityX > SNAP_VELOCITY) {
				target--;
			} else if (moved > half) {
				target++;
			} else if (moved < -half) {
				target--;
			}
			// target can only overshoot by one. A target of -1 is clamped to 0 inside
			// snapToScreen.
			if (target >= getChildCount()) {
				// Forward swipe on the last page: stay there, but report it
				scrollToScreen(getChildCount() - 1);
				if (mOnViewChangeListener != null) {
					// One past the last index, so it differs from any real page.
					mOnViewChangeListener.onViewChange(getChildCount());
				}
			} else {
				snapToScreen(target);
			}
			mDragging = false;
			releaseTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag returns to the current page without telling the listener.
			scrollToScreen(mCurScreen);
			mDragging = false;
			releaseTracker();
			break;
		}
		return true;
	}

	private void trackMovement(MotionEvent ev, boolean reset) {
		if (mVelocityTracker == null) {
			// Obtained on the first event of a gesture; releaseTracker leaves it null again
			// afterwards.
			mVelocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseTracker() {
		if (mVelocityTracker != null) {
			// Recycling returns it to the shared pool, and nulling it makes the next gesture
			// obtain a fresh one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
