/*
 * Shows and changes four server-side message settings, kept as integers for types 1, 2, 5 and 6,
 * with a copy of each in the "mobile_info" preferences. onCreate reads the stored values, asks the
 * server for the current ones and wires three check boxes; a box change sets a pending value and
 * sends one encrypted setting request. setUI handles both kinds of reply and picks the parser by
 * numberCommon, which marks the request in flight. Each value exists twice, a committed copy (the
 * m...Type fields) and a pending copy (the mTemp... fields): a success reply promotes pending to
 * committed and saves it, and any other reply puts the boxes and pending values back to committed.
 * isCheck is cleared while code sets the boxes, so those changes send no request.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSettingActivity extends BaseActivity implements View.OnClickListener{
	@SuppressWarnings("unused")
	private final static String TAG = "NewsSettingActivity";
	
	/**
	 * Rows of the load reply, each holding "Type" and "Status" as strings.
	 */
	private List<HashMap<String, String>>mLoadMap = null;		
	  
	/**
	 * Parsed reply to a setting request, read for "Success", "Date" and "ReturnString".
	 */
	private Map<String, Object> mMap = null;

	/**
	 * Marks the request awaiting its reply: 1 for the load, 2 for a setting, 0 for none. setUI
	 * reads it to choose the parser and then resets it to 0.
	 */
	private int numberCommon = 0;
	
	
	
	/**
	 * Committed values, as last stored, loaded or accepted by the server. The code only ever
	 * writes 1 or 2 itself.
	 */
	private int mShieldLoginType = 0;
	
	private int mShieldSecurityType = 0;
	
	private int mLoginKeyType = 0;
	
	private int mNightType = 0;
	
	/**
	 * Pending values for the request in flight; setCheck copies the committed ones back over them.
	 */
	private int mTempShieldLoginType = 0;
	
	private int mTempShieldSecurityType = 0;
	
	private int mTempLoginKeyType = 0;
	
	private int mTemNightType = 0;
	
	private CheckBox mReceiveMessage;
	
	private CheckBox  mLoginKey;
	
	private CheckBox mNighttimeSetting;
	
	private Button mBack;
	
	private LinearLayout mNewsMessageSetting;
	
	/**
	 * While false, the box listeners do nothing, so code that redraws a box is not taken for a
	 * user change.
	 */
	private boolean isCheck = true;
	
	private SharedPreferences sharedPrefrences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
		
		// When nothing is stored, types 1 and 2 default to 1 and types 5 and 6 default to 2.
		mShieldLoginType = sharedPrefrences.getInt("ShieldLoginType", 1);
		mShieldSecurityType = sharedPrefrences.getInt("ShieldSecurityType", 1);
		mLoginKeyType = sharedPrefrences.getInt("ShieldLoginKeyType", 2);
		mNightType = sharedPrefrences.getInt("ShieldNighttimeType", 2);
		
		mTempShieldLoginType = mShieldLoginType;
		mTempShieldSecurityType = mShieldSecurityType;
		mTempLoginKeyType = mLoginKeyType;
		mTemNightType = mNightType;
		
		// Loads the current values from the server; numberCommon 1 tells setUI to parse the reply
		// as the settings list.
		this.startProgressDialog();
		numberCommon = 1;
		common(Const.TC_MESSAGE_SAFE_STATUS_LOAD,"");
		
		setContentView(R.layout.tc_news_setting_activity);

		
		mBack=(Button)findViewById(R.id.tc_back);
		
		mNewsMessageSetting=(LinearLayout)findViewById(R.id.tc_news_message_setting);
		
		mReceiveMessage = (CheckBox)findViewById(R.id.tc_receive_message);
		
		mLoginKey = (CheckBox)findViewById(R.id.tc_shielding_login_key);
		
		mNighttimeSetting = (CheckBox)findViewById(R.id.tc_nighttime_setting);
		
		mBack.setOnClickListener(this);
		
		mNewsMessageSetting.setOnClickListener(this);
		
		// One box drives types 1 and 2 together. Example: committed 2 and 2 show the box
		// unchecked; ticking it sets both pending values to 1 and sends {"Type":"1,2","Set":1}.
		mReceiveMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isCheck){
					if(arg1){
						mTempShieldLoginType = 1;
						mTempShieldSecurityType = 1;
						settingShield("1,2", 1);
					}else{
						mTempShieldLoginType = 2;
						mTempShieldSecurityType = 2;
						settingShield("1,2", 2);
					}
				}

			}
			
		});
		
		// Here checked means 2, the reverse of the receive box, so ticking sends Type "5" with Set
		// 2.
		mLoginKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isCheck){
					if(arg1){ 
						mTempLoginKeyType = 2;				
					}else{
						mTempLoginKeyType = 1;
					}
					settingShield("5", mTempLoginKeyType);
				}			
			}
			
		});
		
		// Same mapping as the login key box, sent as Type "6".
		mNighttimeSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isCheck){
					if(arg1){ 
						mTemNightType = 2;			
					}else{
						mTemNightType = 1;
					}
					settingShield("6", mTemNightType);
				}			
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on return from NewsShieldedActivity, which saves types 1 and 2
		// itself; rereading them here makes the receive box follow that screen. isCheck is cleared
		// so that setting the box sends nothing.
		isCheck = false;
		
		mShieldLoginType = sharedPrefrences.getInt("ShieldLoginType", 1);
		mShieldSecurityType = sharedPrefrences.getInt("ShieldSecurityType", 1);
		mTempShieldLoginType = mShieldLoginType;
		mTempShieldSecurityType = mShieldSecurityType;

		if(mShieldLoginType == 2  && mShieldSecurityType == 2){
			mReceiveMessage.setChecked(false);				
		}else{
			mReceiveMessage.setChecked(true);
		}
		isCheck = true;
	}
	
	/**
	 * Only one marker is kept, so a reply is parsed as the request that was sent last.
	 */
	private void settingShield(String type, int set){
		this.startProgressDialog();
		numberCommon = 2;
		common(Const.TC_MESSAGE_SAFE_STATUS_SETTING,aesShield(type,set));
	}
	
	/**
	 * Builds {"Type":type,"Set":set}, encrypts its text with the device token through
	 * Utils.encryption and URL-encodes the result. A JSONException leaves the object with whatever
	 * keys were already put.
	 */
	private String aesShield(String type, int set){
		 JSONObject json = new JSONObject();
		try {
			json.put("Type", type);
			json.put("Set", set);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(),mTokenDevice));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tc_back:
			this.finish();
			break;
			
		// Passes the committed type 1 and 2 values; changes made there come back through the
		// preferences read in onResume.
		case R.id.tc_news_message_setting:
			Intent intent=new Intent(this,NewsShieldedActivity.class);
			Bundle bundle=new Bundle();
			bundle.putInt("ShieldLoginType", mShieldLoginType);
			bundle.putInt("ShieldSecurityType", mShieldSecurityType);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
			
		}
	}
	/**
	 * The reply arrives encrypted. A null or empty reply, before or after decryption, redraws the
	 * boxes from the committed values and shows the network-anomaly dialog.
	 */
	@Override
	public void setUI(String result) {

		if(result!=null&&!"".equals(result)){
			result = Utils.decryption(result,mTokenDevice);
			if(result!=null&&!"".equals(result)){
				// Cleared so that setCheck's setChecked calls send no request, and set true again
				// after the switch. With numberCommon 0 no case runs.
				isCheck = false;
				switch(numberCommon){
				case 1:
					numberCommon = 0;
					
					mLoadMap = JsonObject.getNewsSetting(result);
					this.stopProgressDialog();
					if(mLoadMap!=null&&mLoadMap.size()>0){
						for(int i=0;i<mLoadMap.size();i++){
							HashMap<String, String> mMap = mLoadMap.get(i);
							// Integer.valueOf throws NumberFormatException on a Type or Status
							// that is not a decimal integer. Rows of types other than 1, 2, 5 and
							// 6 are skipped. Example: rows {Type 5, Status 1} and {Type 6, Status
							// 2} leave login key unchecked and nighttime checked after setCheck.
							int typeClass=Integer.valueOf(mMap.get("Type"));
							int typeStatus=Integer.valueOf(mMap.get("Status"));
							
							switch(typeClass){
							case 1:
								mShieldLoginType = typeStatus;
								mTempShieldLoginType = mShieldLoginType;
								break;
								
							case 2:
								mShieldSecurityType = typeStatus;			
								mTempShieldSecurityType = mShieldSecurityType;
								break;
								
							case 5:
								mLoginKeyType = typeStatus;
								mTempLoginKeyType = mLoginKeyType;
								break;
								
							case 6:
								mNightType = typeStatus;
								mTemNightType = mNightType;
								break;
							}
						}
						setCheck();
					}else{
						// A null or empty list redraws the committed values and shows the
						// network-anomaly message.
						setCheck();
						String mLog = this.getResources().getString(R.string.tc_network_anomaly);
						this.dialogError(mLog);
					}
					break;
					
				case 2:
					numberCommon = 0;
					mMap = JsonObject.getCommon(result);
					this.stopProgressDialog();
					if(mMap != null){
						int code = Integer.valueOf(mMap.get("Success").toString());
						if(Const.TC_100 == code){
							// The server accepted: all four pending values become committed and
							// are saved, along with the server's Date turned into a long by
							// Utils.getDFTime. The boxes already show these values, so they are
							// not redrawn.
							mShieldLoginType = mTempShieldLoginType;
							mShieldSecurityType = mTempShieldSecurityType;
							mLoginKeyType = mTempLoginKeyType;
							mNightType = mTemNightType;
							SharedPreferences sharedPrefrences=this.getSharedPreferences("mobile_info", this.MODE_PRIVATE);
							SharedPreferences.Editor editor=sharedPrefrences.edit();	
							String mServerTime = mMap.get("Date").toString();
							editor.putInt("ShieldLoginType", mShieldLoginType);	
							editor.putInt("ShieldSecurityType", mShieldSecurityType);	
							editor.putInt("ShieldLoginKeyType", mLoginKeyType);	
							editor.putInt("ShieldNighttimeType", mNightType);												
							editor.putLong("Date", Utils.getDFTime(mServerTime));
							editor.commit();
						}else{
							// The boxes and the pending values revert to the last committed
							// values. isCheck is false here, so the revert sends no new request.
							setCheck();
							String mLog = mMap.get("ReturnString").toString();
							this.dialogError(mLog);
						}
					}else{
						// No parsed reply: same revert and message as for an empty load list.
						setCheck();
						String mLog = this.getResources().getString(R.string.tc_network_anomaly);
						this.dialogError(mLog);
					} 
					break;
				}
				
				isCheck = true;
				
			}else{

				this.stopProgressDialog();
				isCheck = false;
				setCheck();
				isCheck = true;
				String mLog = this.getResources().getString(R.string.tc_network_anomaly);
				this.dialogError(mLog);
			}
			
		}else{

			this.stopProgressDialog();
			isCheck = false;
			setCheck();
			isCheck = true;
			String mLog = this.getResources().getString(R.string.tc_network_anomaly);
			this.dialogError(mLog);
		}

		
	}
	
	/**
	 * Draws the boxes from the committed values, and puts the pending values back to them. For
	 * login key and nighttime, a value other than 1 or 2 leaves the box as it is.
	 */
	private void setCheck(){
		// Pending goes back to committed first, so a late success reply cannot commit a change the
		// user saw undone.
		mTempShieldLoginType = mShieldLoginType;
		mTempShieldSecurityType = mShieldSecurityType;
		mTempLoginKeyType = mLoginKeyType;
		mTemNightType = mNightType;

		if(mShieldLoginType == 2  && mShieldSecurityType == 2){
			mReceiveMessage.setChecked(false);				
		}else{
			mReceiveMessage.setChecked(true);
		}
		
		if(1==mLoginKeyType){
			mLoginKey.setChecked(false);
		}else if(2==mLoginKeyType){
			mLoginKey.setChecked(true);
		}
		
		if(1==mNightType){
			mNighttimeSetting.setChecked(false);
		}else if(2==mNightType){
			mNighttimeSetting.setChecked(true);
		}
	}


}
