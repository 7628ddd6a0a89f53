/*
 * Runs as the launch screen: it reads the "First" flag from the "mobile_info" preferences, starts
 * an update check and logs in to the platform. When login finishes, a device already set up goes
 * to the password screen after two seconds. A new device sends an init request with its device id
 * and OS version, and setUI stores the returned AppKey and Token and sets "First". After that, the
 * user must tick the agreement box and press start to go on. If a step fails, a dialog offers
 * Wi-Fi settings and closes the screen either way.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.service.UpdateVersionService;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.TCCommplatform;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoadActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FirstLoadActivity";
	private Button mEnter;
	private TextView mAgreement;
	private CheckBox mCheckBox;
	private LinearLayout mCheckLayout;
	/**
	 * Copy of the "First" preference; true once an init request has succeeded on this device.
	 */
	private boolean isFirst = false;
	private Map<String,Object> mMap = null;
	SharedPreferences sharedPrefrences;
	private Thread mThread = null;
	private UpdateVersionService updateVersionService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install takes the init path.
		isFirst = sharedPrefrences.getBoolean("First", false);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		// The inherited screen flags are cleared in memory and in the preferences together, and
		// committed before the layout is set.
		isScreenOn = false;
		isTopActivity = false;
		editor.putBoolean("TcScreen", isScreenOn);
		editor.putBoolean("TopActivity", isTopActivity);
		editor.commit();
		isTC = false;
		setContentView(R.layout.tc_first_load_activity);
		mEnter = (Button) findViewById(R.id.tc_start);
		mAgreement = (TextView) findViewById(R.id.tc_agreement);
		mAgreement.setOnClickListener(this);
		mEnter.setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(R.id.tc_check);
		mCheckLayout = (LinearLayout) findViewById(R.id.tc_check_layout);
		// An existing device hides the start button and the checkbox row because it goes on by
		// itself. A new device shows them, with start disabled until setUI gets a success code.
		if(isFirst){
			mEnter.setVisibility(View.INVISIBLE);
			mCheckLayout.setVisibility(View.INVISIBLE);
		} else {
			mEnter.setEnabled(false);
			mEnter.setVisibility(View.VISIBLE);
			mCheckLayout.setVisibility(View.VISIBLE);
		}
		// 启动更新检查服务
        new Handler().postDelayed(new Runnable() {
			public void run() {
				// Posted on its own Handler one second after onCreate, so the
				// removeCallbacksAndMessages in onDestroy does not cancel it.
				updateVersionService = new UpdateVersionService(Const.UPDATEVERSIONXMLPATH, false, FirstLoadActivity.this);
				updateVersionService.checkUpdate();
			}
		}, 1000);
		//平台登录
		TCCommplatform.getInstance().tcLogin(this,new TCCommplatform.OnLoginProcessListener() {
			@Override
			public void finishLoginProcess() {
				if(isFirst){
					// An empty message is enough: any message that reaches handler calls
					// startLoadPassword after the two-second delay.
					handler.sendMessageDelayed(new Message(), 2000);
				}else{
					// The native device id is sent as "AppNo"; setUI later uses it as the key that
					// encrypts the stored Token.
					SIMCardInfo siminfo = new SIMCardInfo(FirstLoadActivity.this);
					String mDeviceId = siminfo.getNativeDeviceId();
					init(mDeviceId);
				}
			}
		});
	}
	
	/**
	 * If getVersionName throws, the second catch takes it, so "OsVersion" is left out while
	 * "AppNo" stays and the request is still sent.
	 */
	private void init(String deviceId){
		startProgressDialog();
        JSONObject json = new JSONObject();
        try {
        	json.put("AppNo", deviceId);
        	json.put("OsVersion", "Android_"+getVersionName());
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The form body is "cd=" plus Const.TC_INIT_APP and "&pm=" plus the URL-encoded JSON. The
        // JSON is not encrypted here; the token for that is only stored by setUI.
        String param = "cd="+Const.TC_INIT_APP+"&pm="+URLEncoder.encode(json.toString());
        new HttpAsyncTask().execute(new String[]{Const.TC_URL, param});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_start:
			// Start goes on only with the agreement box ticked; otherwise tc_load_check_error is
			// shown.
			if (mCheckBox.isChecked()) {
				startLoadPassword();
			}else{
				String mLog = this.getResources().getString(R.string.tc_load_check_error);
				dialogError(mLog);
			}
			break;
		case R.id.tc_agreement:
			agreementDialog();
			break;
		default:
			break;
		}
	}

	private void agreementDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View layout = LayoutInflater.from(this).inflate(
				R.layout.tc_dialog_agreement_prompt, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_dialog_btn_ok);
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Made on the main thread; every message it gets leads to startLoadPassword, and onDestroy
	 * clears pending messages.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			startLoadPassword();
		}
	};

	/**
	 * With a non-empty mTokenDevice it opens LoadPasswordActivity with "LoadPwd" false; in both
	 * cases this screen finishes.
	 */
	private void startLoadPassword() {
		if (!TextUtils.isEmpty(mTokenDevice)) {
			Intent intent = new Intent(this, LoadPasswordActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("LoadPwd", false);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}else{
			this.finish();
		}
	}

	@Override
	public void setUI(String result){
		stopProgressDialog();
		// An empty result skips parsing and goes straight to the network dialog.
		if (result == null || "".equals(result)) {
			this.settingNetwork();
			return;
		}
		mMap = JsonObject.getTokenInfo(result);
		sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		if(mMap!=null){
			int code = Integer.valueOf(mMap.get("Success").toString());
			// On success start is enabled and "First", "AppKey" and "Token" are committed. The
			// token is stored encrypted with the device id, while mTokenDevice keeps it in plain
			// form for this session.
			if (Const.TC_100 == code) {
				mEnter.setEnabled(true);
				SIMCardInfo siminfo = new SIMCardInfo(FirstLoadActivity.this);
				String mDeviceId = siminfo.getNativeDeviceId();
				isFirst = true;
				mAppKey = mMap.get("AppKey").toString();
				mTokenDevice = mMap.get("Token").toString();
				editor.putBoolean("First", isFirst);
				editor.putString("AppKey", mAppKey);
				editor.putString("Token", Utils.encryption(mTokenDevice, mDeviceId));
				editor.commit();
			} else {
				// A failed code resets "First" to false, so the next launch sends init again.
				isFirst = false;
				editor.putBoolean("First", isFirst);
				editor.commit();
				this.settingNetwork();
			}
		} else {
			isFirst = false;
			editor.putBoolean("First", isFirst);
			editor.commit();
			this.settingNetwork();
		}
	}

	/**
	 * Both buttons close the dialog and finish this screen; confirm opens Wi-Fi settings first.
	 * The layout is set after show() so it replaces the one the dialog installs on showing.
	 */
	private  void settingNetwork() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
		Window win = alertDialog.getWindow();
		win.setContentView(R.layout.tc_dialog_setting_network);
		Button mDialogOK = (Button) win.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) win.findViewById(R.id.tc_cancel);
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				finish();
			}
		});
		mDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				finish();
			}
		});

	}
	
	/**
	 * Throws PackageManager.NameNotFoundException, declared as Exception, if the package is not
	 * found; init catches it.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending switch to the password screen when the user has left first.
		handler.removeCallbacksAndMessages(null);
		if(mThread!=null){
			mThread = null;
		}
	}
}
