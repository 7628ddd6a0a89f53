/*
 * Shows and toggles a per-user consume lock held on the server, where Type 1 means on (box
 * checked) and 2 means off. Every request goes through common with a JSON payload that is
 * encrypted under mTokenDevice and URL-encoded, and numberCommon records which step setUI should
 * treat its result as. Opening the page runs step 1, a load that sets the box. Each user toggle
 * runs step 3, a fresh load, and the lock change (step 2) is sent only when the server's Type
 * differs from the wanted one. The last known type and server Date are saved to "mobile_info" on
 * destroy.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消费锁页面
 */
public class ConsumeLockActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "ConsumpLockActivity";
	// 用户id
	private String userName = "";
    // 用户口令
	private String userToken = "";
	// 请求接口的次数(1:消费锁数据的查询. 3：启用或者关闭消费锁，2：更新数据) 
	private int numberCommon = 0;
	private Map<String, Object> mMap = null;
	private Map<String, Object> mLoadMap = null;
	// 启用或者关闭消费锁
	private int mType = 0;
	// 消费锁的类型
	private int mConsumeLockType = 0;
	// 时间
	private String mServerTime = "";
	// 是否记录上次的选项 true:记录 false:忽略改变
	private boolean isCheck = true;
	// 返回按钮
	private Button mBack;
	// 是否启用消费锁选项
	private CheckBox mConsumeLock;
	private SharedPreferences sharedPrefrences;
	
	/**
	 * The stored type for this user ID seeds mConsumeLockType, so a failed first load still has a
	 * state to restore; numberCommon is set to 1 before the load is sent so that setUI treats the
	 * result as a load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
	    userName = bundle.getString("UserID"); 
	    userToken = bundle.getString("UserToken");
	    
	    sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
	    mConsumeLockType = sharedPrefrences.getInt(userName + "ConsumeLockType", 0);
	    
	    numberCommon = 1;
	    common(Const.TC_BILLING_CONSUME_LOAD, aesUserToken());	    
		setContentView(R.layout.tc_consume_lock_activity);
		
		mBack = (Button) findViewById(R.id.tc_back);
		
		mConsumeLock = (CheckBox) findViewById(R.id.tc_consume_lock_check);

		mBack.setOnClickListener(this);
		
		// Fires for user taps and for setChecked calls alike; setUI and restoreLock clear isCheck
		// around their own setChecked calls so that putting the box back does not start another
		// toggle. Checked asks for Type 1, unchecked for Type 2.
		mConsumeLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isCheck) {
					if (isChecked) {
						mType = 1;
					} else {
						mType = 2;
					}
					numberCommon = 3;
					startProgressDialog();
					common(Const.TC_BILLING_CONSUME_LOAD, aesUserToken());	
				}
			}
			
		});
	}
	
	/**
	 * 加密用户口令
	 */
	private String aesUserToken(int type) {
		// Builds {UserToken, Type} for the step 2 lock change, where type is the wanted mType, 1
		// or 2.
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}
	
	/**
	 * 加密用户口令
	 */
	private String aesUserToken() {
		// Token-only payload, used for both load requests (step 1 and step 3).
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back :
			finish();
			break;
		}

	}

	@Override
	public void setUI(String result) {		
		stopProgressDialog();
		// 接收数据是否为空
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			// 解密数据是否为空
			if(res != null && !"".equals(res)) {
				// isCheck stays false while a step runs, so setChecked here does not re-enter the
				// toggle listener; it returns to true after the switch, and numberCommon goes back
				// to 0 in each case unless step 3 chains to step 2.
				isCheck = false;
				switch(numberCommon) {
				case 1 :
					numberCommon = 0;
					mLoadMap = JsonObject.getUserLoad(res); 
					if (mLoadMap != null) {
						int code = Integer.valueOf(mLoadMap.get("Success").toString()).intValue();					
						if (Const.TC_100 == code) {
							// On success Type 1 checks the box and Type 2 clears it; any other
							// value leaves the box as the layout set it, but that value is still
							// kept as mConsumeLockType.
							mConsumeLockType = Integer.valueOf(mLoadMap.get("Type").toString()).intValue();
							if (mConsumeLockType == 1) {
								mConsumeLock.setChecked(true);
							} else if (mConsumeLockType == 2) {
								mConsumeLock.setChecked(false);
							}		
								
							mServerTime = mLoadMap.get("Date").toString();								
						}									
					} 
										
					break;
				case 2 :
					numberCommon = 0;
					// On success the wanted type becomes the known type. On a refusal or an
					// unparsable reply the box goes back to checked only when the known type is 1,
					// and the server's ReturnString or a network message is shown.
					mMap = JsonObject.getCommon(res);  
					if (mMap != null) {
						int code = Integer.valueOf(mMap.get("Success").toString()).intValue();					
						if (Const.TC_100 == code) {	
							mConsumeLockType = mType;
							mServerTime = mMap.get("Date").toString();										
						} else {
							if (mConsumeLockType == 1) {
								mConsumeLock.setChecked(true);
								String mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							} else if (mConsumeLockType == 2) {
								mConsumeLock.setChecked(false);
								String mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							} else {
								mConsumeLock.setChecked(false);
								String mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							}							
						}									
					} else {
						String mLog = getResources().getString(R.string.tc_network_anomaly);
						
						if (mConsumeLockType == 1) {
							mConsumeLock.setChecked(true);
							dialogError(mLog);
						} else if (mConsumeLockType == 2) {
							mConsumeLock.setChecked(false);
							dialogError(mLog);
						} else {
							mConsumeLock.setChecked(false);
							dialogError(mLog);
						}
					}					
					break;
				case 3 :
					numberCommon = 0;
					mLoadMap = JsonObject.getUserLoad(res);
					
					if (mLoadMap != null) {
						int code = Integer.valueOf(mLoadMap.get("Success").toString()).intValue();					
						if (Const.TC_100 == code) {
							// The fresh server Type replaces the known type before the comparison.
							// Example: the box was off (2) and the user checks it, so mType is 1;
							// the server reports 2, which differs, so step 2 sends Type 1. If the
							// server already reports 1, nothing is sent and the box stays as
							// tapped.
							mConsumeLockType = Integer.valueOf(mLoadMap.get("Type").toString()).intValue();
							if (mType != mConsumeLockType) {
								numberCommon = 2;
								common(Const.TC_BILLING_CONSUME_LOCK, aesUserToken(mType));		
							} else {
								mConsumeLockType = mType;
							}		
								
													
						} else {
							
							// On this path the known type was not overwritten, so the box returns
							// to its state from before the tap.
							if (mConsumeLockType == 1) {
								mConsumeLock.setChecked(true);
								String mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else if (mConsumeLockType == 2) {
								mConsumeLock.setChecked(false);
								String mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							} else {
								mConsumeLock.setChecked(false);
								String mLog = mLoadMap.get("ReturnString").toString();
								dialogError(mLog);
							}						
						}									
					} else {					
						
						if (mConsumeLockType == 1) {
							mConsumeLock.setChecked(true);
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							dialogError(mLog);
						} else if (mConsumeLockType == 2) {
							mConsumeLock.setChecked(false);
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							dialogError(mLog);
						} else {
							mConsumeLock.setChecked(false);
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							dialogError(mLog);
						}
					}
					
					break;
				}
				isCheck = true;
			}else {
				// An empty or undecryptable result never reaches the isCheck guard above, so
				// restoreLock sets its own guard.
				restoreLock();
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		} else {
			restoreLock();
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

	/**
	 * A toggle (step 2 or 3) with no readable reply puts the box back to the last known state; the
	 * step is cleared, as each case does.
	 */
	private void restoreLock() {
		if (numberCommon > 1) {
			isCheck = false;
			mConsumeLock.setChecked(mConsumeLockType == 1);
			isCheck = true;
		}
		numberCommon = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the lock state under the per-user key and the last server Date, converted by
		// Utils.getDFTime, under the shared "Date" key; with no Date received, the stored one stays.
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt(userName + "ConsumeLockType", mConsumeLockType);		
		if (!"".equals(mServerTime))
			editor.putLong("Date", Utils.getDFTime(mServerTime));
		editor.commit();
	}
}
