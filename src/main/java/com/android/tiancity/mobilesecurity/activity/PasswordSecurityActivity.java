/*
 * Shows a six-digit code that changes each minute, built from the corrected clock's minute and
 * mTokenDevice, with a countdown of the seconds left in that minute. onCreate saves the
 * "LastActivity" value, loads the "Date" offset, and starts the spinning animation and the TimeRun
 * ticker. onResume calls init, which computes the time string, the seconds left and the code. The
 * ticker changes timeSecond on its own thread and posts messages to handler, which runs on the
 * main thread: message 1 calls init again and message 2 redraws the count. onClick swaps the tab
 * group's content to another screen.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 九宫密保
 */
public class PasswordSecurityActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "PasswordSecurityActivity";
	
	/**
	 * Formats only to the minute, so every second of one minute yields the same time string and
	 * therefore the same code.
	 */
	private SimpleDateFormat df;
	
	private TextView  mPassword_1; 
	private TextView mPassword_2;
	private TextView mPassword_3;
	private TextView mPassword_4;
	private TextView mPassword_5;
	private TextView mPassword_6;
	
	private ImageView mCountDown; // 倒计时
	private TextView mCountDownText;
	private Button mDimensionalCode; // 二维码
	private Button mKeyLogin; // 钥匙登录
	private String mPasswordTTS = ""; // 九宫密码TTS语音
	
	/**
	 * Corrected time as "yyyy-MM-dd HH:mm"; this is the input that ties the code to the current
	 * minute.
	 */
	private String timeRedress = ""; // 矫正时间
 
	/**
	 * Seconds left in the current minute, 1 to 60 after init; it is shared with TimeRun and
	 * changed under the activity's lock.
	 */
	public int timeSecond = 0; 
	/**
	 * Milliseconds added to the device clock, read from "Date" in "mobile_info"; it is 0 when the
	 * key is absent.
	 */
	private long timeDifference = 0;
	
	private TimeRun timeRun; 
    private Thread thread; 
    private String interception = ""; // 截取MD5
    
    private int mLastActivity = 0;
    
    SharedPreferences sharedPrefrences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		 
		mLastActivity = Const.TC_LAST_ACTIVITY_0;
		sharedPrefrences = this.getSharedPreferences("mobile_info",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		// Stores mLastActivity under "LastActivity" in "mobile_info"; commit() writes
		// synchronously before onCreate goes on.
		editor.putInt("LastActivity",mLastActivity);
		editor.commit();
		
		timeDifference = sharedPrefrences.getLong("Date", 0); 
		timeRun = new TimeRun(); //计时指针
		
		
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		setContentView(R.layout.tc_password_security_activity);
		
		mPassword_1 = (TextView) findViewById(R.id.tc_password_1);
		mPassword_2 = (TextView) findViewById(R.id.tc_password_2);
		mPassword_3 = (TextView) findViewById(R.id.tc_password_3);
		mPassword_4 = (TextView) findViewById(R.id.tc_password_4);
		mPassword_5 = (TextView) findViewById(R.id.tc_password_5);
		mPassword_6 = (TextView) findViewById(R.id.tc_password_6);
		mCountDown = (ImageView) findViewById(R.id.tc_count_down); // 倒计时
		mCountDownText = (TextView) findViewById(R.id.tc_count_down_text);
		mDimensionalCode = (Button) findViewById(R.id.tc_dimensional_code); // 二维码
		mKeyLogin = (Button) findViewById(R.id.tc_key_login); // 钥匙登录
		
		mDimensionalCode.setOnClickListener(this);
		mKeyLogin.setOnClickListener(this);
		
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tc_count_down);
		operatingAnim.setInterpolator(new LinearInterpolator());
		mCountDown.startAnimation(operatingAnim);
		// Started once per activity; onDestroy interrupts it.
		thread = new Thread(timeRun); // 启动倒计时线程
		thread.start();
		
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	/**
	 * 初始化
	 */
	private void init() { 
		
		Calendar cal = Calendar.getInstance(); 
	    // Shifts the current time by the stored offset; for example, a device time of 10:15:30
	    // plus 12000 ms gives 10:15:42.
	    cal.setTimeInMillis(cal.getTimeInMillis() + timeDifference);
		timeRedress = df.format(cal.getTimeInMillis()); // 校正获取的时间 
		synchronized (this) {
			// Example: at 10:15:42 this gives 18, shown as "18" followed by tc_second; at second 0
			// it gives 60.
			timeSecond = 60 - cal.get(Calendar.SECOND); // 60 秒 减去当前获取的秒
		}
		mCountDownText.setText(timeSecond + getResources().getString(R.string.tc_second));
		secretSecurityCard(); // 九宫密码
		
	}
	
	/**
	 * 生成九宫密码并显示
	 */
	private void secretSecurityCard() {
		
		// 格式化时间转换后 与 token 合并再加密，加密后再转MD5
		final String md5Key = Utils.toMessageDigest(
				 Utils.encryption(timeRedress + mTokenDevice, mTokenDevice), 32).toUpperCase();
		
		// Cleared first because init runs again every minute. The six characters at digest
		// positions 2, 9, 13, 19, 25 and 27 form the code, so the digest must be at least 28
		// characters long.
		interception = "";
		// 截取MD5
		interception = md5Key.substring(2,3)  
					+ md5Key.substring(9,10) 
					+ md5Key.substring(13,14)
					+ md5Key.substring(19,20)
					+ md5Key.substring(25,26)
					+ md5Key.substring(27,28);
		
		String password = "";
		mPasswordTTS = "";
	    for (int i = 0 ; i < interception.length(); i ++) {
	    	
	    	// Each picked character is read as one hex digit, giving 0 to 15, and a non-hex
	    	// character makes parseInt throw NumberFormatException. Values 10 to 15 keep only
	    	// their last digit, so 'B' gives 11 and then "1", while '7' stays "7".
	    	password = String.valueOf(Integer.parseInt(interception.substring(i,i+1),16));
	    	// 两位数只取个位
	    	if (password.length() != 1) {
	    		
	    		password =  password.substring(1,2);
	    	}
	    	// Collects the six digits in screen order, for example "718305".
	    	mPasswordTTS +=password; 
	    	switch (i) {
			case 0:
				mPassword_1.setText(password);
				break;
			case 1:
				mPassword_2.setText(password);
				break;
			case 2:
				mPassword_3.setText(password);
				break;
			case 3:
				mPassword_4.setText(password);
				break;
			case 4:
				mPassword_5.setText(password);
				break;
			case 5:
				mPassword_6.setText(password);
				break;

			default:
				break;
			}
	    }
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 
		if(null!=thread){
			// Interrupting makes the ticker's sleep throw InterruptedException, which ends its
			// loop.
			thread.interrupt();
			thread = null;
		} 
		mCountDown.clearAnimation();
	}
	
	@Override
	public void setUI(String result) {
	}
 
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tc_dimensional_code: // 二维码
			Intent intent = new Intent(this,DimensionalCodeActivity.class).addFlags( 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Starts the screen inside the tab group's LocalActivityManager under a fixed id and
			// shows its window as the group's content, so it replaces this screen within the tab.
			Window w = PasswordGroupTab.group.getLocalActivityManager().
			startActivity("DimensionalCodeActivity", intent);
			PasswordGroupTab.group.setContentView(w.getDecorView()); 
			break;
		case R.id.tc_key_login:
			Intent lIntent = new Intent(this,
					KeyLoginActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		Window mWindow = PasswordGroupTab.group.getLocalActivityManager().
	 		startActivity("KeyLoginActivity", lIntent);
	 		PasswordGroupTab.group.setContentView(mWindow.getDecorView()); 
			break;

		default:
			break;
		}
	}
	
	/**
	 * Background ticker that counts timeSecond down once a second; at 0 it sends message 1 so
	 * init() rebuilds the code and resyncs the count to the clock. Both change the count under the
	 * activity's lock, and the ticker before it sends, so the resync is never undone.
	 */
	class TimeRun implements Runnable {
        @Override 
        public void run() { 
        	
                try {
					while (true) {
						if (timeSecond >= 0) { // 秒
							Thread.sleep(1000);  // 休眠1秒
							Message msg = new Message();
							synchronized (PasswordSecurityActivity.this) {
								// At 0 the count is set to 59, and the decrement below brings it
								// to 58; message 1 then makes init set the real value. So the
								// label shows 2, 1, 0, and then the code is rebuilt.
								if (timeSecond == 0) { 
									msg.what = 1;
									timeSecond = 59;
								} else {
									msg.what = 2;
								}
								timeSecond--;
							}
							handler.sendMessage(msg);
						}  
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
        }
	}
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it uses the main
	 * thread's Looper and its messages run where the views may be touched.
	 */
	private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
                switch (msg.what) { 
                case 1:
                	init();
                	break;
                case 2:
                	
                	mCountDownText.setText(timeSecond + 
                			getResources().getString(R.string.tc_second));
                	break;
                default:
                    break; 
                } 
        } 
	}; 
	
}
