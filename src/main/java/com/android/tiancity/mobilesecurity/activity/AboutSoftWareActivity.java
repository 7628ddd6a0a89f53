/*
 * Shows the about screen and handles its three taps: back closes the screen, help opens
 * HelpActivity and closes this one, and agreement opens a modal dialog. Since it extends
 * BaseActivity, the password check, screen-state and Home handling of that class run here too.
 * setUI stays empty because this screen sends no request.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;

public class AboutSoftWareActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "AboutSoftWareActivity";
	private Button mBack;
	private TextView mAboutHelp,mAboutAgreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_about_software_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mAboutHelp = (TextView) findViewById(R.id.tc_about_software_help);
		mAboutAgreement = (TextView) findViewById(R.id.tc_about_software_agreement);
		mBack.setOnClickListener(this);
		mAboutHelp.setOnClickListener(this);
		mAboutAgreement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			finish();
			break;
		case R.id.tc_about_software_help:
			Intent hIntent = new Intent(this,HelpActivity.class);
			startActivity(hIntent);
			// Finishing after startActivity means Back from the help screen does not return here.
			finish();
			break;
		case R.id.tc_about_software_agreement:
			agreementDialog();
			break;
		default:
			break;
		}
	}
	
	private void agreementDialog(){
		final Dialog dialog = new Dialog(this,R.style.dialog);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View layout = mInflater.inflate(R.layout.tc_dialog_agreement_prompt, null);
		dialog.setContentView(layout);
		dialog.show();
		// Touches outside the dialog are ignored, so it closes only through its OK button or the
		// back key.
		dialog.setCanceledOnTouchOutside(false);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_dialog_btn_ok);
		mDialogOK.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	
	@Override
	public void setUI(String result) {
	}

}
