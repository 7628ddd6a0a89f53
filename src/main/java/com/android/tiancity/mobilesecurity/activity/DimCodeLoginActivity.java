/*
 * Runs one QR-code login request and shows its outcome on a waiting page. onCreate starts the logo
 * animation and sends the Param extra to Const.TC_URL through HttpAsyncTask. setUI hides the
 * animation, then decrypts and parses the result; on success it stores the server Date in
 * "mobile_info" and closes the page. Failures are written into the status text, except an empty
 * result, which goes to an error dialog.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.util.Map;

/**
 * 二维码扫描登陆的 正在登陆的页面
 * 启动动画
 */
public class DimCodeLoginActivity extends BaseActivity implements View.OnClickListener  {	
	
	private static final String TAG = "DimCodeLoginActivity";
	// 返回按钮
	private Button mBack;	
	// 在显示的logo动画
	private ImageView mImageLoad;	
	// 登陆状态文字
	private TextView mStringLoad;	
	// 动画
	private AnimationDrawable animationDrawable;
	// 解析的json的参数
	private Map<String, Object> mMap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		String param = bundle.getString("Param");
		setContentView(R.layout.tc_dim_code_login_activity);
		
		mBack = (Button) findViewById(R.id.tc_back);
		mImageLoad = (ImageView) findViewById(R.id.tc_image_load);		
		mStringLoad = (TextView) findViewById(R.id.tc_string_load);
		
		mBack.setOnClickListener(this);
		 
		// The layout must give tc_image_load an AnimationDrawable background, or this cast throws
		// ClassCastException.
		animationDrawable = (AnimationDrawable) mImageLoad.getBackground();
		animationDrawable.start();
		
		new HttpAsyncTask().execute(Const.TC_URL, param);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tc_back :
			finish();
			break;		

		}
	}

	@Override
	public void setUI(String result) {
		// 关闭图片的动画
		mImageLoad.setVisibility(View.GONE);
		// 接收数据是否为空
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			// 解密数据是否为空
			if(res != null && !"".equals(res)) {
				// 解析json
				mMap = JsonObject.getCommon(res);
				// 解析后的返回值是否为空为空
				if (mMap != null) {
					// Success must parse as an integer. On any code other than TC_100 the page
					// stays open so the user can read ReturnString and go back.
					int code = Integer.valueOf(mMap.get("Success").toString()).intValue();					
					// 验证成功
					if (Const.TC_100 == code) {
						String mServerTime = mMap.get("Date").toString();
						SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);						
						SharedPreferences.Editor editor = sharedPrefrences.edit();	
						editor.putLong("Date", Utils.getDFTime(mServerTime));
						editor.commit();
						finish();
					} else {
						String mLog = mMap.get("ReturnString").toString();
						mStringLoad.setText(mLog);
					}					
				} else {
					String mLog = getResources().getString(R.string.tc_network_anomaly);
					mStringLoad.setText(mLog);
				}
			}else {
				String mLog = getResources().getString(R.string.tc_network_anomaly);
				mStringLoad.setText(mLog);
			}
		} else {
			// Only the empty-result case uses a dialog; here the status text keeps its layout
			// value.
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

}
