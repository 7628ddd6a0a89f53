/*
 * Entry page for verification, offering three ways in: QR code, dynamic password and key login.
 * Each creation records Const.TC_LAST_ACTIVITY_1 under "LastActivity" in "mobile_info". The
 * dynamic-password and key-login buttons swap the content of the activity group in
 * PasswordGroupTab.group, while the QR button opens DimCodePromptActivity as a separate activity.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;

/**
 * 动态验证页面
 */
public class DimensionalCodeActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "DimensionalCodeActivity";
	// 二维码登陆
	private Button mCode;
	// 动态密码登陆
	private Button mPassword;
	// 密钥登陆
	private Button mKeyLogin;
	// 上次进入的界面
	private int mLastActivity = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLastActivity = Const.TC_LAST_ACTIVITY_1;
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);	
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt("LastActivity", mLastActivity);
		editor.commit();
		setContentView(R.layout.tc_dimensional_code_activity);
		
		mCode = (Button) findViewById(R.id.tc_dimensional_code_btn);
		mPassword = (Button) findViewById(R.id.tc_dynamic_code);
		mKeyLogin = (Button) findViewById(R.id.tc_key_login);
		
		mCode.setOnClickListener(this);
		mPassword.setOnClickListener(this);
		mKeyLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.tc_dynamic_code :
			//跳转到动态验证界面
			Intent intent =  new Intent(this, PasswordSecurityActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	// The id string names the embedded activity in the group's LocalActivityManager; its
		   	// decor view then becomes the group's content, which replaces this page in place
		   	// instead of opening a new screen.
		   	Window w = PasswordGroupTab.group.getLocalActivityManager()
		    .startActivity("PasswordSecurityActivity", intent);
			PasswordGroupTab.group.setContentView(w.getDecorView());
			break;
		case R.id.tc_key_login :
			//跳转到密钥登陆的界面
			Intent lIntent =  new Intent(this, KeyLoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window mWindow = PasswordGroupTab.group.getLocalActivityManager()
					.startActivity("KeyLoginActivity", lIntent);
			PasswordGroupTab.group.setContentView(mWindow.getDecorView());
			break;
		case R.id.tc_dimensional_code_btn :
			//跳转到二维码扫描登陆的界面
			Intent pIntent = new Intent(this, DimCodePromptActivity.class);
			startActivity(pIntent);
			break;
		}

	}
	
	@Override
	public void setUI(String result) {
	}
}
