/*
 * Shows an explanation before QR scanning, or skips straight to CaptureActivity once the "Prompt"
 * flag in "mobile_info" is true. The check box only sets isPrompt; onDestroy writes it back on
 * either path, so the skip path keeps the flag true.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.core.CaptureActivity;

/**
 * 第一次进入动态验证页面的说明页面
 */
public class DimCodePromptActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "DimCodePromptActivity";
	// 返回按钮
	private Button mBack;
	// 进入扫描页面
	private Button mEnter;
	// 记录状态
	private CheckBox mCheckBox;
	// 标记是否显示
	private boolean isPrompt = false;
	// 数据存储
	SharedPreferences sharedPrefrences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
		isPrompt = sharedPrefrences.getBoolean("Prompt", false);
		
		// On the skip path no layout is set and no views are looked up, so the click listeners
		// below are never attached.
		if (isPrompt) {
			scanning();
			finish();
		}else {
			setContentView(R.layout.tc_dim_code_prompt_activity);
			// 返回按钮
			mBack = (Button) findViewById(R.id.tc_back);
			// 进入扫描页面
			mEnter = (Button) findViewById(R.id.tc_start_scanning);
			// 记录状态
			mCheckBox = (CheckBox) findViewById(R.id.tc_check);
			
			mBack.setOnClickListener(this);
			mEnter.setOnClickListener(this);
						
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The choice takes effect only on destroy, so ticking the box and then leaving
					// with the back button also stops this page from showing again.
					isPrompt = isChecked;
				}
				
			});
		}		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tc_back :
			finish();
			break;		
		case R.id.tc_start_scanning :
			// Scanning is started before finish, so CaptureActivity opens as this page closes.
			scanning();
			finish();
			break;	
		}

	}
	
	@Override
	public void setUI(String result) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putBoolean("Prompt", isPrompt);		
		editor.commit();
	}
	
	/**
	 * 开始二维码扫描
	 * 
	 */
	private void scanning() {
		Intent intent = new Intent(DimCodePromptActivity.this, CaptureActivity.class);
        startActivity(intent);
	}

}
