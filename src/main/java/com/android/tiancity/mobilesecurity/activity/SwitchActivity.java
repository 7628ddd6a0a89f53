/*
 * Chooses at start-up between a swipeable guide and FirstLoadActivity, and keeps a row of dot
 * indicators in step with the guide's pages. The "Swtich" preference is read before being set to
 * true, so only a launch where it was still false shows the guide. Later launches go straight to
 * FirstLoadActivity. While the guide is showing, page swipes and dot taps both go through
 * setCurPoint, and mCurSel tracks the page whose dot is disabled.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.wedget.OnViewChangeListener;
import com.android.tiancity.mobilesecurity.wedget.SwitchLayout;

public class SwitchActivity extends BaseActivity {

	private static final String TAG = "SwitchActivity";

	private boolean isFirst = false;
	private SharedPreferences sharedPrefrences;
	SwitchLayout switchLayout;
	LinearLayout linearLayout;
	int mViewCount;
	int mCurSel;
	ImageView[] mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefrences = getSharedPreferences("mobile_info",
				MODE_PRIVATE);
		isFirst = sharedPrefrences.getBoolean("Swtich", false);
		// On every launch, resets TcScreen and TopActivity to false in "mobile_info" and marks the
		// guide as seen.
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		isScreenOn = false;
		isTopActivity = false;
		editor.putBoolean("TcScreen", isScreenOn);
		editor.putBoolean("TopActivity", isTopActivity);
		editor.putBoolean("Swtich", true);
		editor.commit();
		isTC = false;
		if (isFirst) {
			Intent intent = new Intent(SwitchActivity.this,
					FirstLoadActivity.class);
			startActivity(intent);
			finish();
		} else {

			setContentView(R.layout.tc_switch_activity);
			init();
		}
	}

	private void init() {
		switchLayout = (SwitchLayout) findViewById(R.id.tc_switch_layout);
		linearLayout = (LinearLayout) findViewById(R.id.tc_linear_layout);

		// One indicator per page, so the LinearLayout's first mViewCount children must be
		// ImageViews.
		mViewCount = switchLayout.getChildCount();
		mImageView = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageView[i] = (ImageView) linearLayout.getChildAt(i);
			mImageView[i].setEnabled(true);
			mImageView[i].setOnClickListener(new MOnClickListener());
			// The tag holds the page index that MOnClickListener reads back.
			mImageView[i].setTag(i);
		}
		mCurSel = 0;
		// A disabled dot marks the current page.
		mImageView[mCurSel].setEnabled(false);
		switchLayout.setOnViewChangeListener(new MOnViewChangeListener());
	}

	private void setCurPoint(int index) {
		// Out-of-range or unchanged indexes are ignored.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index)
			return;
		mImageView[mCurSel].setEnabled(true);
		mImageView[index].setEnabled(false);

		mCurSel = index;
	}

	private class MOnViewChangeListener implements OnViewChangeListener {
		@Override
		public void onViewChange(int view) {
			if (view < 0)
				return;
			if (mCurSel != view) {
				// Example: with 3 pages, view 3 leaves the guide, and setCurPoint below then
				// ignores the out-of-range index.
				if (view > mViewCount - 1) {
					// Swiping on past the last page ends the guide and goes on to start-up.
					startActivity(new Intent(SwitchActivity.this,
							FirstLoadActivity.class));
					finish();
				}
				setCurPoint(view);
			}

		}
	}

	private class MOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int pos = (Integer) (v.getTag());
			setCurPoint(pos);
			// Moves the indicator first, then scrolls the layout to the tapped page.
			switchLayout.snapToScreen(pos);
		}
	}

	@Override
	public void setUI(String result) {
		
	}
}
