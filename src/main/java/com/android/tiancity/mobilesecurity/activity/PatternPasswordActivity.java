/*
 * A pattern lock with two modes, chosen by the "NeedVerify" flag in "mobile_info". When the flag
 * is set, the user must draw the saved pattern: five wrong tries start a five-minute lockout, and
 * a right one opens a screen to edit or delete the pattern. Otherwise the user draws a new pattern
 * twice, and two equal drawings are saved and set the flag. The tries left and the lockout time
 * are written to the preferences after each change. Background threads only post messages to
 * handler, which updates the screen and closes it on the main thread.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.wedget.PatternPasswordView;
import com.android.tiancity.mobilesecurity.wedget.StringUtil;

public class PatternPasswordActivity extends BaseActivity {
	private PatternPasswordView mPatternPasswordView;
	private TextView mTextView;
	private Button mBack;
	private Button mEdit;
	private Button mDelete;

	/**
	 * Tries left, starting at 5; mMinute and mSecond hold the lockout time still to run.
	 */
	private int passwordCount = 5;
	private int mSecond = 5;
	private int mMinute = 0;

	/**
	 * First drawing in the set flow; it is null until then, and once set, each later drawing is
	 * compared with it.
	 */
	private String password;
	private Thread mCountThread = null;
	/**
	 * True while a lockout runs; drawings are ignored then, and CountDownThread loops only while
	 * it holds.
	 */
	private boolean isCycle = false;

	private SharedPreferences sharedPrefrences;
	private boolean needVerify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTC = false;

		sharedPrefrences = this.getSharedPreferences("mobile_info",
				Context.MODE_PRIVATE);
		needVerify = sharedPrefrences.getBoolean("NeedVerify", false);
		// The attempts left and the lockout time are the gate's (LoadPasswordActivity), kept in
		// "mobile_info", so leaving this screen does not refill them.
		passwordCount = sharedPrefrences.getInt("PasswordCount", 5);
		mSecond = sharedPrefrences.getInt("PasswordSecond", 0);
		mMinute = sharedPrefrences.getInt("PasswordMinute", 0);

		if (needVerify) {
			verifyPassword();
		} else {
			noNeedToVerify();
		}
	}

	private void noNeedToVerify() {
		setContentView(R.layout.tc_pattern_password_activity);
		setLayout();
		addListenerToComponent();
	}

	/**
	 * Shown after a right pattern: Edit starts the set flow on this same activity, and Delete
	 * removes the pattern.
	 */
	private void settingPassword() {
		setContentView(R.layout.tc_pattern_setting_password_activity);
		mPatternPasswordView = (PatternPasswordView) findViewById(R.id.tc_pattern_password_view);
		mBack = (Button) findViewById(R.id.tc_back);
		mEdit = (Button) findViewById(R.id.tc_edit_pattern_password);
		mDelete = (Button) findViewById(R.id.tc_delete_pattern_password);

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				noNeedToVerify();
			}
		});

		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPatternPasswordView.deletePassWord();
				// Clearing the flag makes the next open go straight to the set flow.
				sharedPrefrences.edit().putBoolean("NeedVerify", false).commit();
				finish();
			}
		});
	}

	private void restoreNeedVerify() {
		sharedPrefrences.edit().putBoolean("NeedVerify", true).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void verifyPassword() {
		// Rebuilds the verify screen and its listeners; it is also called again when a lockout
		// ends.
		setContentView(R.layout.tc_login_pattern_activity);
		mPatternPasswordView = (PatternPasswordView) findViewById(R.id.tc_pattern_password_view_login);
		mTextView = (TextView) findViewById(R.id.tc_pattern_password_login);
		mTextView.setTextColor(getResources().getColor(R.color.tc_white));
		mTextView.setText(getResources().getString(R.string.tc_pattern_password_four_point));

		mBack = (Button) findViewById(R.id.tc_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mPatternPasswordView
				.setOnBeginListener(new PatternPasswordView.OnBeginListener() {
					// 开始绘制图案
					@Override
					public void onBegin() {
					}
				});

		mPatternPasswordView
				.setOnErrorListener(new PatternPasswordView.OnErrorListener() {
					// 错误提示记录
					@Override
					public void onError() {
						// An error reported by the view counts as a wrong try, except during a
						// lockout.
						if (!isCycle)
							invalidIdentityRetry();
					}
				});

		mPatternPasswordView
				.setOnCompleteListener(new PatternPasswordView.OnCompleteListener() {
					// 绘制完成
					@Override
					public void onComplete(String mPassword) {
						if (!isCycle) {
							if (mPatternPasswordView
									.verifyPassword(mPassword)) {
								validIdentityLogin();
							} else {
								invalidIdentityRetry();
							}
						}
					}
				});

		// No attempts left: resume the lockout countdown
		if (passwordCount == 0) {
			invalidIdentityRetry();
		} else {
			// With tries left no lockout is under way, so any time read from the preferences is
			// dropped here and overwritten at the next save.
			mMinute = 0;
			mSecond = 0;
		}
	}

	private void validIdentityLogin() {
		// The right pattern gives the five attempts back.
		sharedPrefrences.edit().putInt("PasswordCount", 5).commit();
		settingPassword();
	}

	/**
	 * passwordCount starts at 5 and never goes below 0; the fifth failure starts a 5-minute
	 * lockout (mMinute 5, mSecond 0). Entered with the count already 0, the saved time goes on.
	 */
	private void invalidIdentityRetry() {
		// Example: with one try left, a wrong drawing brings the count to 0, sets 5:00 and starts
		// the ticker. When entered with the count already at 0, a saved time such as 3:12 is kept
		// and the ticker resumes from it.
		if (passwordCount > 0)
			passwordCount--;

		if (passwordCount == 0) {
			mPatternPasswordView.clearPassword();
			isCycle = true;
			if (mMinute == 0 && mSecond == 0) {
				mMinute = 5;
				mSecond = 0;
			}
			// countDown sets mCountThread to null when a lockout ends, so each lockout gets a
			// fresh Thread; a Thread cannot be started twice.
			if (mCountThread == null) {
				mCountThread = new Thread(new CountDownThread());
			}
			mCountThread.start();
		} else {
			// With three tries left, the text reads tc_pattern_password_drawing_error_1, then "3",
			// then tc_pattern_password_drawing_error_2.
			mTextView.setTextColor(getResources().getColor(R.color.tc_red));
			mTextView.setText(getResources().getString(
					R.string.tc_pattern_password_drawing_error_1)
					+ passwordCount
					+ getResources().getString(
							R.string.tc_pattern_password_drawing_error_2));

			mPatternPasswordView.clearPassword();
		}
		// Saved after every failure, so closing and reopening the screen does not restore tries.
		saveAttempts();
	}

	private void saveAttempts() {
		sharedPrefrences.edit().putInt("PasswordCount", passwordCount)
				.putInt("PasswordSecond", mSecond).putInt("PasswordMinute", mMinute).commit();
	}

	/**
	 * Posts message 2 to handler once a second until isCycle turns false, either in countDown or
	 * onDestroy. Any exception from the sleep is dropped and the loop goes on.
	 */
	public class CountDownThread implements Runnable {
		@Override
		public void run() {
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

	/**
	 * Created while the activity is built, so its messages run on the main thread: 1 closes the
	 * screen and 2 is one lockout tick.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				finish();
				break;
			case 2:
				// The thread may send one more tick after the lockout ended: it is dropped
				if (isCycle)
					countDown();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs once per tick on the main thread. At 0:00 the lockout ends: tries go back to 5, this is
	 * saved, and the verify screen is built again. Otherwise one second is taken off, so 5:00
	 * becomes 4:59 and 1:00 becomes 0:59.
	 */
	private void countDown() {
		if (mMinute == 0 && mSecond == 0) {
			isCycle = false;
			mCountThread = null;
			passwordCount = 5;
			saveAttempts();

			verifyPassword();
			return;
		}
		if (mSecond == 0) {
			mMinute--;
			mSecond = 59;
		} else {
			mSecond--;
		}
		// With minutes starting at 5 here, a single "0" prefix gives two digits. Seconds get a
		// prefix only below 10, so 4:07 shows "04" and "07".
		String minute = "0" + mMinute;
		String second = String.valueOf(mSecond).length() == 1 ? "0" + mSecond
				: String.valueOf(mSecond);

		mTextView.setTextColor(getResources().getColor(R.color.tc_red));
		mTextView.setText(getResources().getString(
				R.string.tc_pattern_password_drawing_error_3)
				+ minute
				+ getResources().getString(
						R.string.tc_pattern_password_drawing_error_4)
				+ second
				+ getResources().getString(
						R.string.tc_pattern_password_drawing_error_5));
		// Saved on each tick, so a reopened screen resumes from the time still left.
		saveAttempts();
	}

	private void setLayout() {
		mTextView = (TextView) findViewById(R.id.tc_pattern_password_help);
		mTextView.setTextColor(getResources().getColor(R.color.tc_white));
		mTextView
				.setText(getResources().getString(R.string.tc_pattern_password_pattern_password));
		mPatternPasswordView = (PatternPasswordView) findViewById(R.id.tc_pattern_password_view);
		mBack = (Button) findViewById(R.id.tc_back);

	}

	private void addListenerToComponent() {
		setCancelListener();
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mPatternPasswordView
				.setOnBeginListener(new PatternPasswordView.OnBeginListener() {
					// 开始绘制图案

					@Override
					public void onBegin() {
						beginToDrawPattern();
					}
				});

		mPatternPasswordView
				.setOnErrorListener(new PatternPasswordView.OnErrorListener() {
					// 错误提示记录
					@Override
					public void onError() {
						mTextView
								.setTextColor(getResources().getColor(
										R.color.tc_red));
						mTextView
								.setText(getResources().getString(R.string.tc_pattern_password_password_error));
						onErrorHappened();

					}
				});

		mPatternPasswordView
				.setOnCompleteListener(new PatternPasswordView.OnCompleteListener() {
					// 绘制完成
					@Override
					public void onComplete(String mPassword) {
						// A null password means this is the first drawing; an empty drawing is
						// ignored.
						if (password == null) {
							if (StringUtil.isNotEmpty(mPassword))
								tempPasswordCompleted(mPassword);
						} else {
							// The second drawing must equal the first. On a mismatch, password
							// keeps the first drawing, so the next try is compared with it again.
							if (password.equals(mPassword)) {
								onSetPasswordCompleted();
							} else {
								passwordNotMatch();
							}
						}
					}
				});

	}

	private void passwordNotMatch() {
		mTextView.setTextColor(getResources().getColor(R.color.tc_red));
		mTextView.setText(getResources().getString(R.string.tc_pattern_password_password_not_match));
		mPatternPasswordView.clearPassword(800);

	}

	// 开始绘制图案
	private void beginToDrawPattern() {

	}

	// 错误提示完成后执行操作
	private void onErrorHappened() {
	}

	private void setResetListener(long cleartime, final boolean flag) {

	}

	private void setCancelListener() {
	}

	// 第一次绘制完成后的处理方法
	private void tempPasswordCompleted(String password) {
		setResetListener(200, true);
		tryAgainToConfirm(password);
	}

	// 保存密码，稍后关闭界面
	private void onSetPasswordCompleted() {
		mTextView.setTextColor(getResources().getColor(R.color.tc_white));
		mTextView.setText(getResources().getString(R.string.tc_pattern_password_please_save));
		setCancelListener();
		restorePassword();
		finishLater();

	}

	private void finishLater() {
		new Thread(new FinishDelay()).start();
	}

	public class FinishDelay implements Runnable {
		@Override
		public void run() {
			try {
				// Waits 2000 ms; the close message is sent even if the sleep is interrupted.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	// 清除图案，准备再次绘制
	private void tryAgainToConfirm(String temppassword) {
		mTextView.setTextColor(getResources().getColor(R.color.tc_white));
		mTextView.setText(getResources().getString(R.string.tc_pattern_password_please_ok));
		setCancelListener();
		// Storing the first drawing switches the next onComplete to the confirm check.
		password = temppassword;
		mPatternPasswordView.clearPassword(200);
	}

	// 保存新的图案
	private void restorePassword() {
		// Hands the confirmed drawing to the view to store, then sets NeedVerify so the next open
		// asks for it.
		mPatternPasswordView.resetPassWord(password);
		restoreNeedVerify();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the lockout thread; the time left is saved, and the next open resumes it.
		isCycle = false;
	}

	@Override
	public void setUI(String result) {
	}
}
