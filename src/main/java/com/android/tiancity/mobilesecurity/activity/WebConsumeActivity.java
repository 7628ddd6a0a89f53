/*
 * Loads the user's consume protection entries with one encrypted request and lists them. setUI
 * parses the decrypted reply into listData, appends one extra entry built on the device, and
 * creates or refreshes the adapter. When the reply decrypts to nothing, an error is shown and the
 * list is still filled with the extra entry. Tapping that extra entry opens
 * WebConsumeAilinActivity with the user's ID and token.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.ProtectAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebConsumeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "WebConsumeActivity";
	private String userToken = "",userName="";
	private Button mBack;
	private ProtectAdapter mProtectAdapter;
	private ListView mListView;
	private List<HashMap<String, String>> listData = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		userName = extras.getString("UserID");
		userToken = extras.getString("UserToken");
		startProgressDialog();
		// Type TC_WEB_CONSUME asks for consume entries; the body uses userToken, so this request
		// must come after the extras are read.
		common(Const.TC_SECURITY_LOGIN_PROTECT_LOAD,aesUserToken(Const.TC_WEB_CONSUME));//发出请求为了获取用户的保护服务
		setContentView(R.layout.tc_web_consume_activity);
		mBack=(Button)findViewById(R.id.tc_back);
		mListView = (ListView)findViewById(R.id.tc_list_protec);
		mListView.setOnItemClickListener(this);
		mBack.setOnClickListener(this);
	}
		
	private String aesUserToken(int type){
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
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
				// Each reply replaces listData, so a loaded list gets exactly one extra entry.
				listData = JsonObject.getLoginLoad(res);
				if(listData != null && listData.size() > 0){
					setAilinGreen();
					setProtectAdapter();
				}else{
					String mLog = getResources().getString(R.string.tc_network_anomaly);
					// Here the prompt's OK only dismisses it, and the screen stays open.
					dialogLockError(mLog);
				}	
			}else{
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);	
				
				// A reply that decrypts to nothing still shows the list with the extra entry.
				setAilinGreen();
				setProtectAdapter();
			}
		}else{
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}
	/**
	 * Appends the extra entry with an empty Code and Type 3; a null or empty list is first
	 * replaced by a new one.
	 */
	private void setAilinGreen(){
		if(listData == null || listData.size() <= 0){
			listData = new ArrayList<HashMap<String, String>>();
		}
		HashMap<String, String> ailinGreen = new HashMap<String, String>();
		ailinGreen.put("Code", "");
		ailinGreen.put("Name",getResources().getString(R.string.tc_web_consume_locking_ailin_green));
		ailinGreen.put("Desc", getResources().getString(R.string.tc_web_consume_locking_ailin_green_des));
		ailinGreen.put("Type", "3");
		listData.add(ailinGreen);
	}
	/**
	 * The adapter is built once with the token, device token and app key; later loads go through
	 * notifyDataChange.
	 */
	private void setProtectAdapter(){
		if(mProtectAdapter == null){
			mProtectAdapter = new ProtectAdapter(this, listData, userToken,mTokenDevice, mAppKey);
			mListView.setAdapter(mProtectAdapter);
		}else{
			mProtectAdapter.notifyDataChange(listData);
		}
	}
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
				}
			});

		} catch (Exception e) {

		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		String aliangreen = "";
		if(listData == null || pos >= listData.size()){
			return;
		}else{
			aliangreen = getResources().getString(R.string.tc_web_consume_locking_ailin_green) ;
			if(listData.get(pos).get("Name").equals(aliangreen)){
				Intent intent = new Intent(this, WebConsumeAilinActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("UserID", userName);
				bundle.putString("UserToken", userToken);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		
	}
		
}
