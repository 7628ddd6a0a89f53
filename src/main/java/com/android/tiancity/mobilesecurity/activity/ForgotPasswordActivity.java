/*
 * Lets the user pick one of the accounts stored in up to five slots on the device and recover it,
 * either by setting a new password or by confirming an SMS code. onCreate loads the stored
 * accounts and asks the server for the bound list. Each request sets numberCommon before calling
 * common, and setUI decrypts the reply and branches on that number: 1 bind list, 2 password reset,
 * 3 SMS sent, 4 SMS code checked. userToken, the selected account's token, goes into every request
 * body and is changed by the list reply and by row taps. A successful reset or code check clears
 * the default preferences and closes the screen after its prompt.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.ForgotUserAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "ForgotPasswordActivity";
	private Button mBack;
	private Button mOK;
	private EditText mPasswordEditText;
	private TextView mForgotUserPassword;
	private CheckBox mShowPassword;
	private ListView mListView;
	/**
	 * Tags the outstanding request for setUI: 0 none, 1 bind list, 2 password reset, 3 send SMS, 4
	 * check SMS code; setUI ignores a decrypted reply when it is 0.
	 */
	private int numberCommon = 0;
	/**
	 * Bound users parsed from the server's case-1 reply, matched against listData by UserID.
	 */
	private List<HashMap<String, String>> mListMap = null;
	/**
	 * Parsed reply of the password reset request (case 2).
	 */
	private Map<String, Object> mMap = null;
	/**
	 * Parsed reply of the send-SMS request (case 3).
	 */
	private Map<String, Object> map = null;
	/**
	 * Parsed reply of the SMS-code check (case 4).
	 */
	private Map<String, Object> mMapCode = null;
	private ForgotUserAdapter mForgotUserAdapter;
	/**
	 * Token of the selected account; empty until an account is selected, and sent as UserToken in
	 * every request body.
	 */
	private String userToken = "";
	private String password = "";
	/**
	 * Sent as Code in reset and SMS-check bodies; a success reply is accepted only when its Code
	 * field equals this value.
	 */
	private static final String CODE = "TianCity";
	/**
	 * Created on the first SMS request and reused afterwards; cancelled and cleared in onDestroy.
	 */
	private TimeCount time = null;
	private Button mDialogAgain;
	private EditText mSmsCode;
	/**
	 * Rows for the account list, each with UserID, UserToken and Show ("1" selected, "2" not).
	 */
	private List<HashMap<String, String>> listData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTC = false;
		// Marks the bind-list request so setUI's case 1 prunes listData, which getBindUserList
		// fills next.
		numberCommon = 1;
		common(Const.TC_MOBIL_GET_BINDS, "");
		getBindUserList();
		startProgressDialog();
		setContentView(R.layout.tc_forgot_password_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mOK = (Button) findViewById(R.id.tc_ok);
		mPasswordEditText = (EditText) findViewById(R.id.tc_forgot_password);
		mShowPassword = (CheckBox) findViewById(R.id.tc_show_password);
		mForgotUserPassword = (TextView) findViewById(R.id.tc_forgot_user_password);
		mListView = (ListView) findViewById(R.id.tc_list_user);
		mBack.setOnClickListener(this);
		mOK.setOnClickListener(this);
		mForgotUserPassword.setOnClickListener(this);
		mListView.setOnItemClickListener(itemListener);
		// The field starts masked; the cursor is placed after any existing text.
		mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Editable etable = mPasswordEditText.getText();
		Selection.setSelection(etable, etable.length());
		mShowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the text with the visible-password variation; unchecked
						// restores the masked class-text-plus-password type from onCreate, and
						// each branch puts the cursor back at the end.
						if (mShowPassword.isChecked()) {
							mPasswordEditText
									.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							Editable etable = mPasswordEditText.getText();
							Selection.setSelection(etable, etable.length());
						} else {
							mPasswordEditText
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							Editable etable = mPasswordEditText.getText();
							Selection.setSelection(etable, etable.length());
						}
					}
				});
	}

	/**
	 * Reads the five account slots UserID0..4 / UserToken0..4. A slot missing either value is
	 * skipped. Slot 0 starts selected (Show "1", others "2") and its token becomes userToken. If
	 * slot 0 is empty, userToken stays "" until the server's list selects the first kept account
	 * (case 1 of setUI) or a row is tapped.
	 */
	public void getBindUserList() {
		listData = new ArrayList<HashMap<String, String>>();
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info",
				MODE_PRIVATE);
		for (int i = 0; i < 5; i++) {
			String userName = sharedPrefrences.getString("UserID" + i, null);
			String key = sharedPrefrences.getString("UserToken" + i, null);
			if (userName != null && !"".equals(userName) && key != null
					&& !"".equals(key)) {
				HashMap<String, String> mMap = new HashMap<String, String>();
				mMap.put("UserID", userName);
				mMap.put("UserToken", key);
				if (i == 0) {
					userToken = key;
					mMap.put("Show", String.valueOf(1));
				} else {
					mMap.put("Show", String.valueOf(2));
				}
				listData.add(mMap);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event (repeat count 0) returns to FirstLoadActivity and closes
		// this screen; repeats from a held key do nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent mIntent = new Intent(this, FirstLoadActivity.class);
			startActivity(mIntent);
			finish();
		}
		return false;
	}

	/**
	 * Reset body: Code, the selected token and the password passed through Utils.toMessageDigest
	 * with 32, encrypted with mTokenDevice and URL-encoded. A JSONException is only printed, so
	 * the body can lack fields.
	 */
	private String aesUserTokenCode() {
		JSONObject json = new JSONObject();
		try {
			json.put("Code", CODE);
			json.put("UserToken", userToken);
			json.put("Password", Utils.toMessageDigest(password, 32));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}

	/**
	 * Same encrypt-and-encode path as aesUserTokenCode, carrying only UserToken; used for the
	 * send-SMS request.
	 */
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			Intent mIntentBack = new Intent(this, FirstLoadActivity.class);
			startActivity(mIntentBack);
			finish();
			break;
		case R.id.tc_ok:
			// The trimmed length must be 4 to 50: "abc" shows the password error dialog, "abcd"
			// sends request 2.
			password = mPasswordEditText.getText().toString().trim();
			if (password.length() >= 4 && password.length() <= 50) {
				numberCommon = 2;
				startProgressDialog();
				common(Const.TC_EDIT_ACTIVATION_CODE, aesUserTokenCode());
			} else {
				String mLog = getResources().getString(
						R.string.tc_dialog_error_user_password);
				dialogError(mLog);
			}
			break;
		case R.id.tc_forgot_user_password:
			// The 60-second timer ticking each second is made once; it is started only when case 3
			// of setUI sees a success.
			if (time == null) {
				time = new TimeCount(60000, 1000);
			}
			numberCommon = 3;
			startProgressDialog();
			common(Const.TC_SEND_FGT_MSG, aesUserToken());
			break;
		}
	}

	@Override
	public void setUI(String result) {
		stopProgressDialog();
		// An empty reply, or one that decrypts to nothing, shows the network-anomaly error for
		// whichever request was outstanding.
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			if (res != null && !"".equals(res)) {
				switch (numberCommon) {
				case 1:
					// Each case resets numberCommon to 0 before handling its reply.
					numberCommon = 0;
					mListMap = JsonObject.getBindUser(res);
					// Drops each local account whose UserID is absent from the server list.
					// Example: local [A, B, C], server [A, C]: B at index 1 is removed, i steps
					// back to 0, the next pass checks C at index 1, leaving [A, C]. A null or
					// empty server list removes nothing.
					if (listData != null && listData.size() > 0) {
						for (int i = 0; i < listData.size(); i++) {
							boolean isContain = false;
							Map<String, String> mMap = listData.get(i);
							if (mListMap != null && mListMap.size() > 0) {
								for (int j = 0; j < mListMap.size(); j++) {
									Map<String, String> map = mListMap.get(j);
									if (mMap.get("UserID")
											.equals(map.get("UserID"))) {
										isContain = true;
										break;
									} else {
										isContain = false;
									}
								}
								if (!isContain) {
									listData.remove(i);
									i--;
								}
							}
						}
						save();
						// save() packs the kept accounts from slot 0, so the first one is the
						// selected account, as getBindUserList selects slot 0.
						userToken = "";
						if (listData.size() > 0) {
							listData.get(0).put("Show", String.valueOf(1));
							userToken = listData.get(0).get("UserToken");
						}
						mForgotUserAdapter = new ForgotUserAdapter(this,
								listData, false);
						mListView.setAdapter(mForgotUserAdapter);
					}
					break;
				case 2:
					numberCommon = 0;
					mMap = JsonObject.getForgotStartPWD(res);
					if (mMap != null) {
						// Success must equal Const.TC_100; any other code shows the server's
						// ReturnString.
						int code = Integer.valueOf(mMap.get("Success")
								.toString());
						if (code == Const.TC_100) {
							String tcCode = mMap.get("Code").toString();
							// The echoed Code must also equal CODE; a mismatch shows the
							// illegal-operation error instead.
							if (CODE.equals(tcCode)) {
								String mServerTime = mMap.get("Date")
										.toString();
								SharedPreferences sharedPrefrences = getSharedPreferences(
										"mobile_info", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPrefrences
										.edit();
								// Stores the server Date as converted by Utils.getDFTime and
								// clears NeedVerify in mobile_info, then empties the default
								// shared preferences before the deleted-password prompt.
								editor.putLong("Date",
										Utils.getDFTime(mServerTime));
								editor.putBoolean("NeedVerify", false);
								editor.commit();
								PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
								String mLog = getResources()
										.getString(
												R.string.tc_forgot_delete_password);
								dialogForgot(mLog);
							} else {
								String mLog = getResources().getString(
										R.string.tc_illegal_operation);
								dialogError(mLog);
							}
						} else {
							String mLog = mMap.get("ReturnString").toString();
							dialogError(mLog);
						}
					} else {
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				case 3:
					numberCommon = 0;
					map = JsonObject.getCommon(res);
					if (map != null) {
						int code = Integer.valueOf(map.get("Success")
								.toString());
						if (code == Const.TC_100) {
							// On success the countdown starts and the SMS code dialog opens, but
							// only while the timer exists.
							if (time != null) {
								time.start();
								verifySMS();
							}
						} else {
							String mLog = map.get("ReturnString").toString();
							dialogError(mLog);
						}
					} else {
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				case 4:
					numberCommon = 0;
					// Same checks and effects as case 2, applied to the SMS-code check reply.
					mMapCode = JsonObject.getForgotStartPWD(res);
					if (mMapCode != null) {
						int code = Integer
								.valueOf(mMapCode.get("Success").toString());
						if (code == Const.TC_100) {
							String tcCode = mMapCode.get("Code").toString();
							if (CODE.equals(tcCode)) {
								String mServerTime = mMapCode.get("Date")
										.toString();
								SharedPreferences sharedPrefrences = getSharedPreferences(
										"mobile_info", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPrefrences
										.edit();
								editor.putLong("Date",
										Utils.getDFTime(mServerTime));
								editor.putBoolean("NeedVerify", false);
								editor.commit();
								PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
								String mLog = getResources()
										.getString(
												R.string.tc_forgot_delete_password);
								dialogForgot(mLog);
							} else {
								String mLog = getResources().getString(
										R.string.tc_illegal_operation);
								dialogError(mLog);
							}
						} else {
							String mLog = mMapCode.get("ReturnString")
									.toString();
							dialogError(mLog);
						}
					} else {
						String mLog = getResources().getString(
								R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;
				}
			} else {
				String mLog = getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		} else {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

	/**
	 * Rewrites all five slots from listData in order, so kept accounts move down from slot 0 and
	 * slots past the list end get null. Example: [A, C] writes A to slot 0, C to slot 1 and null
	 * to slots 2 to 4, which getBindUserList then skips.
	 */
	private void save() {
		SharedPreferences sharedPrefrences = getSharedPreferences(
				"mobile_info", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		for (int i = 0; i < 5; i++) {
			if (i < listData.size()) {
				HashMap<String, String> map = listData.get(i);
				editor.putString("UserID" + i, map.get("UserID"));
				editor.putString("UserToken" + i, map.get("UserToken"));
			} else {
				editor.putString("UserID" + i, null);
				editor.putString("UserToken" + i, null);
			}
		}
		editor.commit();
	}

	/**
	 * Confirm dismisses the dialog and cancels the timer, then sends request 4 with Code,
	 * userToken and the entered Text; an empty code goes to goDialogError instead. Again resends
	 * request 3 and Close only cancels the timer.
	 */
	private void verifySMS() {
		final Dialog smsDialog = new Dialog(this, R.style.dialog);
		View layout = LayoutInflater.from(this).inflate(
				R.layout.tc_dialog_sms, null);
		smsDialog.setContentView(layout);
		smsDialog.show();
		smsDialog.setCanceledOnTouchOutside(false);
		mSmsCode = (EditText) layout.findViewById(R.id.tc_dialog_sms_code);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		// Kept in a field so TimeCount's callbacks update the Again button of the newest dialog.
		mDialogAgain = (Button) layout.findViewById(R.id.tc_again);
		TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String smsCode = mSmsCode.getText().toString().trim();
				smsDialog.dismiss();
				time.cancel();
				if (smsCode != null && !"".equals(smsCode)) {
					JSONObject json = new JSONObject();
					try {
						json.put("Code", CODE);
						json.put("UserToken", userToken);
						json.put("Text", smsCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String aes = URLEncoder.encode(Utils.encryption(
							json.toString(), mTokenDevice));
					startProgressDialog();
					numberCommon = 4;
					common(Const.TC_CHECK_FGT_MSG, aes);
				} else {
					String mLog = getResources().getString(
							R.string.tc_dialog_error_sms_code);
					goDialogError(mLog);
				}
			}
		});
		mDialogAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				smsDialog.dismiss();
				// Again leaves the timer running; a successful case 3 calls start on it again and
				// opens a new dialog.
				numberCommon = 3;
				startProgressDialog();
				common(Const.TC_SEND_FGT_MSG, aesUserToken());
			}
		});
		mDialogClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				smsDialog.dismiss();
				time.cancel();
			}
		});
	}

	/**
	 * Selects exactly one row (Show "1"). Its token becomes userToken for every later request.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < listData.size(); i++) {
				HashMap<String, String> mMap = listData.get(i);
				if (i == position) {
					mMap.put("Show", String.valueOf(1));
					userToken = mMap.get("UserToken");
				} else {
					mMap.put("Show", String.valueOf(2));
				}
				listData.set(i, mMap);
			}
			mForgotUserAdapter.setUserList(listData);
			mForgotUserAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Drives the Again button: each tick disables it and shows the whole seconds left, e.g. 59400
	 * ms gives "(59)"; onFinish restores the plain label and makes it clickable again.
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
			mDialogAgain.setClickable(false);
			mDialogAgain.setText(getResources().getString(R.string.tc_again)
					+ "(" + millisUntilFinished / 1000 + ")");
		}
	}

	/**
	 * Prompt for an empty SMS code. Confirm has already dismissed the code dialog and cancelled
	 * the timer, so OK restarts the countdown and reopens verifySMS; any exception while building
	 * the dialog is dropped.
	 */
	public void goDialogError(String errLog) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);
			mDialogOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					if (time != null) {
						time.start();
						verifySMS();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shown after a successful reset or code check; OK closes this activity without starting
	 * FirstLoadActivity.
	 */
	public void dialogForgot(String errLog) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window win = alertDialog.getWindow();
		win.setContentView(R.layout.tc_dialog_prompt);
		TextView mPromptTitle = (TextView) win
				.findViewById(R.id.tc_dialog_prompt_title);
		TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
		Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
		mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
		mPrompt.setText(errLog);
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so its callbacks no longer update the dialog button once the
		// activity is destroyed.
		if (time != null) {
			time.cancel();
			time = null;
		}
	}
}
