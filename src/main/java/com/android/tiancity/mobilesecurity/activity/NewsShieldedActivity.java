/*
 * Lets the user set message types 1 and 2 separately, each from its own check box, starting from
 * the committed values that NewsSettingActivity passes in the intent extras. A box change records
 * a pending value and sends one encrypted setting request, and setUI reads every reply as a
 * setting reply. On success the pending pair becomes committed and is written to the "mobile_info"
 * preferences, where NewsSettingActivity reads it back in onResume. On any failure setCheck puts
 * the boxes and the pending values back, and isCheck is cleared around such redraws so they send
 * no request.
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

public class NewsShieldedActivity extends BaseActivity implements View.OnClickListener{
	private final static String TAG = "NewsShieldedActivity";
	/**
	 * Pending values, sent with the request in flight.
	 */
	private int mLoginType = 0;
	
	private int mSecurityType = 0;
	
	/**
	 * Committed values, taken from the extras and then from success replies.
	 */
	private int mShieldLoginType = 0;
	
	private int mShieldSecurityType = 0;
	
	private CheckBox mLogin;
	
	private CheckBox mSecurity;
	
	private Button mBack;
	
	private boolean isCheck = true;
	
	private Map<String, Object> mMap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// getInt gives 0 for a missing key, and setCheck leaves a box as laid out for any value
		// other than 1 or 2.
		mShieldLoginType = extras.getInt("ShieldLoginType");
		mShieldSecurityType = extras.getInt("ShieldSecurityType");	
		mLoginType = mShieldLoginType;
		mSecurityType = mShieldSecurityType;
		setContentView(R.layout.tc_news_shielded_activity);
		
		mBack=(Button)findViewById(R.id.tc_back);
		mLogin = (CheckBox)findViewById(R.id.tc_news_login);
		mSecurity = (CheckBox)findViewById(R.id.tc_news_security);
		
		
		mBack.setOnClickListener(this);
		
		// Called before the listeners are attached, so the first drawing sends no request.
		setCheck();
		// Checked means 2. Example: committed login type 1 shows the box unchecked, and ticking it
		// sends {"Type":"1","Set":2}. With both boxes here ticked (2 and 2), NewsSettingActivity
		// shows its receive box unchecked.
		mLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isCheck){
					if(arg1){ 
						mLoginType = 2;				
					}else{
						mLoginType = 1;
					}
					
					settingShield("1", mLoginType);
				}

			}
			
		});
		
		// Same mapping, for type 2.
		mSecurity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isCheck){
					if(arg1){ 
						mSecurityType = 2;			
					}else{
						mSecurityType = 1;
					}
					
					settingShield("2", mSecurityType);
				}
			}
			
		});
	
	}
	
	/**
	 * Puts pending back to committed, then draws each box: 1 unchecked, 2 checked, and any other
	 * value leaves the box unchanged.
	 */
	private void setCheck(){
		mLoginType = mShieldLoginType;
		mSecurityType = mShieldSecurityType;
		if(1==mShieldLoginType){
			mLogin.setChecked(false);
		}else if(2==mShieldLoginType){
			mLogin.setChecked(true);
		}
		
		if(1==mShieldSecurityType){
			mSecurity.setChecked(false);
		}else if(2==mShieldSecurityType){
			mSecurity.setChecked(true);
		}
	}
	
	/**
	 * No request marker is kept here, because every reply takes the same setting branch.
	 */
	private void settingShield(String type, int set){
		this.startProgressDialog();
		common(Const.TC_MESSAGE_SAFE_STATUS_SETTING,aesShield(type,set));
	}
	
	/**
	 * Same encoding as in NewsSettingActivity: {"Type":type,"Set":set} encrypted with the device
	 * token and URL-encoded.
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
			
		}
	}
	
	@Override
	public void setUI(String result) {
		// The dialog is stopped first, so every path below leaves it closed.
		this.stopProgressDialog();
		if(result!=null&&!"".equals(result)){
			result = Utils.decryption(result,mTokenDevice);
			
			if(result!=null&&!"".equals(result)){
				isCheck = false;
				mMap = JsonObject.getCommon(result);
				if(mMap != null){
					int code = Integer.valueOf(mMap.get("Success").toString());
					// Only types 1 and 2 are written; the login key, the nighttime values and the
					// other keys in "mobile_info" keep what is stored.
					if(Const.TC_100 == code){
						mShieldLoginType = mLoginType;
						mShieldSecurityType = mSecurityType;
						SharedPreferences sharedPrefrences=this.getSharedPreferences("mobile_info", this.MODE_PRIVATE);
						SharedPreferences.Editor editor=sharedPrefrences.edit();	
						String mServerTime = mMap.get("Date").toString();
						editor.putInt("ShieldLoginType", mShieldLoginType);	
						editor.putInt("ShieldSecurityType", mShieldSecurityType);												
						editor.putLong("Date", Utils.getDFTime(mServerTime));
						editor.commit();
					}else{
						// On failure the boxes and the pending values revert to the committed
						// values.
						setCheck();
						String mLog = mMap.get("ReturnString").toString();
						this.dialogError(mLog);
					}
				}else{
					setCheck();
					String mLog = this.getResources().getString(R.string.tc_network_anomaly);
					this.dialogError(mLog);
				} 
				
				isCheck = true;
				
			}else{
				// Decryption gave nothing: revert with isCheck cleared so the redraw sends
				// nothing, then show the network-anomaly message.
				isCheck = false;
				setCheck();
				isCheck = true;
				String mLog = this.getResources().getString(R.string.tc_network_anomaly);
				this.dialogError(mLog);
			}
			
		}else{
			isCheck = false;
			setCheck();
			isCheck = true;
			String mLog = this.getResources().getString(R.string.tc_network_anomaly);
			this.dialogError(mLog);
		}

	}

}
