/*
 * Draws a 3x3 pad, records the points a finger passes over and reports the result. onTouchEvent
 * adds points to mPoints and mSelected; on release it either flags an error or hands the string
 * from encode() to the complete listener. onDraw paints from that same state. Callers check or
 * store that string with verifyPassword and resetPassWord, and call clearPassword, often with a
 * delay, to reset the pad. Geometry comes from onSizeChanged, so hits and drawing work only after
 * layout.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 lock pattern pad. Points are numbered 0..8 row by row and a pattern is passed on as
 * "0,1,2,5". The saved pattern is kept as an MD5 in the default SharedPreferences.
 */
public class PatternPasswordView extends View {

	private static final String KEY_PATTERN = "PatternPassword";
	/**
	 * Patterns with fewer points end in the error look and are not passed on.
	 */
	private static final int MIN_POINTS = 4;

	/**
	 * Points in the order they were passed; their order builds the line and the string.
	 */
	private final List<Integer> mPoints = new ArrayList<Integer>();
	/**
	 * Mirrors mPoints, so a point already used is found without a search and is not taken twice.
	 */
	private final boolean[] mSelected = new boolean[9];
	/**
	 * True from a touch-down on a point until release; only then do moves add points and a line
	 * follows the finger.
	 */
	private boolean mDrawing = false;
	/**
	 * Set on release with too few points; switches lines and points to the error drawables.
	 */
	private boolean mError = false;
	/**
	 * While a delayed clear is pending, touches are swallowed so the shown pattern stays.
	 */
	private boolean mHolding = false;
	private float mTouchX, mTouchY;

	// Grid geometry, set in onSizeChanged
	private float mLeft, mTop, mCell;

	private Drawable mNormal, mDown, mClicked, mErrorRound, mLine, mLineError;
	private int mBackground;

	private OnBeginListener mOnBeginListener;
	private OnErrorListener mOnErrorListener;
	private OnCompleteListener mOnCompleteListener;

	private final Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public interface OnBeginListener {
		void onBegin();
	}

	public interface OnErrorListener {
		void onError();
	}

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	public PatternPasswordView(Context context) {
		this(context, null);
	}

	public PatternPasswordView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PatternPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		mNormal = res.getDrawable(R.drawable.tc_patternround_normal);
		mDown = res.getDrawable(R.drawable.tc_patternround_down);
		mClicked = res.getDrawable(R.drawable.tc_patternround_clicked);
		mErrorRound = res.getDrawable(R.drawable.tc_patternround_error);
		mLine = res.getDrawable(R.drawable.tc_pattern_line);
		mLineError = res.getDrawable(R.drawable.tc_pattern_line_error);
		mBackground = res.getColor(R.color.tc_pattern_bg);
	}

	public void setOnBeginListener(OnBeginListener listener) {
		mOnBeginListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mOnCompleteListener = listener;
	}

	// True when the pattern matches the saved one
	public boolean verifyPassword(String password) {
		// Input that StringUtil.isNotEmpty rejects never matches, even when no pattern is saved.
		if (!StringUtil.isNotEmpty(password)) {
			return false;
		}
		String saved = prefs().getString(KEY_PATTERN, null);
		// The digest of the input is compared with the stored digest; with nothing saved the
		// result is false.
		return saved != null && saved.equals(Utils.toMessageDigest(password, 32));
	}

	// Saves a new pattern
	public void resetPassWord(String password) {
		// commit writes at once, so a verifyPassword right after sees the new value.
		prefs().edit().putString(KEY_PATTERN, Utils.toMessageDigest(password, 32)).commit();
	}

	// Removes the saved pattern
	public void deletePassWord() {
		prefs().edit().remove(KEY_PATTERN).commit();
	}

	// Default preferences, so ForgotPasswordActivity's clear() also drops the pattern
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	// Clears the drawing at once
	public void clearPassword() {
		// Cancels a pending delayed clear, so it cannot wipe a pattern drawn after it.
		removeCallbacks(mClearRunnable);
		mPoints.clear();
		Arrays.fill(mSelected, false);
		mDrawing = false;
		mError = false;
		mHolding = false;
		invalidate();
	}

	// Keeps the drawing for the given time (touches ignored), then clears it
	public void clearPassword(long delayMs) {
		removeCallbacks(mClearRunnable);
		mDrawing = false;
		// Touches stay blocked until mClearRunnable runs clearPassword().
		mHolding = true;
		invalidate();
		postDelayed(mClearRunnable, delayMs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Square grid, centred in the view
		int side = Math.min(w, h);
		// A 300x450 view gives cells of 100 and a top offset of 75, so point 4 is centred at (150,
		// 225).
		mCell = side / 3f;
		mLeft = (w - side) / 2f;
		mTop = (h - side) / 2f;
	}

	private float centerX(int index) {
		return mLeft + mCell * (index % 3 + 0.5f);
	}

	private float centerY(int index) {
		return mTop + mCell * (index / 3 + 0.5f);
	}

	// Index of the point under (x, y), or -1
	private int hitPoint(float x, float y) {
		// The hit circles of 0.35 cell can't overlap at one cell apart, so at most one point
		// matches.
		float radius = mCell * 0.35f;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	// Each point is taken once, in the order it is passed
	private void addPoint(int index) {
		mSelected[index] = true;
		mPoints.add(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps receiving the gesture while doing nothing with it.
		if (mHolding || !isEnabled()) {
			return true;
		}
		mTouchX = event.getX();
		mTouchY = event.getY();
		int hit = hitPoint(mTouchX, mTouchY);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch wipes the previous pattern, including one left in the error look.
			clearPassword();
			if (hit < 0) {
				// Returning false on a down outside the points means the rest of this gesture is
				// not delivered here.
				return false;
			}
			mDrawing = true;
			addPoint(hit);
			if (mOnBeginListener != null) {
				mOnBeginListener.onBegin();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only points under a reported touch position are added; a point crossed between two
			// move events is not filled in.
			if (mDrawing && hit >= 0 && !mSelected[hit]) {
				addPoint(hit);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPassword();
			break;
		case MotionEvent.ACTION_UP:
			if (mDrawing) {
				// Too few points: keep the drawing in the error look
				mDrawing = false;
				// For example, 0,1,2 is three points, below MIN_POINTS, so the error listener
				// fires and no string is built.
				mError = mPoints.size() < MIN_POINTS;
				invalidate();
				if (mError && mOnErrorListener != null) {
					mOnErrorListener.onError();
				} else if (!mError && mOnCompleteListener != null) {
					mOnCompleteListener.onComplete(encode());
				}
			}
			return true;
		}
		invalidate();
		return true;
	}

	// Canonical form of the drawn pattern, e.g. "0,1,2,5"
	private String encode() {
		// Points are joined in drawing order, so the same points drawn in another order give
		// another string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mPoints.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(mPoints.get(i));
		}
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackground);
		// Before the first layout mCell is 0 and only the background is drawn.
		if (mCell <= 0) {
			return;
		}
		Drawable line = mError ? mLineError : mLine;
		for (int i = 1; i < mPoints.size(); i++) {
			int a = mPoints.get(i - 1);
			int b = mPoints.get(i);
			drawLine(canvas, line, centerX(a), centerY(a), centerX(b), centerY(b));
		}
		// While drawing, a line also runs from the last point to the finger.
		if (mDrawing && !mPoints.isEmpty()) {
			int last = mPoints.get(mPoints.size() - 1);
			drawLine(canvas, line, centerX(last), centerY(last), mTouchX, mTouchY);
		}
		// Drawn points are slightly smaller than their hit circles.
		int radius = (int) (mCell * 0.3f);
		for (int i = 0; i < 9; i++) {
			Drawable round = mNormal;
			if (mSelected[i]) {
				// The error look wins; otherwise points show as pressed while drawing and as
				// clicked after release.
				round = mError ? mErrorRound : (mDrawing ? mDown : mClicked);
			}
			int x = (int) centerX(i);
			int y = (int) centerY(i);
			round.setBounds(x - radius, y - radius, x + radius, y + radius);
			round.draw(canvas);
		}
	}

	// Stretches the line drawable from (x1, y1) to (x2, y2)
	private void drawLine(Canvas canvas, Drawable line, float x1, float y1, float x2, float y2) {
		float length = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		// atan2 gives the direction of the segment, with y growing downward as on the canvas.
		float degrees = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
		// Half the line thickness, at least 2 px so thin grids still show a line.
		int half = Math.max(2, (int) (mCell * 0.04f));
		canvas.save();
		canvas.translate(x1, y1);
		canvas.rotate(degrees);
		// After the rotation the segment lies along the x axis, so the bounds run from 0 to its
		// length.
		line.setBounds(0, -half, (int) length, half);
		line.draw(canvas);
		canvas.restore();
	}
}
