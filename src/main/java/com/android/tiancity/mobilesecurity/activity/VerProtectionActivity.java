/*
 * Shows and changes one user's login protection setting, using the token and ID passed in the
 * intent extras. Each request goes through common with a JSON body encrypted by mTokenDevice.
 * numberCommon records which request is pending, so setUI can tell a status load (1), a lock or
 * unlock request (2) and a matrix card refresh (3) apart. Toggling the checkbox sends request 2,
 * and the reply may ask for matrix card answers or an SMS code, which dialogs collect and send
 * back with request 2. isCheck is cleared whenever code sets the checkbox itself, and onDestroy
 * saves the last known state to SharedPreferences.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.android.tiancity.mobilesecurity.wedget.ProtectionAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerProtectionActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "VerProtectionActivity";
	private String userName="",userToken = "";
	/**
	 * Which request setUI should handle next: 1 status load, 2 lock or unlock, 3 matrix card
	 * refresh. It is reset to 0 once a decrypted reply is handled.
	 */
	private int numberCommon = 0;
	private Button mBack;
	private CheckBox mVerProtection;
	private ProtectionAdapter mProtectionAdapter;
	private ListView mListView;
	private List<HashMap<String, String>> listData;
	private TextView mCard1,mCard2,mCard3;
	private Map<String, Object> mMap = null;
	private Map<String, Object> mMapCode = null;
	private List<HashMap<String, String>> mLoadMap = null;
	
	/**
	 * Type sent by a checkbox toggle: 1 when checked, 2 when unchecked.
	 */
	private int mType = 0;
	/**
	 * Last state confirmed by a reply or by the cache: 1 on, 2 off, 0 unknown. Error paths and
	 * dialog exits put the checkbox back from it, and onDestroy caches it.
	 */
	private int mLoginProtectType = 0 ;
	/**
	 * Date taken from a successful Type 1 reply; onDestroy caches it only when it is not empty.
	 */
	private String mServerTime = "";
	
	/**
	 * While false, the checkbox listener ignores changes, so code can set the box without sending
	 * a request.
	 */
	private boolean isCheck = true;
	
	private  EditText mSmsCode;
	private  Button mDialogAgain;
	/**
	 * mGameCode is the Code from the status load and goes into every lock request; mMode holds the
	 * matrix card coordinates as one comma-separated string.
	 */
	private String mGameCode = "", mMode="";
	/**
	 * Sixty second countdown that keeps the SMS resend button disabled; onDestroy cancels it and
	 * drops it.
	 */
	private TimeCount time = null;
	private SharedPreferences sharedPrefrences;
	/**
	 * Updates mDialogAgain, which verifySMS assigns, so it must only run for an SMS dialog that
	 * has been built.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			time.cancel();
			mDialogAgain.setText(getResources().getString(R.string.tc_again));
			mDialogAgain.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

			mDialogAgain.setClickable(false);
			// Shows whole seconds, truncated: 45500 ms left shows as (45).
			mDialogAgain.setText(getResources().getString(R.string.tc_again)+"("+millisUntilFinished/1000+")");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		
		Bundle extras= getIntent().getExtras();
		// UserToken goes into every request body; UserID prefixes the cache keys.
		userToken = extras.getString("UserToken");
		userName = extras.getString("UserID");
		
		
		stopProgressDialog();
		numberCommon = 1;
		// Its reply is handled by setUI case 1.
		common(Const.TC_SECURITY_LOGIN_PROTECT_LOAD, aesUserToken());//发出请求为了获取用户的保护服务
		// Builds listData before the adapter below is created from it.
		getVisualTextName();
		if(time == null){
			time = new TimeCount(60000, 1000);
		}
		setContentView(R.layout.tc_ver_protection_activity);
		mBack=(Button)findViewById(R.id.tc_back);
		mVerProtection=(CheckBox)findViewById(R.id.tc_web_login_protection_check);
		mListView = (ListView)findViewById(R.id.tc_list_protection);
		mBack.setOnClickListener(this);
		mVerProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Skipped while setUI or a dialog sets the box itself.
				if (isCheck) {
					if(isChecked){
						mType = 1;
					}else{
						mType = 2;
					}
					numberCommon = 2;
					startProgressDialog();
					// Key and Text are empty on this first request; a reply in setUI case 2 may
					// ask for a matrix card or SMS code, which is then sent back in Key and Text.
					common(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,aesLoginProtect("","",mType,mGameCode));
					
				}
			}
		});
		mProtectionAdapter = new ProtectionAdapter(this, listData);
		mListView.setAdapter(mProtectionAdapter);
		mListView.setOnItemClickListener(itemListener);
	}
	
	
	/**
	 * Body for the status load: the token plus the login type, encrypted with mTokenDevice and
	 * then URL-encoded.
	 */
	private String aesUserToken(){
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Type", Const.TC_WEB_LOGIN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}
	
	/**
	 * Body for lock requests: Key carries the matrix card coordinates, Text the card answers or
	 * the SMS code, Type the wanted state from mType, and Code the value from the status load.
	 */
	private String aesLoginProtect(String mKey,String mText,int type,String mCode){
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Key", mKey);
			json.put("Text", mText);
			json.put("Type", type);
			json.put("Code", mCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}
	
	/**
	 * Pairs each protection title with the hint at the same index; if the two arrays differ in
	 * length, the list stays empty.
	 */
	private void getVisualTextName() {
		listData = new ArrayList<HashMap<String, String>>();
		CharSequence[] title = getResources()
				.getTextArray(R.array.tc_array_protection_title);
		CharSequence[] hint = getResources()
				.getTextArray(R.array.tc_array_protection_hint);

		if (title.length == hint.length) {
			for (int i = 0; i < title.length; i++) {
				HashMap<String, String> mMap = new HashMap<String, String>();
				mMap.put("Title", title[i].toString());
				mMap.put("Hint", hint[i].toString());
				listData.add(mMap);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			this.finish();
			break;

		default:
			break;
		}
		
	}
	
	@Override
    public void setUI(String result) {
		stopProgressDialog();
		String res = "";
		if(result != null && !"".equals(result)){
			res = Utils.decryption(result, mTokenDevice);
			if(res != null && !"".equals(res)){
				// Held false while the reply sets the checkbox, so those changes send no new
				// request.
				isCheck = false;
				switch (numberCommon) {
				case 1:
					numberCommon = 0;
					mLoadMap = JsonObject.getLoginLoad(res);
					if(mLoadMap != null && mLoadMap.size() > 0){
						// Each entry overwrites the state, so the last entry decides the checkbox.
						for(int i = 0;i < mLoadMap.size();i++){
							HashMap<String, String> mMap = mLoadMap
									.get(i);
							mLoginProtectType = Integer.valueOf(mMap.get("Type").toString());
							mGameCode = mMap.get("Code").toString();
							if( mLoginProtectType == 1){
								mVerProtection.setChecked(true);
							}else if( mLoginProtectType == 2){
								mVerProtection.setChecked(false);
							}
							
						}
						
					}else{//打开缓存数据
						// No entries came back, so the state saved for this user by onDestroy is
						// used and a network error is still shown.
						mLoginProtectType = sharedPrefrences.getInt(userName+"LoginProtectType", 0);
						mGameCode = sharedPrefrences.getString(userName+"Code", "");
						if( mLoginProtectType == 1){
							mVerProtection.setChecked(true);
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							dialogError(mLog);
						}else if( mLoginProtectType == 2){
							mVerProtection.setChecked(false);
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							dialogError(mLog);
						}else{
							String mLog = getResources().getString(R.string.tc_network_anomaly);
							// With no saved state either, this prompt's OK also closes the
							// activity.
							dialogLockError(mLog);
						}
					}
					break;
				case 2:
					numberCommon = 0;
					mMap = JsonObject.getBandSuccess(res);
					if(mMap != null){
						int code = Integer.valueOf(mMap.get("Success").toString());
						if(Const.TC_100 == code){	//开启成功
							
							// Type 1 means the change is done, so the requested state becomes the
							// confirmed one.
							if(1 == Integer.valueOf(mMap.get("Type").toString())){//记录服务器时间
								
								mLoginProtectType= mType;
								mServerTime = mMap.get("Date").toString();
								
							}else if(2 == Integer.valueOf(mMap.get("Type").toString())){//矩阵卡提示
								// Type 2: Code holds the card coordinates that matrixCard shows.
								mMode = mMap.get("Code").toString();
								matrixCard();
								
							}else if(3 == Integer.valueOf(mMap.get("Type").toString())){//短信提示
								// Type 3: starts the resend countdown and opens the SMS dialog.
								if(time != null){
									time.start();
									verifySMS();
								}
							}else{
								String mLog = getResources().getString(R.string.tc_network_anomaly);
								if( mLoginProtectType == 1){
									mVerProtection.setChecked(true);
									dialogError(mLog);
								}else if( mLoginProtectType == 2){
									mVerProtection.setChecked(false);
									dialogError(mLog);
								}else{
									dialogLockError(mLog);
								}
							}
						}else{
							// A failure puts the box back to the confirmed state and shows the
							// server's ReturnString.
							if( mLoginProtectType == 1){
								mVerProtection.setChecked(true);
								String mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							}else if( mLoginProtectType == 2){
								mVerProtection.setChecked(false);
								String mLog = mMap.get("ReturnString").toString();
								dialogError(mLog);
							}else{
								String mLog = mMap.get("ReturnString").toString();
								dialogLockError(mLog);
							}
						}
					}else{
						String mLog = getResources().getString(R.string.tc_network_anomaly);
						if( mLoginProtectType == 1){
							mVerProtection.setChecked(true);
							dialogError(mLog);
						}else if( mLoginProtectType == 2){
							mVerProtection.setChecked(false);
							dialogError(mLog);
						}else{
							dialogLockError(mLog);
						}
					}
					break;
				case 3:
					numberCommon = 0;
					// Only a successful Type 2 reply changes the shown coordinates; any other
					// decoded reply is dropped without a message.
					mMapCode = JsonObject.getBandSuccess(res);
					if(mMapCode != null){
						int code = Integer.valueOf(mMapCode.get("Success").toString());
						if(Const.TC_100 == code){
							if(2 == Integer.valueOf(mMapCode.get("Type").toString())){
								mMode = mMapCode.get("Code").toString();
								setCard(mMode);
							}
						}
					}else{
						String mLog = getResources().getString(R.string.tc_network_anomaly);
						dialogError(mLog);
					}
					break;

				default:
					break;
				}
				isCheck = true;
			}else{
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		}else{
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}
	
	/**
	 * Error prompt whose OK also closes the activity; any exception while building it is
	 * swallowed.
	 */
	public void dialogLockError(final String errLog) {

		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);

			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win
					.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			
			mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);			
			mDialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					VerProtectionActivity.this.finish();
					
				}
			});

		} catch (Exception e) {

		}
	}
	
	/**
	 * Every row opens ProtectionActivity with only the user token; the tapped position is not
	 * used.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			Intent intent = new Intent(VerProtectionActivity.this, ProtectionActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("UserToken", userToken);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	};
	
	/**
	 * Asks for the answers to the three card coordinates held in mMode; tapping outside the dialog
	 * does not close it.
	 */
	private void matrixCard(){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View layout = LayoutInflater.from(this).inflate(
				R.layout.tc_dialog_matrix_card, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		TextView mSwitch = (TextView) layout
				.findViewById(R.id.tc_dialog_switch);
		mCard1 = (TextView) layout
				.findViewById(R.id.tc_matrix_card_1);
		mCard2 = (TextView) layout
				.findViewById(R.id.tc_matrix_card_2);
		mCard3 = (TextView) layout
				.findViewById(R.id.tc_matrix_card_3);
		final EditText mCard4 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_4);
		final EditText mCard5 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_5);
		final EditText mCard6 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_6);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
		// Relies on mCard1 to mCard3 being assigned just above.
		setCard(mMode);
		mSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Asks for new coordinates; setUI case 3 writes them into this dialog's fields.
				numberCommon = 3;
				common(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,aesLoginProtect("","",mType,mGameCode));
				
			}
		});
		mDialogOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String matrixCard1 = mCard4.getText().toString().trim();
				String matrixCard2 = mCard5.getText().toString().trim();
				String matrixCard3 = mCard6.getText().toString().trim();
				dialog.dismiss();
				// Only all three empty counts as no answer; a partly filled card is still sent.
				if ((matrixCard1 == null || "".equals(matrixCard1))
						&& (matrixCard2 == null || "".equals(matrixCard2))
						&& (matrixCard3 == null || "".equals(matrixCard3)) ) {
					// Nothing is sent, so the box goes back as Cancel puts it.
					isCheck = false;
					mVerProtection.setChecked(mLoginProtectType == 1);
					isCheck = true;
					String mLog = getResources().getString(R.string.tc_dialog_error_matrix_card);
					dialogError(mLog);
				}else{
					// Empty fields keep their place: 12, empty and 34 become 12,,34.
					String mText = matrixCard1+","+matrixCard2+","+matrixCard3;
					numberCommon = 2;
					// Key carries the coordinates these answers belong to.
					common(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,aesLoginProtect(mMode,mText,mType,mGameCode));
					
				}

			}
		});
		mDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Puts the box back to the confirmed state without sending a request; with state 0
				// the box is left as it is.
				isCheck = false;
				if( mLoginProtectType == 1){
					mVerProtection.setChecked(true);
				}else if( mLoginProtectType == 2){
					mVerProtection.setChecked(false);
				}
				isCheck = true;
			}
		});
	}
	/**
	 * Shows the first three comma-separated parts of the coordinates. The value needs at least
	 * three parts, and matrixCard must already have assigned mCard1 to mCard3.
	 */
	private void setCard(String tempMode){
		String[] mode = tempMode.split(",");
		mCard1.setText(mode[0]);
		mCard2.setText(mode[1]);
		mCard3.setText(mode[2]);
	}
	/**
	 * mSmsCode and mDialogAgain are fields so that TimeCount can reach the resend button.
	 */
	private void verifySMS(){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View layout = LayoutInflater.from(this).inflate(
				R.layout.tc_dialog_sms, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		mSmsCode = (EditText) layout
				.findViewById(R.id.tc_dialog_sms_code);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		mDialogAgain = (Button) layout.findViewById(R.id.tc_again);
		TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);
		mDialogClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The countdown stops together with the dialog.
				time.cancel();
				isCheck = false;
				if( mLoginProtectType == 1){
					mVerProtection.setChecked(true);
				}else if( mLoginProtectType == 2){
					mVerProtection.setChecked(false);
				}
				isCheck = true;
			}
		});
		mDialogOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String smsCode = mSmsCode.getText().toString().trim();
				dialog.dismiss();
				// The countdown is stopped whether or not a code was entered. An empty code shows
				// an error, sends nothing and puts the box back as Close does.
				time.cancel();
				if (smsCode == null || "".equals(smsCode)) {
					isCheck = false;
					mVerProtection.setChecked(mLoginProtectType == 1);
					isCheck = true;
					String mLog = getResources().getString(R.string.tc_dialog_error_sms_code);
					dialogError(mLog);
				}else{
					numberCommon = 2;
					// Key stays empty; the SMS code travels in Text.
					common(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,aesLoginProtect("",smsCode,mType,mGameCode));
				}

			}
		});
		mDialogAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resend repeats the plain lock request; a Type 3 reply opens a new dialog and
				// restarts the countdown.
				dialog.dismiss();
				numberCommon = 2;
				common(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,aesLoginProtect("","",mType,mGameCode));
				
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// These keys are read back by the cache fallback in setUI case 1. LoginProtectType and
		// Code are per user, but Date is one shared key, kept when no Date was received.
		SharedPreferences.Editor editor= sharedPrefrences.edit();
		editor.putInt(userName+"LoginProtectType", mLoginProtectType);
		editor.putString(userName+"Code", mGameCode);
		if(!"".equals(mServerTime))
			editor.putLong("Date", Utils.getDFTime(mServerTime));
		editor.commit();
		// Cancelling stops further ticks from touching the resend button once the screen is gone.
		if(time != null){
			time.cancel();
			time = null;
		}
	}
	
}
