/*
 * Shows a login request pushed to the device and sends the user's answer back. The intent's
 * "message" extra is split on "|": fields 1 and 3 fill the two text views, and field 2 is the code
 * sent in the reply. Confirm replies with type 1 and Cancel with type 2; a countdown thread
 * replies with type 2 by itself when its time counter runs out. That thread and the UI share the
 * isRun and time fields and talk through handler. The reply is encrypted with mTokenDevice, and
 * setUI decrypts the answer and then either records the server date and closes or shows an error
 * dialog.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "PushMessageActivity";

	private Button mEnter;
	private Button mCancel;
	private TextView mLoginAccount;
	private TextView mConfirmPasswor;
	private ImageView mCountDown;
	private TextView mCountDownText;
	/**
	 * Raw push text and its "|"-separated fields; the code reads indexes 1 to 3, so a message
	 * needs at least four fields.
	 */
	private String message = "";
	private String[] arrayMessage;
	private Map<String, Object> mMap = null;
	/* 计时器 */
	private TimeRun timeRun;
	/**
	 * Seconds left: the UI thread sets it to 30, and the countdown thread reads and decrements it.
	 */
	private int time = 0;
	private Thread thread;
	/**
	 * Keeps the countdown loop running; it is cleared by a button press or when the countdown
	 * reaches zero.
	 */
	private boolean isRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRun = true;
		time = 30;
		// The launching intent must carry a "message" extra, and the split below must happen
		// before any field is read.
		message = this.getIntent().getExtras().getString("message");
		// "|" is escaped because split takes a regex; "a|b|c|d" shows "b" and "d" and sends "c" as
		// the reply code.
		arrayMessage = message.split("\\|");

		timeRun = new TimeRun();
		setContentView(R.layout.tc_push_message_activity);
		mEnter = (Button) findViewById(R.id.tc_confirm);
		mCancel = (Button) findViewById(R.id.tc_cancel);
		mLoginAccount = (TextView) findViewById(R.id.tc_login_account);
		mConfirmPasswor = (TextView) findViewById(R.id.tc_confirm_password);
		mCountDown = (ImageView) findViewById(R.id.tc_count_down);
		mCountDownText = (TextView) findViewById(R.id.tc_count_down_text);
		mEnter.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mLoginAccount.setText(arrayMessage[1]);
		mConfirmPasswor.setText(arrayMessage[3]);

		// Shows the full 30 before the first tick arrives.
		mCountDownText.setText(new StringBuilder(String.valueOf(time))
				.append(getResources().getString(R.string.tc_second))
				.toString());

		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.tc_count_down);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		mCountDown.startAnimation(operatingAnim);

		// The thread sends a tick to handler once a second; see TimeRun.
		thread = new Thread(timeRun);
		thread.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent() pointing at the newest request.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 处理消息
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.baiud.pushdemo.action.MESSAGE".equals(action)) {
			// A newer login request replaces the one shown, with a full countdown of its own.
			message = intent.getStringExtra("message");
			arrayMessage = message.split("\\|");
			mLoginAccount.setText(arrayMessage[1]);
			mConfirmPasswor.setText(arrayMessage[3]);
			time = 30;
			String showMsg = "Receive message from server:\n\t";
			Log.e(TAG, showMsg + message);

			// Here can parse message which is json format.
			String ret = message;
			try {
				// If the text is JSON it is re-printed with a four-space indent; otherwise the raw
				// text is kept. The fields above are split by "|" either way.
				JSONObject obj = new JSONObject(message);
				ret = obj.toString(4);
			} catch (JSONException e) {
				Log.d(TAG, "Parse message json exception.");
			}
			showMsg += ret;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_confirm:
			// Clearing isRun ends the countdown loop at its next condition check once the user has
			// answered.
			isRun = false;
			if (thread != null) {
				thread = null;
			}
			pushMessage(1);
			break;
		case R.id.tc_cancel:
			isRun = false;
			if (thread != null) {
				thread = null;
			}
			pushMessage(2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCountDown.clearAnimation();

		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * 回复推送消息
	 */
	private void pushMessage(int type) {
		// Field 2 of the push text is echoed back as Code, and Const.TC_MEMBER_QUICK_LOGIN selects
		// the request handed to common.
		common(Const.TC_MEMBER_QUICK_LOGIN, aesUserToken(type, arrayMessage[2]));
	}

	/**
	 * aes加密
	 * 
	 * @param type
	 *            类型
	 * @param md5
	 *            消息码
	 * @return 加密并URL编码后的字符串
	 */
	private String aesUserToken(int type, String md5) {
		// Example: type 1 with code "c" gives {"Type":1,"Code":"c"} before encryption.
		JSONObject json = new JSONObject();
		try {
			json.put("Type", type);
			json.put("Code", md5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The one-argument URLEncoder.encode uses the platform default charset on the encrypted
		// text.
		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}

	/**
	 * 显示界面
	 */
	@Override
	public void setUI(String result) {
		// There are three failure paths: an empty reply, an empty decryption, or a null map. Only
		// the empty-decryption path uses dialogError; the others use dialogLockError, which also
		// closes the screen.
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			if (res != null && !"".equals(res)) {
				mMap = JsonObject.getCommon(res);

				if (mMap != null) {

					// "Success" must be present and numeric; a value equal to Const.TC_100 means
					// the request was accepted.
					int code = Integer.valueOf(mMap.get("Success").toString());
					if (Const.TC_100 == code) {
						String mServerTime = mMap.get("Date").toString();

						SharedPreferences sharedPrefrences = getSharedPreferences(
								"mobile_info", 0);
						SharedPreferences.Editor editor = sharedPrefrences.edit();
						// The server's Date is stored as a long under "Date" in "mobile_info"
						// before the screen closes.
						editor.putLong("Date", Utils.getDFTime(mServerTime));
						editor.commit();
						finish();

					} else {
						String mLog = mMap.get("ReturnString").toString();
						dialogLockError(mLog);
					}
				} else {
					String mLog = getResources().getString(
							R.string.tc_network_anomaly);
					dialogLockError(mLog);
				}
			} else {
				String mLog = getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
			}

		} else {
			String mLog = getResources().getString(
					R.string.tc_network_anomaly);
			dialogLockError(mLog);
		}
	}

	/**
	 * 错误提示框
	 * 
	 * @param errLog
	 */
	public void dialogLockError(String errLog) {
		try {

			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			// The dialog is shown first, and then its window content is replaced by the
			// tc_dialog_prompt layout.
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);

			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);

			TextView mPrompt = (TextView) win
					.findViewById(R.id.tc_dialog_prompt);

			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(getResources().getString(
					R.string.tc_dialog_prompt));

			mPrompt.setText(errLog);

			mDialogOK.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					// OK also finishes the activity, so any error ends the request screen.
					finish();
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Runs off the UI thread. From 30 it posts 30 what=2 ticks, then one what=1 tick when time is
	 * 0, about 31 seconds in all, leaving time at -1 and isRun false.
	 */
	class TimeRun implements Runnable {

		@Override
		public void run() {
			try {
				while (isRun) {
					while (isRun && time >= 0) {
						Thread.sleep(1000);
						Message msg = new Message();
						if (time == 0) {
							msg.what = 1;
							// 倒计时结束，停止计时线程
							isRun = false;
						} else {
							msg.what = 2; // 消息(一个整型值)
						}

						handler.sendMessage(msg);// 每隔1秒发送一个msg给mHandler
						time--;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Created with no Looper argument, so it runs on the UI thread that built the activity and may
	 * update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // 定义一个Handler，用于处理计时线程与UI间通讯
			switch (msg.what) {
			case 1:
				// A timeout is treated like Cancel and replies with type 2.
				pushMessage(2);
				break;
			case 2:
				// Reads the shared time field when the tick is handled, not a value carried in the
				// message.
				mCountDownText.setText(new StringBuilder(String.valueOf(time))
						.append(getResources().getString(R.string.tc_second))
						.toString());
				break;
			default:
				break;
			}
		}
	};
}
