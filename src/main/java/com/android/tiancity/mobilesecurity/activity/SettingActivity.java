/*
 * Settings menu that opens the other screens and checks for a newer app version. One second after
 * creation, an AsyncTask fetches the version XML at Const.UPDATEVERSIONXMLPATH and parses it into
 * hashMap with ParseXmlService. Back on the UI thread, it compares the server versionCode with the
 * installed one, stores the outcome in mCheckVUpdate and shows or hides the update marker. Tapping
 * the version row then either runs UpdateVersionService or tells the user the app is current,
 * depending on that flag. Leaving the screen records it in "mobile_info" as the last tab.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.service.ParseXmlService;
import com.android.tiancity.mobilesecurity.service.UpdateVersionService;
import com.android.tiancity.mobilesecurity.uitl.Const;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SettingActivity";
	private Button mNewsSetting;
	private Button mStartPassword;
	private Button mHelp;
	private Button mFeedBack;
	private Button mAboutSoftware;
	private LinearLayout mVersionUpdate;
	private TextView mVersionUpdateIcon;

	private int mTabLastActivity = 0;
	/**
	 * Shared between the background task and isUpdate; hashMap stays null until a download is
	 * parsed.
	 */
	private InputStream inputStream = null;
	private HashMap<String, String> hashMap;
	private UpdateVersionService updateVersionService;
	/**
	 * Stays false until the check finishes, so a tap before then shows the no-update dialog.
	 */
	private boolean mCheckVUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_setting_activity);
		mNewsSetting = (Button) findViewById(R.id.tc_news_setting);
		mStartPassword = (Button) findViewById(R.id.tc_start_password);
		mHelp = (Button) findViewById(R.id.tc_help);
		mFeedBack = (Button) findViewById(R.id.tc_feedback);
		mAboutSoftware = (Button) findViewById(R.id.tc_about_software);
		mVersionUpdate = (LinearLayout) findViewById(R.id.tc_version_update);
		mVersionUpdateIcon = (TextView) findViewById(R.id.tc_version_update_icon);

		mNewsSetting.setOnClickListener(this);
		mStartPassword.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		mFeedBack.setOnClickListener(this);
		mAboutSoftware.setOnClickListener(this);
		mVersionUpdate.setOnClickListener(this);
		// The icon's own id has no case in onClick, so taps on it reach the default branch.
		mVersionUpdateIcon.setOnClickListener(this);
		// Hidden until the check finds a newer version.
		mVersionUpdateIcon.setVisibility(View.INVISIBLE);

		// The one-second delay is posted to a Handler on the UI thread; execute() then moves the
		// download to a background thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				HttpAsyncTask hAsyncTask = new HttpAsyncTask();
				hAsyncTask.execute();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this screen as the last tab shown, under "TabLastActivity".
		mTabLastActivity = Const.TC_TAB_LAST_ACTIVITY_3;
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt("TabLastActivity", mTabLastActivity);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tc_news_setting:

			intent = new Intent(SettingActivity.this,
					NewsSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.tc_start_password:
			Intent cIntent = new Intent(SettingActivity.this,
					PatternPasswordActivity.class);
			startActivity(cIntent);
			break;
		case R.id.tc_help:
			Intent hIntent = new Intent(SettingActivity.this,
					HelpActivity.class);
			startActivity(hIntent);

			break;
		case R.id.tc_feedback:

			Intent fIntent = new Intent(SettingActivity.this,
					FeedBackActivity.class);
			startActivity(fIntent);

			break;
		case R.id.tc_version_update:
			// Chosen by the last finished check; UpdateVersionService is given the same XML path.
			if (mCheckVUpdate) {
				updateVersionService = new UpdateVersionService(
						Const.UPDATEVERSIONXMLPATH, true,
						SettingActivity.this);
				updateVersionService.checkUpdate();
			}else {
				showNotVerUpdate();
			}
			break;
		case R.id.tc_about_software:
			Intent aIntent = new Intent(SettingActivity.this,
					AboutSoftWareActivity.class);
			startActivity(aIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * 软件是最新版软件
	 */
	private void showNotVerUpdate() {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_not_update_prompt);

			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);

			mDialogOK.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}

	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "HttpAsyncTask";
		/**
		 * Always ends as "", because the parsed data travels through hashMap instead.
		 */
		private String result = "";

		@Override
		protected String doInBackground(String... arg0) {
			URL url;
			try {
				url = new URL(Const.UPDATEVERSIONXMLPATH);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 设置请求方式为get
				conn.setRequestMethod("GET");
				// 设置读取与连接超时
				conn.setReadTimeout(Const.TC_TIMEOUT);
				conn.setConnectTimeout(Const.TC_TIMEOUT);
				// Only an HTTP 200 reply sets inputStream; any other code leaves the field as it
				// was.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					result = "";
				} else {
					result = "";
					inputStream = conn.getInputStream();
				}
				if (inputStream != null) {
					ParseXmlService service = new ParseXmlService();
					hashMap = service.parseXml(inputStream);
					inputStream.close();
				}
				conn.disconnect();
			} catch (ClientProtocolException e) {
				inputStream = null;
				result = "";
			} catch (IOException e) {
				inputStream = null;
				result = "";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the download, so it can change the icon's visibility.
			mCheckVUpdate = isUpdate();
			if (mCheckVUpdate) {
				mVersionUpdateIcon.setVisibility(View.VISIBLE);
			} else {
				mVersionUpdateIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 判断是否需要升級
	 * 
	 * @return
	 */
	private boolean isUpdate() {
		// Example: installed 5 and server "7" gives true; server "5" or "3" gives false.
		int versionCode = getVersionCode();
		if (hashMap != null) {
			// A missing or non-numeric versionCode leaves serverCode at 0, so no update is offered.
			int serverCode = 0;
			try {
				serverCode = Integer.valueOf(hashMap.get("versionCode"));
			} catch (NumberFormatException e) {
			}
			if (serverCode > versionCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	private int getVersionCode() {
		// Stays 0 if the package lookup fails, so any positive server code then counts as newer.
		int versionCode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Empty: this screen does nothing with a result string.
	 */
	@Override
	public void setUI(String result) {

	}
}
