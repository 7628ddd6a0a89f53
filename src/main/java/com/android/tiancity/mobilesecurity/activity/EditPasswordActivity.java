/*
 * Lets a signed-in user set a new password from two matching entries. The confirm handler checks
 * the entries, hashes the password with Utils.toMessageDigest, and sends it with the UserToken
 * extra to Const.TC_MEMBER_CHANGE_PASSWORD through common, as an encrypted, URL-encoded JSON body.
 * setUI decrypts and parses the result; on success it stores the server Date in "mobile_info" and
 * closes the page, otherwise it shows the server's ReturnString or a network message.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class EditPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "EditPasswordActivity";
	// 新密码输入
	private EditText mNewPassword;	
	// 重复新密码输入
	private EditText mAgainNewPassword;
	// 确定
	private Button mConfirm;
	// 返回按钮
	private Button mBack;
	// 密码设置
	private Map<String, Object> mMap = null;
	// 用户口令
	private String userToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		userToken = bundle.getString("UserToken");
		setContentView(R.layout.tc_edit_password_activity);		
		mNewPassword = (EditText) findViewById(R.id.tc_new_password);
		mAgainNewPassword = (EditText) findViewById(R.id.tc_new_password_again);
		mConfirm = (Button) findViewById(R.id.tc_confirm);
		mBack = (Button) findViewById(R.id.tc_back);
		
		mBack.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back :
			finish();
			break;
		case R.id.tc_confirm :
			String password1 = mNewPassword.getText().toString();
			String password2 = mAgainNewPassword.getText().toString();
			
			// Both fields are cleared before any check, so after every error the user has to type
			// both entries again.
			mNewPassword.setText("");							
			mAgainNewPassword.setText("");
			
			// An empty entry and a password rejected by Utils.checkPassword share the same error
			// message; a mismatch is reported only when both entries are filled.
			if ((password1 == null || "".equals(password1))
					|| (password2 == null || "".equals(password2))) {
				
				String mLog = getResources().getString(R.string.tc_dialog_error_user_password);
				dialogError(mLog);				
				
			} else if (password1.equals(password2)) {
				
				if (!Utils.checkPassword(password1)) {
					String mLog = getResources().getString(R.string.tc_dialog_error_user_password);
					dialogError(mLog);
				} else {
					startProgressDialog();
					// The plain entry is not sent, only the digest from Utils.toMessageDigest with
					// 32; the progress dialog started here is stopped at the top of setUI.
					String password = Utils.toMessageDigest(password1, 32);				
					common(Const.TC_MEMBER_CHANGE_PASSWORD, aesUserToken(password));
				}
			} else {
				String mLog = getResources().getString(R.string.tc_new_password_not_same);
				dialogError(mLog);
			}
			break;
		}

	}
	
	/**
	 * 加密用户口令
	 */
	private String aesUserToken(String password) {
		// Body is {UserToken, Password}, with Password already the digest; encryption uses the
		// inherited mTokenDevice.
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
	}

	@Override
	public void setUI(String result) {
		stopProgressDialog();
		// 接收数据是否为空
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			// 解密数据是否为空
			if(res != null && !"".equals(res)) {
				mMap = JsonObject.getCommon(res);
				if (mMap != null) {
					int code = Integer.valueOf(mMap.get("Success").toString()).intValue();					
					// The page closes only on code TC_100; any other code leaves the page open
					// with emptied fields for another try.
					if (Const.TC_100 == code) {
						String mServerTime = mMap.get("Date").toString();
						SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);						
						SharedPreferences.Editor editor = sharedPrefrences.edit();	
						editor.putLong("Date", Utils.getDFTime(mServerTime));
						editor.commit();
						finish();
					} else {
						String mLog = mMap.get("ReturnString").toString();
						dialogError(mLog);
					}					
				} else {
					String mLog = getResources().getString(R.string.tc_network_anomaly);
					dialogError(mLog);
				}
			}else {
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		} else {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}
}
