/*
 * Hosts one of three password screens inside a tab through an ActivityGroup, choosing which one
 * from the "LastActivity" value in the "mobile_info" preferences each time the tab resumes.
 * onCreate stores the instance in the static group field, and onResume uses it to start the chosen
 * activity through the LocalActivityManager and show that activity's window. Back presses are
 * passed on to the embedded activity, and pausing records this tab in "TabLastActivity".
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.android.tiancity.mobilesecurity.uitl.Const;

public class PasswordGroupTab extends ActivityGroup{
	
	/**
	 * Public and static, so it holds the most recently created instance for any caller.
	 */
	public static ActivityGroup group;
	
	
	
	
	private int mLastActivity= 0;
		
	private int mTabLastActivity = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The group's own handling runs first, then the current embedded activity also gets the
		// press.
		if (group.getLocalActivityManager().getCurrentActivity() != null)
			group.getLocalActivityManager().getCurrentActivity().onBackPressed();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
			// The same constant is written on every pause, marking this tab as the one last shown.
			mTabLastActivity = Const.TC_TAB_LAST_ACTIVITY_1;
			
			SharedPreferences sharedPrefrences=this.getSharedPreferences("mobile_info", this.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPrefrences.edit();
			editor.putInt("TabLastActivity", mTabLastActivity);
			editor.commit();
		
	}

	@Override
	protected void onResume() {
		super.onResume();		

		SharedPreferences sharedPrefrences=this.getSharedPreferences("mobile_info", this.MODE_PRIVATE);	
			// Falls back to TC_LAST_ACTIVITY_0, which starts PasswordSecurityActivity, when
			// nothing is stored.
			mLastActivity = sharedPrefrences.getInt("LastActivity", Const.TC_LAST_ACTIVITY_0);
		
		Intent intent = null;
		Window w = null;
		switch(mLastActivity){
		case Const.TC_LAST_ACTIVITY_0:
			intent = new Intent(this, PasswordSecurityActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			w = group.getLocalActivityManager().startActivity("PasswordSecurityActivity", intent);
			break;
			
		case Const.TC_LAST_ACTIVITY_1:
			intent = new Intent(this, DimensionalCodeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			w = group.getLocalActivityManager().startActivity("DimensionalCodeActivity", intent);
			break;
			
		case Const.TC_LAST_ACTIVITY_2:
			intent = new Intent(this, KeyLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			w = group.getLocalActivityManager().startActivity("KeyLoginActivity", intent);
			break;
		}
		// The chosen activity's window becomes the group's content, in place of the screen shown
		// before.
		group.setContentView(w.getDecorView());
	}
}
