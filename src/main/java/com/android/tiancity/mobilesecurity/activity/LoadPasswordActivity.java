/*
 * Checks the pattern password before letting the user into MainTabActivity. If NeedVerify in
 * mobile_info is false, it goes straight there. Attempts left and the remaining lockout time are
 * kept in the same preferences under PasswordCount, PasswordMinute and PasswordSecond, so closing
 * the screen does not reset them. After five wrong patterns a 5-minute lockout starts:
 * CountDownThread posts message 2 each second, and the handler calls countDown on the UI thread
 * until the time reaches 0:00. If the LoadPwd extra is true, a correct pattern only finishes this
 * screen instead of starting MainTabActivity.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.ExitTimerTask;
import com.android.tiancity.mobilesecurity.uitl.UmengUtils;
import com.android.tiancity.mobilesecurity.uitl.UserHelper;
import com.android.tiancity.mobilesecurity.wedget.PatternPasswordView;

import java.util.Timer;

public class LoadPasswordActivity extends BaseActivity {

	private static final String TAG = "LoadPasswordActivity";

	public static final int TC_LOAD_PASSWORD = 101;
	private PatternPasswordView mPatternPasswordView;
	private TextView mTextView;
	private TextView mForgotPassword;
	private boolean needVerify;
	private SharedPreferences sharedPrefrences;
	private boolean isBack = false;
	
	/**
	 * Wrong attempts still allowed, from 5 down to 0; 0 means the lockout is active.
	 */
	private int passwordCount = 5;
	/**
	 * Remaining lockout time, as minutes and seconds, counted down by countDown.
	 */
	private int mSecond = 0;
	private int mMinute = 0;
	private Thread mCountThread = null;
	/**
	 * True while the lockout runs; it keeps CountDownThread looping and makes both pattern
	 * listeners ignore input.
	 */
	private boolean isCycle = false; 
	/**
	 * Timer and task used by onKeyDown to arm the second back press for 2000 ms.
	 */
	private Timer tExit = new Timer();
	private ExitTimerTask exitTimerTask = new ExitTimerTask();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTC = false;
		// getExtras() is used directly, so callers must supply extras; LoadPwd true means unlock
		// only and return.
		isBack = getIntent().getExtras().getBoolean("LoadPwd");
		sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
		needVerify = sharedPrefrences.getBoolean("NeedVerify", false);
		passwordCount = sharedPrefrences.getInt("PasswordCount", 5);
		// Saved lockout time; verifyPassword clears it unless no attempts are left.
		mSecond = sharedPrefrences.getInt("PasswordSecond", 0);
		mMinute = sharedPrefrences.getInt("PasswordMinute", 0);
		if (needVerify) {
			verifyPassword();
		} else {
			startMainTab();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void verifyPassword() {
		setContentView(R.layout.tc_load_password_activity);
		
		mPatternPasswordView = (PatternPasswordView) findViewById(R.id.tc_pattern_password_view_login);
		mTextView = (TextView) findViewById(R.id.tc_pattern_password_login);
		mForgotPassword = (TextView) findViewById(R.id.tc_forgot_password);
		
		mTextView.setTextColor(getResources().getColor(R.color.tc_white));
		mTextView.setText(getResources().getString(R.string.tc_pattern_password_pattern_password));
		
		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoadPasswordActivity.this, ForgotPasswordActivity.class));
				finish();
			}
		});
		
		mPatternPasswordView.setOnBeginListener(new PatternPasswordView.OnBeginListener() {
			@Override
			public void onBegin() {
			}
		});
		
		mPatternPasswordView.setOnErrorListener(new PatternPasswordView.OnErrorListener() {
			@Override
			public void onError() {
				if (!isCycle) {
					invalidIdentityRetry();
				}
			}
		});
		
		mPatternPasswordView.setOnCompleteListener(new PatternPasswordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				if (!isCycle) {
					if (mPatternPasswordView.verifyPassword(mPassword)) {
						// The right pattern gives the five attempts back.
						sharedPrefrences.edit().putInt("PasswordCount", 5).commit();
						if (isBack) {
							finish();
						} else {
							startMainTab();
						}
					} else {
						invalidIdentityRetry();
					}
				}
			}
		});
		
		// No attempts left: resume the lockout countdown
		if (passwordCount == 0) {
			// passwordCount is already 0, so nothing is decremented and the saved time is kept.
			// For example, a saved 2:30 resumes at 2:30, and only 0:00 restarts at 5:00.
			invalidIdentityRetry();
		} else {
			// With attempts left no lockout can be running, so any leftover saved time is dropped.
			mMinute = 0;
			mSecond = 0;
		}
	} 

	// Back must be pressed twice within 2 seconds to leave
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!UserHelper.getIsExit()) {
				UserHelper.setIsExit(true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.tc_again_finish), Toast.LENGTH_SHORT).show();
				if (tExit != null) {
					if(exitTimerTask != null){
						exitTimerTask.cancel();
					}
					exitTimerTask = new ExitTimerTask();
					tExit.schedule(exitTimerTask, 2000);
				}
			} else {
				UserHelper.setIsExit(false);
				// If MainTabActivity.isExit is set, the second press returns to MainTabActivity
				// with CLEAR_TOP. Otherwise it finishes, reports the kill through UmengUtils and
				// ends the process.
				if (MainTabActivity.isExit) {
					Intent intent = new Intent();
					intent.setClass(LoadPasswordActivity.this, MainTabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LoadPasswordActivity.this.startActivity(intent);
					LoadPasswordActivity.this.finish();
				}else{
					LoadPasswordActivity.this.finish();
					UmengUtils.onKillProcess(LoadPasswordActivity.this);
					System.exit(0);
				}
			}
		}
		return false;
	}
	
	// Counts a failed attempt; after the last one starts a 5 minute lockout
	private void invalidIdentityRetry() {
		// Decrements only while attempts remain and then clears the time, so a new lockout starts
		// at 5:00. For example, count 1 becomes 0 and 0:00 becomes 5:00. When a lockout resumes
		// with the count already 0, the saved time survives.
		if (passwordCount > 0) {
			passwordCount --;
			mMinute = 0;
			mSecond = 0;
		}
		if (passwordCount == 0) {
			mPatternPasswordView.clearPassword();
			// Set before the thread starts, because CountDownThread loops only while this is true.
			isCycle = true;
			if (mMinute == 0 && mSecond == 0) {
				mMinute = 5;
				mSecond = 0;
			}
			if (mCountThread == null) {
				mCountThread = new Thread(new CountDownThread());
			}
			mCountThread.start();
		} else {
			mTextView.setTextColor(getResources().getColor(R.color.tc_red));
			// For example, after the first wrong pattern passwordCount is 4, so the message is the
			// error_1 text, then 4, then the error_2 text.
			mTextView.setText(new StringBuilder(getResources().getString(R.string.tc_pattern_password_drawing_error_1)).append(passwordCount).append(getResources().getString(R.string.tc_pattern_password_drawing_error_2)).toString());
			mPatternPasswordView.clearPassword();
		}
		// Saved after every failure so a restart keeps the remaining attempts and the lockout
		// time.
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt("PasswordCount", passwordCount);
		editor.putInt("PasswordSecond", mSecond);
		editor.putInt("PasswordMinute", mMinute);
		editor.commit();
	}

	/**
	 * Runs on the UI thread once per tick. At 0:00 it ends the lockout, restores five attempts and
	 * rebuilds the screen through verifyPassword, which also clears the time. Otherwise it steps
	 * back one second, borrowing a minute when the seconds are 0; for example 5:00 becomes 4:59,
	 * shown as mm:ss.
	 */
	private void countDown() {
		if (mMinute == 0 && mSecond == 0) {
			isCycle = false;
			mCountThread = null;
			passwordCount = 5;
			verifyPassword();
		} else {
			if (mSecond == 0) {
				mMinute -= 1;
				mSecond = 59;
			} else {
				mSecond -= 1;
			}
			// Minutes always get one leading 0, which fits because the lockout starts at 5
			// minutes.
			String minute = "0"+mMinute;
			String second = "";
			if (String.valueOf(mSecond).length() == 1) {
				second ="0"+mSecond;
			} else {
				second = String.valueOf(mSecond);
			}
			mTextView.setTextColor(getResources().getColor(R.color.tc_red));
			mTextView.setText(new StringBuilder(getResources().getString(R.string.tc_pattern_password_drawing_error_3)).append(minute).append(getResources().getString(R.string.tc_pattern_password_drawing_error_4)).append(second).append(getResources().getString(R.string.tc_pattern_password_drawing_error_5)).toString());
		}
		// Saved on every tick, so a reopened screen resumes within a second of where it stopped.
		// At 0:00 this also stores the restored count of 5.
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt("PasswordCount", passwordCount);
		editor.putInt("PasswordSecond", mSecond);
		editor.putInt("PasswordMinute", mMinute);
		editor.commit();
	}

	@Override
	public void setUI(String result) {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the lockout thread; the time left is saved, and the next open resumes it.
		isCycle = false;
	}
	
	/**
	 * Writes false for TcScreen and TopActivity through the inherited isScreenOn and isTopActivity
	 * fields. It then opens MainTabActivity and finishes this screen.
	 */
	private void startMainTab() {
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		isScreenOn = false;
		isTopActivity = false;
		editor.putBoolean("TcScreen", isScreenOn);
		editor.putBoolean("TopActivity", isTopActivity);
		editor.commit();
		startActivity(new Intent(LoadPasswordActivity.this, MainTabActivity.class));
		finish();
	}
	
	/**
	 * A Handler bound to the thread that builds the activity, so countDown runs on the thread that
	 * owns the views.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// The thread may send one more tick after the lockout ended: it is dropped
				if (isCycle)
					countDown();
				break;
			}

			super.handleMessage(msg);
		}
	};

	// Ticks the lockout countdown once a second while it is active
	public class CountDownThread implements Runnable {
		@Override
		public void run() {
			// Sleeps before each send, so the first decrement comes one second after the lockout
			// starts; clearing isCycle ends the loop at its next check.
			while (isCycle) {
				try {
					Thread.sleep(1000);
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	}
	
}
