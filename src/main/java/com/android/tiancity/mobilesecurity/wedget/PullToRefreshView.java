/*
 * Moves its own scroll offset to reveal a header or footer, while the list inside keeps the
 * touches it can use. onInterceptTouchEvent watches moves and, through tryStartPull, takes the
 * gesture over once the list is at an edge. onTouchEvent then scrolls by half the finger's travel.
 * On release, release either parks on the header or footer and calls its listener, or springs
 * back. The refreshing flags block new pulls until the caller ends them with
 * onHeaderRefreshComplete or onFooterRefreshComplete, and animations run through the Scroller and
 * computeScroll.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.android.tiancity.mobilesecurity.R;

/**
 * Vertical layout around a list that adds pull-down refresh and pull-up load.
 * The header sits above the top (negative top margin) and the footer below the list, so a
 * pull only scrolls this view to show one of them. Touches go to the list unless it is at its
 * top and the drag goes down, or at its end and the drag goes up.
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Direction of the current pull, decided once per gesture in tryStartPull.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	/**
	 * Length of every settle animation, in milliseconds.
	 */
	private static final int DURATION = 300;

	private View mHeaderView, mFooterView;
	private View mHeaderProgress, mFooterProgress;
	private int mHeaderHeight, mFooterHeight;
	private AdapterView<?> mAdapterView;
	private Scroller mScroller;
	private int mTouchSlop;

	private int mPullState = PULL_NONE;
	private boolean mHeaderRefreshing = false;
	private boolean mFooterRefreshing = false;
	/**
	 * mStartY is where the pull was taken over, not the touch-down, so the view does not jump by
	 * the slop.
	 */
	private float mDownX, mDownY, mStartY;
	/**
	 * Scroll offset when the pull began, so a pull started while a spring-back ran continues from
	 * there.
	 */
	private int mStartScroll;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The header is added in the constructor, before children declared in XML, and index 0
		// keeps it first.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.tc_news_refresh_header, this, false);
		mHeaderProgress = mHeaderView.findViewById(R.id.tc_pull_refresh_progress);
		// Measured with no limit, so the height is the header's natural height.
		mHeaderHeight = measureHeight(mHeaderView);
		mHeaderProgress.setVisibility(View.GONE);
		// Hidden above the top edge; the list starts at y = 0
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		params.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several children are AdapterViews, the last one is used.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		// The footer follows the list, just below the bottom edge
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.tc_news_refresh_footer, this, false);
		mFooterProgress = mFooterView.findViewById(R.id.tc_pull_load_progress);
		mFooterHeight = measureHeight(mFooterView);
		mFooterProgress.setVisibility(View.GONE);
		// Appended after the XML children, so the footer is laid out after the list.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	private int measureHeight(View view) {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			// Each gesture starts undecided.
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true, the list gets a cancel and the following moves come to
			// onTouchEvent.
			if (tryStartPull(x, y)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float y = e.getY();
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Nothing below took the touch, decide on the first move
			mDownX = e.getX();
			mDownY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Until a pull starts, moves are consumed without scrolling.
			if (mPullState == PULL_NONE && !tryStartPull(e.getX(), y)) {
				return true;
			}
			// Half of the finger's way, so the pull feels stiff
			int target = mStartScroll - (int) ((y - mStartY) / 2);
			// From scroll 0, a finger 120 px past mStartY gives -60. The clamps keep a down pull
			// at or above the top and an up pull at or below it, so one pull never reveals the
			// other end.
			if (mPullState == PULL_DOWN) {
				target = Math.min(target, 0);
			} else {
				target = Math.max(target, 0);
			}
			scrollTo(0, target);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPullState != PULL_NONE) {
				// Only a real lift can trigger a refresh; a cancel always springs back.
				release(action == MotionEvent.ACTION_UP);
			}
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(e);
	}

	/** Starts a pull if the move is a vertical drag the list cannot take. */
	private boolean tryStartPull(float x, float y) {
		float dy = y - mDownY;
		// No new pull while a refresh runs, or when no list was found.
		if (mHeaderRefreshing || mFooterRefreshing || mAdapterView == null) {
			return false;
		}
		// The move must pass the touch slop and be more vertical than horizontal.
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(x - mDownX)) {
			return false;
		}
		if (dy > 0 && isListAtTop()) {
			mPullState = PULL_DOWN;
		} else if (dy < 0 && isListAtEnd()) {
			mPullState = PULL_UP;
		} else {
			return false;
		}
		// A spring-back still running stops here, so it does not fight the finger.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mStartY = y;
		mStartScroll = getScrollY();
		return true;
	}

	private boolean isListAtTop() {
		View first = mAdapterView.getChildAt(0);
		// An empty list counts as at its top, so it can still be pulled down.
		if (first == null) {
			return true;
		}
		return mAdapterView.getFirstVisiblePosition() == 0
				&& first.getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isListAtEnd() {
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		if (last == null) {
			// An empty list never counts as at its end, so it can't be pulled up.
			return false;
		}
		return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	private void release(boolean up) {
		int scrollY = getScrollY();
		// The header must be fully shown: with an 80 px header, scrollY must reach -80, which
		// takes a 160 px drag.
		if (up && mPullState == PULL_DOWN && -scrollY >= mHeaderHeight) {
			mHeaderRefreshing = true;
			mHeaderProgress.setVisibility(View.VISIBLE);
			// Parks with the whole header visible while the refresh runs.
			smoothScrollTo(-mHeaderHeight);
			if (mOnHeaderRefreshListener != null) {
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			}
		} else if (up && mPullState == PULL_UP && scrollY >= mFooterHeight) {
			mFooterRefreshing = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			smoothScrollTo(mFooterHeight);
			if (mOnFooterRefreshListener != null) {
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
		} else {
			// Short of the mark: spring back
			smoothScrollTo(0);
		}
	}

	/** Hides the header after a refresh; does nothing when no refresh runs. */
	public void onHeaderRefreshComplete() {
		if (!mHeaderRefreshing) {
			return;
		}
		mHeaderRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		smoothScrollTo(0);
	}

	/** Hides the footer after a load; does nothing when no load runs. */
	public void onFooterRefreshComplete() {
		if (!mFooterRefreshing) {
			return;
		}
		mFooterRefreshing = false;
		mFooterProgress.setVisibility(View.GONE);
		smoothScrollTo(0);
	}

	private void smoothScrollTo(int y) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// The animation runs from the current offset, so it works from any position, including the
		// middle of another animation.
		mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each step applies the Scroller's position and asks for another
		// frame until it finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		}
	}
}
