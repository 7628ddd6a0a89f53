/*
 * Shows a help menu of eleven topic buttons and a back button, all wired in onCreate to this
 * activity as their one click listener. onClick switches on the clicked view's id: back finishes
 * the activity, and each topic button pairs its title string resource with one of the fixed page
 * addresses and passes both to setStartActivity, which puts them in an Intent for
 * HelpHtmlActivity. Button n always maps to string tc_help_n and constant TC_HELP_n. Adding a
 * topic therefore needs a layout button, a string, an address constant, a listener registration
 * and a case in onClick.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.tiancity.mobilesecurity.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "HelpActivity";
	
	private Button mBack;
	private Button mHelp_1;
	private Button mHelp_2;
	private Button mHelp_3;
	private Button mHelp_4;
	private Button mHelp_5;
	private Button mHelp_6;
	private Button mHelp_7;
	private Button mHelp_8;
	private Button mHelp_9;
	private Button mHelp_10;
	private Button mHelp_11;
	/**
	 * Page addresses loaded by HelpHtmlActivity; the nth constant goes with the nth help button
	 * and title string in onClick.
	 */
	private static final String TC_HELP_1 = "http://www.mobilehelp.example/ppmobileapp/m_yjyz.html";
	private static final String TC_HELP_2 = "http://www.mobilehelp.example/ppmobileapp/m_xxtz.html";
	private static final String TC_HELP_3 = "http://www.mobilehelp.example/ppmobileapp/m_ewmyz.html";
	private static final String TC_HELP_4 = "http://www.mobilehelp.example/ppmobileapp/m_zhsd.html";
	private static final String TC_HELP_5 = "http://www.mobilehelp.example/ppmobileapp/m_dtmyz.html";
	private static final String TC_HELP_6 = "http://www.mobilehelp.example/ppmobileapp/m_xfsd.html";
	private static final String TC_HELP_7 = "http://www.mobilehelp.example/ppmobileapp/m_jbbd.html";
	private static final String TC_HELP_8 = "http://www.mobilehelp.example/ppmobileapp/m_yxsd.html";
	private static final String TC_HELP_9 = "http://www.mobilehelp.example/ppmobileapp/m_xgmm.html";
	private static final String TC_HELP_10 = "http://www.mobilehelp.example/ppmobileapp/m_yzbh.html";
	private static final String TC_HELP_11 = "http://www.mobilehelp.example/ppmobileapp/m_pbjtm.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before findViewById, or every lookup below returns null and the
		// setOnClickListener calls fail.
		setContentView(R.layout.tc_help_activity);
		
		mBack = (Button) findViewById(R.id.tc_back);
		mHelp_1 = (Button) findViewById(R.id.tc_help_1);
		mHelp_2 = (Button) findViewById(R.id.tc_help_2);
		mHelp_3 = (Button) findViewById(R.id.tc_help_3);
		mHelp_4 = (Button) findViewById(R.id.tc_help_4);
		mHelp_5 = (Button) findViewById(R.id.tc_help_5);
		mHelp_6 = (Button) findViewById(R.id.tc_help_6);
		mHelp_7 = (Button) findViewById(R.id.tc_help_7);
		mHelp_8 = (Button) findViewById(R.id.tc_help_8);
		mHelp_9 = (Button) findViewById(R.id.tc_help_9);
		mHelp_10 = (Button) findViewById(R.id.tc_help_10);
		mHelp_11 = (Button) findViewById(R.id.tc_help_11);
		
		// Every button shares this listener and onClick tells them apart only by view id, so a
		// button not registered here does nothing when tapped.
		mBack.setOnClickListener(this);
		mHelp_1.setOnClickListener(this);
		mHelp_2.setOnClickListener(this);
		mHelp_3.setOnClickListener(this);
		mHelp_4.setOnClickListener(this);
		mHelp_5.setOnClickListener(this);
		mHelp_6.setOnClickListener(this);
		mHelp_7.setOnClickListener(this);
		mHelp_8.setOnClickListener(this);
		mHelp_9.setOnClickListener(this);
		mHelp_10.setOnClickListener(this);
		mHelp_11.setOnClickListener(this);
	}

	/**
	 * Overrides the base class's result hook with an empty body; this screen makes no use of it.
	 */
	@Override
	public void setUI(String result) {
		
	}

	@Override
	public void onClick(View v) {
		// An id not listed in this switch falls through with no action.
		switch (v.getId()) {
			case R.id.tc_back:
				finish();
				break;
			case R.id.tc_help_1:
				// For example, tapping tc_help_3 opens HelpHtmlActivity titled with string
				// tc_help_3 and loading TC_HELP_3.
				setStartActivity(getResources().getString(R.string.tc_help_1),TC_HELP_1);
				break;
			case R.id.tc_help_2:
				setStartActivity(getResources().getString(R.string.tc_help_2),TC_HELP_2);
				break;
			case R.id.tc_help_3:
				setStartActivity(getResources().getString(R.string.tc_help_3),TC_HELP_3);
				break;
			case R.id.tc_help_4:
				setStartActivity(getResources().getString(R.string.tc_help_4),TC_HELP_4);
				break;
			case R.id.tc_help_5:
				setStartActivity(getResources().getString(R.string.tc_help_5),TC_HELP_5);
				break;
			case R.id.tc_help_6:
				setStartActivity(getResources().getString(R.string.tc_help_6),TC_HELP_6);
				break;
			case R.id.tc_help_7:
				setStartActivity(getResources().getString(R.string.tc_help_7),TC_HELP_7);
				break;
			case R.id.tc_help_8:
				setStartActivity(getResources().getString(R.string.tc_help_8),TC_HELP_8);
				break;
			case R.id.tc_help_9:
				setStartActivity(getResources().getString(R.string.tc_help_9),TC_HELP_9);
				break;
			case R.id.tc_help_10:
				setStartActivity(getResources().getString(R.string.tc_help_10),TC_HELP_10);
				break;
			case R.id.tc_help_11:
				setStartActivity(getResources().getString(R.string.tc_help_11),TC_HELP_11);
				break;
		}
	}
	
	// Opens the help page in HelpHtmlActivity with the given title and URL
	private void setStartActivity(String mHelpHtmlTitle,String mHelpHtml) {
		Intent intent = new Intent(HelpActivity.this, HelpHtmlActivity.class);
		Bundle bundle = new Bundle();
		// These key names must match the ones HelpHtmlActivity reads from its extras, otherwise it
		// gets a null title and a null address.
		bundle.putString("HelpHtmlTitle",mHelpHtmlTitle);
		bundle.putString("HelpHtml", mHelpHtml);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
}
