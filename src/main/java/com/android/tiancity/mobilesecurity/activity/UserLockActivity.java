/*
 * Shows and changes one user's account lock setting through a check box, backed by two server
 * requests. On creation it reads the user ID and token from the intent extras, takes the last
 * confirmed lock type from shared preferences, and asks the server for the current state. Each
 * reply comes back through setUI, which decrypts it and acts on the request state held in
 * numberCommon. A user toggle first reloads the state and sends the lock request only when the
 * server's type differs from the requested one. Failed or unreadable replies put the box back to
 * the last confirmed type, and onDestroy saves that type and the server date.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
 * 用户锁定状态设置
 */
public class UserLockActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "UserLockActivity";

	// 返回
	private Button mBack;

	/**
	 * Checked stands for lock type 1 and unchecked for type 2.
	 */
	private CheckBox mUserLock;

	private SharedPreferences sharedPrefrences;

	private String userName = "";

	private String userToken = "";

	/**
	 * Request state that the next setUI reply belongs to: 1 is the initial load, 3 is the reload
	 * before a change, 2 is the lock request, and 0 means none is pending. Each case resets it to
	 * 0 before reading the reply.
	 */
	private int numberCommon = 0;

	private Map<String, Object> mMap = null;

	private Map<String, Object> mLoadMap = null;

	/**
	 * Type the user asked for: 1 when the box was checked, 2 when it was unchecked.
	 */
	private int mType = 0;

	/**
	 * Last type confirmed by the server or the cache. The values 1 and 2 drive the box, and any
	 * other value is treated as unknown and ends in dialogLockError.
	 */
	private int mUserLockType = 0;

	/**
	 * Stays empty until a successful reply carries a date, and onDestroy saves it only when it is
	 * non-empty.
	 */
	private String mServerTime = "";
	
	/**
	 * Cleared while setUI sets the box itself, so that setChecked there does not fire the listener
	 * into a new request.
	 */
	private boolean isCheck = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		userName = extras.getString("UserID");
		userToken = extras.getString("UserToken");
		sharedPrefrences = getSharedPreferences("mobile_info",
				Context.MODE_PRIVATE);
		// The key is prefixed by the user ID, so each account keeps its own cached type; the value
		// is 0 when nothing is stored.
		mUserLockType = sharedPrefrences.getInt(userName + "UserLockType", 0);
		// State 1 tells setUI that this reply is the first load.
		numberCommon = 1;
		common(Const.TC_MEMBER_ACCOUNT_LOAD, aesUserToken());
		setContentView(R.layout.tc_user_lock_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mUserLock = (CheckBox) findViewById(R.id.tc_user_lock_check);
		mBack.setOnClickListener(this);
		mUserLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 仅响应用户操作，服务器回调更新时忽略
				if(isCheck){
					if (isChecked) {
						mType = 1;
					} else {
						mType = 2;
					}
					// Reloads first instead of sending the change, so that setUI case 3 can
					// compare the server's current type with mType.
					numberCommon = 3;
					startProgressDialog();
					common(Const.TC_MEMBER_ACCOUNT_LOAD, aesUserToken());
				}
			}
		});
	}

	// 加密后的用户令牌请求参数
	private String aesUserToken() {
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON holding UserToken is encrypted with mTokenDevice, the same key setUI uses to
		// decrypt replies, and then URL-encoded.
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}

	// 加密后的用户令牌及锁定类型请求参数
	private String aesUserToken(int type) {
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			// Type carries mType, which is 1 or 2.
			json.put("Type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void setUI(String result) {
		stopProgressDialog();
		if(result != null && !"".equals(result)){
			String res = Utils.decryption(result, mTokenDevice);
			if(res != null && !"".equals(res)){
				String mLog;
				// Until the end of the switch, box changes come from the code, so the listener
				// must ignore them.
				isCheck = false;
				switch (numberCommon) {
				case 1:// 获取状态
					numberCommon = 0;
					mLoadMap = JsonObject.getUserLoad(res);
					if (mLoadMap != null) {
						int code = Integer.valueOf(mLoadMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							mUserLockType = Integer.valueOf(mLoadMap
									.get("Type").toString());
							if (mUserLockType == 1) {
								mUserLock.setChecked(true);
							} else if (mUserLockType == 2) {
								mUserLock.setChecked(false);
							} else {
								mLog = mLoadMap.get("ReturnString").toString();
								dialogLockError(mLog);
							}
							// The server date is kept so that onDestroy can store it.
							mServerTime = mLoadMap.get("Date").toString();
						} else {
							// On an error code the box returns to the cached type, so the view
							// matches the last known state before the message shows.
							if (mUserLockType == 1) {
								mUserLock.setChecked(true);
								mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else if (mUserLockType == 2) {
								mUserLock.setChecked(false);
								mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else {
								mLog = mLoadMap.get("ReturnString").toString();
								dialogLockError(mLog);
							}
						}
					} else {
						if (mUserLockType == 1) {
							mUserLock.setChecked(true);
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else if (mUserLockType == 2) {
							mUserLock.setChecked(false);
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else {
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogLockError(mLog);
						}
					}
					break;

				case 2:// 设置状态
					numberCommon = 0;
					mMap = JsonObject.getCommon(res);
					if (mMap != null) {
						int code = Integer.valueOf(mMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							// The server accepted the change, so the requested type becomes the
							// confirmed one. If the lock request fails instead, the box returns to
							// mUserLockType, which case 3 has already set to the server's type.
							mUserLockType = mType;
							mServerTime = mMap.get("Date").toString();
						} else {
							if (mUserLockType == 1) {
								mUserLock.setChecked(true);
								mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							} else if (mUserLockType == 2) {
								mUserLock.setChecked(false);
								mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							} else {
								mLog = mMap.get("ReturnString").toString();
								dialogLockError(mLog);
							}
						}
					} else {
						mLog = getResources().getString(
								R.string.tc_network_anomaly);
						if (mUserLockType == 1) {
							mUserLock.setChecked(true);
							dialogError(mLog);
						} else if (mUserLockType == 2) {
							mUserLock.setChecked(false);
							dialogError(mLog);
						} else {
							dialogLockError(mLog);
						}
					}
					break;

				case 3:// 获取状态
					numberCommon = 0;
					mLoadMap = JsonObject.getUserLoad(res);
					if (mLoadMap != null) {
						int code = Integer.valueOf(mLoadMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							mUserLockType = Integer.valueOf(mLoadMap
									.get("Type").toString());
							// Example: unchecking the box while type 1 is confirmed gives mType 2.
							// If the server answers Type 1, the types differ, so state 2 and the
							// lock request with Type 2 follow; if it answers 2, nothing is sent.
							if (mType == mUserLockType) {
								mUserLockType = mType;
							} else {
								numberCommon = 2;
								common(Const.TC_MEMBER_ACCOUNT_LOCK, aesUserToken(mType));
							}
						} else {
							if (mUserLockType == 1) {
								mUserLock.setChecked(true);
								mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else if (mUserLockType == 2) {
								mUserLock.setChecked(false);
								mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else {
								mLog = mLoadMap.get("ReturnString").toString();
								dialogLockError(mLog);
							}
						}
					} else {
						if (mUserLockType == 1) {
							mUserLock.setChecked(true);
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else if (mUserLockType == 2) {
							mUserLock.setChecked(false);
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else {
							mLog = getResources().getString(
									R.string.tc_network_anomaly);
							dialogLockError(mLog);
						}
					}
					break;

				default:
					break;
				}
				isCheck = true;
			}else{
				// Reached when the reply decrypts to null or empty text, so nothing in the reply
				// can be trusted to set the box.
				restoreLock();
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		}else{
			restoreLock();
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

	/**
	 * A change (state 2 or 3) with no readable reply puts the box back to the last confirmed type;
	 * the state is cleared, as each case does.
	 */
	private void restoreLock() {
		// State 1 leaves the box untouched because no user change is pending then.
		if (numberCommon > 1) {
			isCheck = false;
			mUserLock.setChecked(mUserLockType == 1);
			isCheck = true;
		}
		numberCommon = 0;
	}

	public void dialogLockError(String errLog) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			// The custom layout is set on the window after show(), because the dialog builds its
			// own content when first shown and would otherwise replace it.
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(getResources().getString(
					R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);
			mDialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					alertDialog.dismiss();
					// Closing the prompt also finishes the activity, so an unknown lock type never
					// stays on screen.
					finish();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		// Saved on every exit, so the next visit starts from the last confirmed type and server
		// date; with no date received, the stored one stays.
		editor.putInt(userName + "UserLockType", mUserLockType);
		if (!"".equals(mServerTime))
			editor.putLong("Date", Utils.getDFTime(mServerTime));
		editor.commit();
	}

}
