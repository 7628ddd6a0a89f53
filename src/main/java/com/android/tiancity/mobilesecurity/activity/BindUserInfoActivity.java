/*
 * Shows the details screen for one bound account. It fetches the account's last login city and the
 * server date, links to per-account security screens, and runs the unbind flow. Every request goes
 * through the inherited common method, with an encrypted, URL-encoded payload. Before each call,
 * numberCommon is set so that setUI knows which reply it is parsing: 1 is login info, 2 is the SMS
 * code request and 3 is unbinding with the code. Unbinding chains a confirm dialog, an SMS prompt
 * dialog, the code request, a code entry dialog with a 60-second resend countdown, and the final
 * request that clears this account's slot in the "mobile_info" preferences.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已绑定用户详情【Activity】
 * */
public class BindUserInfoActivity extends BaseActivity implements OnClickListener,
		OnTouchListener {

	private static final String TAG = "BindUserInfoActivity";

	private Button mBack, mUnBind, mEditPassword, mUserLocking, mConsumptionLocking, mVerProtection, mGameLock, mShieldingStaticCode;

	private TextView mPicture, mUserName, mLastLoginAddress;

	private LinearLayout mDetails, mEditPasswordLayout, mUserLockingLayout, mConsumptionLockingLayout,
						 mVerProtectionLayout, mGameLockLayout, mShieldingStaticCodeLayout;

	/**
	 * Filled from the UserID and UserToken extras in onCreate and passed on to the child screens;
	 * they also pick the preference slot cleared after a successful unbind.
	 */
	private String userName = "", userToken = "";

	/**
	 * Tag of the pending request: 0 means none, and 1, 2 and 3 select the matching case in setUI.
	 * Each request sets it just before calling common, and setUI resets it to 0 before parsing the
	 * reply.
	 */
	private int numberCommon = 0;

	/**
	 * Created once in unBindPromptPhone and reused for every resend; it is started only when a
	 * code request succeeds, and it is cancelled and cleared in onDestroy.
	 */
	private TimeCount time = null;

	/**
	 * Points at the input of the latest code entry dialog, because the OK handler reads it after
	 * the dialog is built.
	 */
	private EditText mSmsCode;

	/**
	 * Parsed reply of the login info request; the three maps hold the replies to requests 1, 2 and
	 * 3.
	 */
	private Map<String, Object> mMap = null;

	private Map<String, Object> mUnbindMap = null;

	private Map<String, Object> mSMSCodeMap = null;

	/**
	 * Resend button of the current code entry dialog, kept as a field so TimeCount can update its
	 * text and clickability on each tick.
	 */
	private Button mDialogAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		userName = extras.getString("UserID");
		userToken = extras.getString("UserToken");
		// 更新最后一次登陆信息
		numberCommon = 1;
		common(Const.TC_MEMBER_AREA, aesUserToken());
		setContentView(R.layout.tc_bind_user_info_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mUnBind = (Button) findViewById(R.id.tc_unbind);
		mPicture = (TextView) findViewById(R.id.tc_user_info_picture);
		mUserName = (TextView) findViewById(R.id.tc_user_name);
		mLastLoginAddress = (TextView) findViewById(R.id.tc_last_login_address);

		mDetails = (LinearLayout) findViewById(R.id.tc_user_login_news);

		mEditPasswordLayout = (LinearLayout) findViewById(R.id.tc_edit_password_layout);
		mEditPassword = (Button) findViewById(R.id.tc_edit_password);

		mUserLockingLayout = (LinearLayout) findViewById(R.id.tc_user_locking_layout);
		mUserLocking = (Button) findViewById(R.id.tc_user_locking);

		mConsumptionLockingLayout = (LinearLayout) findViewById(R.id.tc_consumption_locking_layout);
		mConsumptionLocking = (Button) findViewById(R.id.tc_consumption_locking);

		mVerProtectionLayout = (LinearLayout) findViewById(R.id.tc_ver_protection_layout);
		mVerProtection = (Button) findViewById(R.id.tc_ver_protection);

		mGameLockLayout = (LinearLayout) findViewById(R.id.tc_game_locking_layout);
		mGameLock = (Button) findViewById(R.id.tc_game_locking);

		mShieldingStaticCodeLayout = (LinearLayout) findViewById(R.id.tc_shielding_static_code_layout);
		mShieldingStaticCode = (Button) findViewById(R.id.tc_shielding_static_code);

		mBack.setOnClickListener(this);
		mUnBind.setOnClickListener(this);
		mDetails.setOnClickListener(this);

		// Each row's layout and its inner button both get the touch listener, so the pressed
		// highlight appears whichever of the two is touched.
		mEditPasswordLayout.setOnTouchListener(this);
		mEditPassword.setOnTouchListener(this);

		mUserLockingLayout.setOnTouchListener(this);
		mUserLocking.setOnTouchListener(this);

		mConsumptionLockingLayout.setOnTouchListener(this);
		mConsumptionLocking.setOnTouchListener(this);

		mVerProtectionLayout.setOnTouchListener(this);
		mVerProtection.setOnTouchListener(this);

		mGameLockLayout.setOnTouchListener(this);
		mShieldingStaticCodeLayout.setOnTouchListener(this);
		mGameLock.setOnTouchListener(this);
		mShieldingStaticCode.setOnTouchListener(this);

		// Both views of each row get the click listener, and onClick maps both ids of a row to the
		// same case.
		mEditPasswordLayout.setOnClickListener(this);
		mEditPassword.setOnClickListener(this);

		mUserLockingLayout.setOnClickListener(this);
		mUserLocking.setOnClickListener(this);

		mConsumptionLockingLayout.setOnClickListener(this);
		mConsumptionLocking.setOnClickListener(this);

		mVerProtectionLayout.setOnClickListener(this);
		mVerProtection.setOnClickListener(this);

		mGameLockLayout.setOnClickListener(this);
		mGameLock.setOnClickListener(this);

		mShieldingStaticCodeLayout.setOnClickListener(this);
		mShieldingStaticCode.setOnClickListener(this);

		// 添加用户名
		mUserName.setText(userName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			finish();
			break;
		case R.id.tc_unbind:
			unBindUserInfo();
			break;
		// Only LoginNews gets 1 and the other message flags get 2; TabLastActivity is stored as
		// well, and finish returns to the previous screen, which can read these values.
		case R.id.tc_user_login_news:
			// ////////////////////// 切换到登录消息
			SharedPreferences sharedPrefrences = getSharedPreferences(
					"mobile_info", MODE_PRIVATE);
			Editor editor = sharedPrefrences.edit();
			editor.putInt("AllNews", 2);
			editor.putInt("DynamicNews", 2);
			editor.putInt("SystemNews", 2);
			editor.putInt("SecurityNews", 2);
			editor.putInt("LoginNews", 1);
			editor.putInt("TabLastActivity", Const.TC_TAB_LAST_ACTIVITY_2);
			editor.commit();
			finish();
			break;
		case R.id.tc_user_locking_layout:
		case R.id.tc_user_locking:
			// //////////////////// 跳转到用户锁定
			Intent uIntent = new Intent(BindUserInfoActivity.this,
					UserLockActivity.class);
			Bundle uBundle = new Bundle();
			uBundle.putString("UserID", userName);
			uBundle.putString("UserToken", userToken);
			uIntent.putExtras(uBundle);
			startActivity(uIntent);
			break;
		// The password and game lock screens receive only the token, while the other screens also
		// receive UserID.
		case R.id.tc_edit_password_layout:
		case R.id.tc_edit_password:
			// //////////////////// 跳转到修改密码
			Intent eIntent = new Intent(BindUserInfoActivity.this,
					EditPasswordActivity.class);
			Bundle eBundle = new Bundle();
			eBundle.putString("UserToken", userToken);
			eIntent.putExtras(eBundle);
			startActivity(eIntent);
			break;
		case R.id.tc_game_locking_layout:
		case R.id.tc_game_locking:
			// //////////////////////// 跳转到游戏锁定
			Intent gIntent = new Intent(BindUserInfoActivity.this,
					GameLockActivity.class);
			Bundle gBundle = new Bundle();
			gBundle.putString("UserToken", userToken);
			gIntent.putExtras(gBundle);
			startActivity(gIntent);
			break;
		// 网银防护
		case R.id.tc_ver_protection_layout:
		case R.id.tc_ver_protection:
			Intent intent = new Intent(BindUserInfoActivity.this,
					WebConsumeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("UserID", userName);
			bundle.putString("UserToken", userToken);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		
		// 网银消费锁定
		case R.id.tc_consumption_locking_layout:
		case R.id.tc_consumption_locking:
			Intent cIntent = new Intent(BindUserInfoActivity.this,
					ConsumeLockActivity.class);
			Bundle cBundle = new Bundle();
			cBundle.putString("UserID", userName);
			cBundle.putString("UserToken", userToken);
			cIntent.putExtras(cBundle);
			startActivity(cIntent);
			break;
			
		// 屏蔽静态码
		case R.id.tc_shielding_static_code_layout:
		case R.id.tc_shielding_static_code:
			Intent sIntent = new Intent(BindUserInfoActivity.this,
					VerProtectionActivity.class);
			Bundle sBundle = new Bundle();
			sBundle.putString("UserID", userName);
			sBundle.putString("UserToken", userToken);
			sIntent.putExtras(sBundle);
			startActivity(sIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * ACTION_DOWN paints the row's layout with the pressed drawable and ACTION_UP makes it
	 * transparent again; other actions leave the background as it is. Returning false lets the
	 * event continue, so onClick still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.tc_user_locking_layout:
		case R.id.tc_user_locking:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mUserLockingLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mUserLockingLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;
		case R.id.tc_edit_password_layout:
		case R.id.tc_edit_password:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mEditPasswordLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mEditPasswordLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;
		case R.id.tc_game_locking_layout:
		case R.id.tc_game_locking:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mGameLockLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mGameLockLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;

		case R.id.tc_ver_protection_layout:
		case R.id.tc_ver_protection:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mVerProtectionLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mVerProtectionLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;
			
		case R.id.tc_consumption_locking_layout:
		case R.id.tc_consumption_locking:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mConsumptionLockingLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mConsumptionLockingLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;

		case R.id.tc_shielding_static_code_layout:
		case R.id.tc_shielding_static_code:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mShieldingStaticCodeLayout
						.setBackgroundResource(R.drawable.tc_user_button_press);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mShieldingStaticCodeLayout
						.setBackgroundResource(R.drawable.tc_transparent);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * First step of unbinding. It shows a confirm dialog whose text is two string resources around
	 * the user name, and touching outside the dialog does not close it. OK closes this dialog and
	 * opens the SMS prompt; Cancel just closes it.
	 */
	private void unBindUserInfo() {
		final Dialog dialog = new Dialog(BindUserInfoActivity.this,
				R.style.dialog);
		View layout = LayoutInflater.from(BindUserInfoActivity.this).inflate(
				R.layout.tc_dialog_user_unbind, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		TextView mPrompt = (TextView) layout
				.findViewById(R.id.tc_prompt_text);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
		mPrompt.setText(getResources().getString(
				R.string.tc_dialog_unbind_user_prompt)
				+ userName
				+ getResources().getString(
						R.string.tc_dialog_unbind_user_prompt_0));
		mDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 弹出发送短信验证码的提示对话框
				unBindPromptPhone();
			}
		});

		mDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 退出此对话框
				dialog.dismiss();
			}
		});
	}

	/**
	 * Second step of unbinding, using the same dialog layout as the first step but a different
	 * prompt. The timer is built here with 60000 ms in total and a 1000 ms tick, but it starts
	 * only when setUI case 2 receives the success code.
	 */
	private void unBindPromptPhone() {
		if (time == null) {
			time = new TimeCount(60 * 1000, 1000);
		}
		final Dialog dialog = new Dialog(BindUserInfoActivity.this,
				R.style.dialog);
		View layout = LayoutInflater.from(BindUserInfoActivity.this).inflate(
				R.layout.tc_dialog_user_unbind, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		TextView mPrompt = (TextView) layout
				.findViewById(R.id.tc_prompt_text);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
		mPrompt.setText(getResources().getString(
				R.string.tc_dialog_unbind_user_prompt_1)
				+ userName
				+ getResources().getString(
						R.string.tc_dialog_unbind_user_prompt_2));
		mDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 请求发送短信验证码
				numberCommon = 2;
				// A code 2 reply that succeeds starts the countdown and opens the code entry
				// dialog.
				common(Const.TC_SECURITY_APP_UNBIND_MSG, aesUserToken());
			}
		});

		mDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 退出此对话框
				dialog.dismiss();
			}
		});
	}

	/**
	 * 生成加密后的包含UserToken的json字符串
	 * */
	private String aesUserToken() {
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}

	/**
	 * Third step: the SMS code entry dialog. Its input and resend button go into fields so that
	 * the OK handler and the countdown can reach the widgets of the dialog currently shown.
	 */
	private void verifySMS() {
		final Dialog dialog = new Dialog(BindUserInfoActivity.this,
				R.style.dialog);
		View layout = LayoutInflater.from(BindUserInfoActivity.this).inflate(
				R.layout.tc_dialog_unbind_sms, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		mSmsCode = (EditText) layout.findViewById(R.id.tc_dialog_sms_code);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		mDialogAgain = (Button) layout.findViewById(R.id.tc_again);
		TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);
		mDialogClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stops the countdown, so it no longer updates the resend button of the closed
				// dialog.
				time.cancel();
			}
		});
		mDialogOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String smsCode = mSmsCode.getText().toString().trim();
				// The dialog closes and the timer stops before the input is checked. An empty or
				// whitespace-only code shows the tc_dialog_error_sms_code message and sends
				// nothing, so the user must start the unbind again.
				dialog.dismiss(); //关闭dialog
				time.cancel();
				if (smsCode != null && !"".equals(smsCode)) {
					// The unbind payload carries the code as Text plus the token, encrypted and
					// URL-encoded the same way as in aesUserToken.
					JSONObject json = new JSONObject();
					try {
						json.put("Text", smsCode);
						json.put("UserToken", userToken);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String aes = URLEncoder.encode(Utils.encryption(
							json.toString(), mTokenDevice));
					numberCommon = 3;
					common(Const.TC_SECURITY_APP_UNBIND, aes); // 执行请求短信验证
				} else {
					String mLog = getResources().getString(
							R.string.tc_dialog_error_sms_code);
					dialogError(mLog);
				}
			}
		});
		// Resend closes this dialog and repeats request 2; on success, case 2 restarts the timer
		// from 60 seconds and opens a new code entry dialog.
		mDialogAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				numberCommon = 2;
				common(Const.TC_SECURITY_APP_UNBIND_MSG, aesUserToken());
			}
		});
	}

	/**
	 * Handles replies by decrypting them with mTokenDevice and dispatching on numberCommon. A null
	 * or empty result, or one that decrypts to null or empty, shows the network anomaly message
	 * and leaves numberCommon unchanged.
	 */
	@Override
	public void setUI(String result) {
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			if (res != null && !"".equals(res)) {
				switch (numberCommon) {
				// 请求获取最近一次登录地址
				case 1:
					numberCommon = 0;
					// A null map from parsing is treated as a network anomaly, as in the other
					// cases.
					mMap = JsonObject.getCity(res);
					if (mMap != null) {
						// The reply's Success entry is read as an int, and only a value equal to
						// Const.TC_100 counts as success; any other value shows the server's
						// ReturnString.
						int code = Integer.valueOf(mMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							mLastLoginAddress.setVisibility(View.VISIBLE);
							mLastLoginAddress.setText(getResources().getString(
									R.string.tc_last_login_title)
									+ mMap.get("City").toString());
							
							//同时这里更新服务器时间
							String mServerTime = mMap.get("Date").toString();
							SharedPreferences sharedPrefrences = getSharedPreferences(
									"mobile_info", MODE_PRIVATE);
							Editor editor = sharedPrefrences.edit();
							editor.putLong("Date", Utils.getDFTime(mServerTime));
							editor.commit();
							
						} else {
							mLastLoginAddress.setVisibility(View.GONE);
							String mLog = mMap.get("ReturnString").toString();
							dialogError(mLog);
						}
					} else {
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				// 请求获取短信验证码
				case 2:
					numberCommon = 0;
					mUnbindMap = JsonObject.getCommon(res);
					if(mUnbindMap != null){
						int code = Integer.valueOf(mUnbindMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							// onTick writes to mDialogAgain, which verifySMS assigns for the new
							// dialog.
							if (time != null) {
								time.start();
								verifySMS(); // 显示短信验证码输入框
							} 
						} else {
							String mLog = mUnbindMap.get("ReturnString").toString();
							dialogError(mLog);
						}
					}else {
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				// 请求短信验证之后的操作
				case 3:
					numberCommon = 0;
					//////////// 继续执行解除账户的操作
					mSMSCodeMap = JsonObject.getCommon(res);
					if (mSMSCodeMap != null) {
						int code = Integer.valueOf(mSMSCodeMap.get("Success")
								.toString());
						// Scans the five stored slots, 0 to 4. The slot whose UserID and UserToken
						// both match is set to null, which in SharedPreferences removes those
						// keys. Every other slot is written back with its own values. For example,
						// with this account in slot 2, UserID2 and UserToken2 are removed and
						// slots 0, 1, 3 and 4 are unchanged.
						if (Const.TC_100 == code) {
							SharedPreferences sharedPrefrences = getSharedPreferences(
									"mobile_info", MODE_PRIVATE);
							Editor editor = sharedPrefrences.edit();
							for (int i = 0; i < 5; i++) {
								String mUserName = sharedPrefrences.getString(
										"UserID" + i, null);
								String mUserToken = sharedPrefrences.getString(
										"UserToken" + i, null);
								// 清除当前用户的绑定信息，其他用户的信息原样保留
								if (userName.equals(mUserName)
										&& userToken.equals(mUserToken)) {
									editor.putString("UserID" + i, null);
									editor.putString("UserToken" + i, null);
									editor.commit();
								} else {
									editor.putString("UserID" + i, mUserName);
									editor.putString("UserToken" + i, mUserToken);
									editor.commit();
								}
							}
							finish();
						} else {
							// On failure the countdown is stopped before the server's message is
							// shown.
							time.cancel();
							String mLog = mSMSCodeMap.get("ReturnString").toString();
							dialogError(mLog);
						}
					} else {
						time.cancel();
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				default:
					break;
				}
			} else {
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		} else {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

	/**
	 * Drives the resend button's countdown. With 60000 ms in total and 1000 ms ticks, a tick with
	 * 59000 ms left shows the tc_again text plus "(59)", because the division by 1000 is integer
	 * division. When the count ends, the button gets its plain text back and becomes clickable.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			time.cancel();
			mDialogAgain.setText(getResources().getString(R.string.tc_again));
			mDialogAgain.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The button stays unclickable for the whole countdown, which blocks repeated code
			// requests during the 60 seconds.
			mDialogAgain.setClickable(false);
			mDialogAgain.setText(getResources().getString(R.string.tc_again)
					+ "(" + millisUntilFinished / 1000 + ")");
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops any pending ticks from updating the dialog's button after the
		// activity is gone.
		if (time != null) {
			time.cancel();
			time = null;
		}
		super.onDestroy();
	}
}
