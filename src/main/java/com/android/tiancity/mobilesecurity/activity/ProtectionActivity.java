/*
 * Loads and lists the game-protection entries of the user whose token arrives in the intent.
 * onCreate shows a progress dialog and sends a request through common, with a payload built by
 * aesUserToken. setUI takes the response, decrypts it with mTokenDevice, parses rows with
 * JsonObject.getLoginLoad and binds them to a ProtectAdapter. A null or empty response, or an
 * empty decryption, gives dialogError; an empty row list gives dialogLockError, which closes the
 * screen.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.ProtectAdapter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏保护
 */
public class ProtectionActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ProtectionActivity";
	
	private Button mBack;
	private TextView mTitle;
	
	private String userToken = ""; 
	
	private ListView mListView;
	private List<HashMap<String,String>> listData = null;
	
	private ProtectAdapter mProtectAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// The intent must carry extras holding "UserToken"; otherwise getExtras() returns null and
		// this line throws NullPointerException.
		userToken = this.getIntent().getExtras().getString("UserToken");
	    
		startProgressDialog();
        common(Const.TC_SECURITY_LOGIN_PROTECT_LOAD, aesUserToken(Const.TC_GAME_LOGIN));
		
		setContentView(R.layout.tc_protection_activity);
		
		mTitle = (TextView)findViewById(R.id.tc_title);
		mBack = (Button)findViewById(R.id.tc_back);
		 
		mListView = (ListView)findViewById(R.id.tc_list_protec);
		
		mBack.setOnClickListener(this);
		 
	
		mTitle.setText(getResources().getString(R.string.tc_game_protec_title));
		
	}
	
	/**
	 * 将需发送数据加密封装 
	 */
	private String aesUserToken(int type) 
	{ 
		JSONObject json = new JSONObject(); 
		try {
			json.put("UserToken", userToken);
			json.put("Type", type);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		// A JSON object with UserToken and Type is encrypted with mTokenDevice and then
		// URL-encoded; the one-argument encode uses the platform's default charset.
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void setUI(String result) {
		// Closed first, so the spinner goes away on every outcome below.
		stopProgressDialog();
		
        if(result!=null&&!"".equals(result)){ 
        	String res = Utils.decryption(result, mTokenDevice);
        	if(res!=null&&!"".equals(res)){
        		
        		listData = JsonObject.getLoginLoad(res);
        		// An empty row list ends in dialogLockError rather than dialogError, so this
        		// screen closes once the user confirms.
        		if(listData!=null&&listData.size()>0){
        			
        			mProtectAdapter = new ProtectAdapter(this, listData, userToken, mTokenDevice, mAppKey);
        			mListView.setAdapter(mProtectAdapter);
        		}else{
        			
        			String mLog = getResources().getString(R.string.tc_network_anomaly);
                	dialogLockError(mLog); 
        		}	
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
	 * The dialog is shown before its window gets the tc_dialog_prompt layout, which replaces the
	 * default content; OK dismisses it and finishes the activity. Any exception while building it
	 * is dropped, leaving no dialog on screen.
	 */
	public void dialogLockError(String errLog)
	{
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();

			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt); 

			TextView mPromptTitle = (TextView) win.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);

			mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);

			mDialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					ProtectionActivity.this.finish();
				}
			});
		} catch (Exception ex) {
		}
	}  
}
