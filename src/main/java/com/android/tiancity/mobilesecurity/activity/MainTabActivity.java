/*
 * Hosts four tabs (bind, password, news and settings) that a radio-button bar switches between,
 * and refreshes two cached news lists from the server on each resume. onCreate decrypts the stored
 * device token with the device ID. That token then encrypts every request and decrypts every
 * reply. onResume restores the saved tab and may call selectPublicNews;
 * HttpAsyncTask.onPostExecute merges and stores that reply, then calls selectPrivateNews, which
 * runs the same cycle for the private list. numberCommon is the shared state that tells
 * onPostExecute which request a reply answers: 1 for public, 2 for private and 0 when none is
 * pending.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends TabActivity {

	private static final String TAG = "MainTabActivity";
	/**
	 * These tags are both the TabHost tags and the indicator labels; the radio listener and
	 * onResume select tabs only through them.
	 */
	public static final String TAB_NEWS = "TabNews";
	public static final String TAB_BIND = "TabBind";
	public static final String TAB_PASSWORD = "TabPasswrod";
	public static final String TAB_SETTING = "TabSetting";
	private TabHost mTabHost;
	private RadioGroup mGroup;
	private RadioButton mRadioBind;
	private RadioButton mRadioPassword;
	private RadioButton mRadioNews;
	private RadioButton mRadioSetting;

	/**
	 * Set just before a request is sent and read back in onPostExecute to pick the branch that
	 * stores the reply.
	 */
	private int numberCommon = 0;

	/**
	 * Sent as the "ky" value of every query built in common.
	 */
	public String mAppKey = "";
	/**
	 * Holds the decrypted token once onCreate has run, or null when no "Token" preference exists.
	 */
	public String mTokenDevice = "";

	/**
	 * The lists most recently parsed from a public or private reply.
	 */
	private List<HashMap<String, String>> mListPublic = null;
	private List<HashMap<String, String>> mListPrivate = null;

	private int mLastActivity = 0;

	/**
	 * Mirror the "MaxNews" and "MinNews" entries of each news store; -1 means nothing has been
	 * stored yet. The max is sent as "No" on the next request.
	 */
	private long publicMax = -1;
	private long publicMin = -1;

	private long privateMax = -1;
	private long privateMin = -1;

	/**
	 * True from onCreate until onDestroy or until a CLEAR_TOP intent arrives.
	 */
	public static Boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isExit = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// "mobile_info" holds the app key, the encrypted token and the saved tab index read in
		// onResume.
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info",
				Activity.MODE_PRIVATE);
		mAppKey = sharedPrefrences.getString("AppKey", null);
		mTokenDevice = sharedPrefrences.getString("Token", null);
		// The token is stored encrypted with the device ID as key, so it is decrypted only when
		// present.
		if (mTokenDevice != null) {
			SIMCardInfo siminfo = new SIMCardInfo(this);
			String mDeviceId = siminfo.getNativeDeviceId();
			mTokenDevice = Utils.decryption(mTokenDevice, mDeviceId);
		}
		setContentView(R.layout.tc_main_tab_activity);
		mGroup = (RadioGroup) findViewById(R.id.tc_main_radio);
		mRadioBind = (RadioButton) findViewById(R.id.tc_radio_bind);
		mRadioPassword = (RadioButton) findViewById(R.id.tc_radio_password);
		mRadioNews = (RadioButton) findViewById(R.id.tc_radio_news);
		mRadioSetting = (RadioButton) findViewById(R.id.tc_radio_setting);
		mTabHost = getTabHost();
		// The bind tab is added first, so it is the tab shown before onResume picks the saved one.
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_BIND)
				.setIndicator(TAB_BIND)
				.setContent(new Intent(this, BindUserActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_PASSWORD)
				.setIndicator(TAB_PASSWORD)
				.setContent(new Intent(this, PasswordGroupTab.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_NEWS)
				.setIndicator(TAB_NEWS)
				.setContent(new Intent(this, NewsActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_SETTING)
				.setIndicator(TAB_SETTING)
				.setContent(new Intent(this, SettingActivity.class)));
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id outside these four cases leaves the current tab unchanged.
				switch (checkedId) {
				case R.id.tc_radio_bind:
					mTabHost.setCurrentTabByTag(TAB_BIND);
					break;
				case R.id.tc_radio_password:
					mTabHost.setCurrentTabByTag(TAB_PASSWORD);
					break;
				case R.id.tc_radio_news:
					mTabHost.setCurrentTabByTag(TAB_NEWS);
					break;
				case R.id.tc_radio_setting:
					mTabHost.setCurrentTabByTag(TAB_SETTING);
					break;
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A CLEAR_TOP launch closes the tab screen; isExit is cleared before finish.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			isExit = false;
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info",
				Activity.MODE_PRIVATE);
		// With nothing saved, the default constant selects the bind tab. A value outside the four
		// constants falls to default and leaves the current tab.
		mLastActivity = sharedPrefrences.getInt("TabLastActivity", Const.TC_TAB_LAST_ACTIVITY_0);
		switch (mLastActivity) {
		case Const.TC_TAB_LAST_ACTIVITY_0:
			mTabHost.setCurrentTabByTag(TAB_BIND);
			mRadioBind.setChecked(true);
			break;
		case Const.TC_TAB_LAST_ACTIVITY_1:
			mTabHost.setCurrentTabByTag(TAB_PASSWORD);
			mRadioPassword.setChecked(true);
			break;
		case Const.TC_TAB_LAST_ACTIVITY_2:
			mTabHost.setCurrentTabByTag(TAB_NEWS);
			mRadioNews.setChecked(true);
			break;
		case Const.TC_TAB_LAST_ACTIVITY_3:
			mTabHost.setCurrentTabByTag(TAB_SETTING);
			mRadioSetting.setChecked(true);
			break;
		default:
			break;
		}
		// Push work is started again on every resume, using the "api_key" meta-data value.
		showChannelIds();
		/**
		 * 读取新闻信息
		 */
		// Not while an earlier fetch is still pending, since its response is routed by numberCommon.
		if (Const.TC_TAB_LAST_ACTIVITY_2 != mLastActivity && 0 == numberCommon) {
			selectPublicNews();
		}
	}

	/**
	 * Asks for public items newer than the stored max. For example, MaxNews 57 sends No "57", and
	 * an empty store (-1) sends "0". No request is made without a token. publicMin is loaded here
	 * so onPostExecute can tell whether a lower bound is already stored.
	 */
	public void selectPublicNews() {
		numberCommon = 1;
		SharedPreferences publicSharedPrefrences = getSharedPreferences("mobile_public_news",
				Activity.MODE_PRIVATE);
		publicMax = publicSharedPrefrences.getLong("MaxNews", -1);
		publicMin = publicSharedPrefrences.getLong("MinNews", -1);
		String mNo = "";
		if (publicMax >= 0) {
			mNo = String.valueOf(publicMax);
		} else {
			mNo = "0";
		}
		if (!TextUtils.isEmpty(mTokenDevice)) {
			JSONObject json = new JSONObject();
			try {
				json.put("Type", "3,4");
				json.put("No", mNo);
				json.put("Sort", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON is encrypted with the token, then URL-encoded because it becomes the "pm"
			// query value.
			String aes = URLEncoder.encode(Utils.encryption(json.toString(),
					mTokenDevice));
			common(Const.TC_MESSAGE_NEWS_LOAD, aes);
		}
	}

	/**
	 * Same request as selectPublicNews, but for types "1,2", the private store and
	 * TC_MESSAGE_SAFE_LOAD. It has no token check; in this file it is called only from
	 * onPostExecute after a public reply has decrypted with the token.
	 */
	public void selectPrivateNews() {
		numberCommon = 2;
		SharedPreferences privateSharedPrefrences = getSharedPreferences("mobile_private_news",
				Activity.MODE_PRIVATE);
		privateMax = privateSharedPrefrences.getLong("MaxNews", -1);
		privateMin = privateSharedPrefrences.getLong("MinNews", -1);
		String mNo = "";
		if (privateMax >= 0) {
			mNo = String.valueOf(privateMax);
		} else {
			mNo = "0";
		}
		JSONObject json = new JSONObject();
		try {
			json.put("Type", "1,2");
			json.put("No", mNo);
			json.put("Sort", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String aes = URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
		common(Const.TC_MESSAGE_SAFE_LOAD, aes);
	}

	private void showChannelIds() {
		PushManager.startWork(getApplicationContext(),
				PushConstants.LOGIN_TYPE_API_KEY,
				Utils.getMetaValue(this, "api_key"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExit = false;
	}

	/**
	 * 按接口编号发送请求
	 * 
	 * @param code
	 * @param josn
	 */
	public void common(String code, String josn) {
		// Builds a query such as "ky=<key>&cd=<code>&pm=<encrypted json>". The task appends it to
		// Const.TC_URL and sends it off the main thread.
		String param = "ky=" + mAppKey + "&cd=" + code + "&pm=" + josn;
		new HttpAsyncTask().execute(Const.TC_URL, param);
	}

	/**
	 * "CountNews" is the highest stored index, not a count. A value of 2 reads indices 0, 1 and 2,
	 * and the default -1 yields an empty list. Missing keys come back as "".
	 */
	private List<HashMap<String, String>> getPrivateNews() {
		SharedPreferences privateSharedPrefrences = getSharedPreferences("mobile_private_news",
				Activity.MODE_PRIVATE);
		int privateCountNews = privateSharedPrefrences.getInt("CountNews", -1);
		List<HashMap<String, String>> listPrivateNews = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i <= privateCountNews; i++) {
			HashMap<String, String> mMap = new HashMap<String, String>();
			mMap.put("Code", privateSharedPrefrences.getString("Code" + i, ""));
			mMap.put("No", privateSharedPrefrences.getString("No" + i, ""));
			mMap.put("Title", privateSharedPrefrences.getString("Title" + i, ""));
			mMap.put("Type", privateSharedPrefrences.getString("Type" + i, ""));
			mMap.put("Date", privateSharedPrefrences.getString("Date" + i, ""));
			mMap.put("Status", privateSharedPrefrences.getString("Status" + i, ""));
			listPrivateNews.add(mMap);
		}
		return listPrivateNews;
	}

	/**
	 * Same reading scheme as getPrivateNews, with the extra Pic and Url fields of public items.
	 */
	private List<HashMap<String, String>> getPublicNews() {
		SharedPreferences publicSharedPrefrences = getSharedPreferences("mobile_public_news",
				Activity.MODE_PRIVATE);
		int publicCountNews = publicSharedPrefrences.getInt("CountNews", -1);
		List<HashMap<String, String>> listPublicNews = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i <= publicCountNews; i++) {
			HashMap<String, String> mMap = new HashMap<String, String>();
			mMap.put("Code", publicSharedPrefrences.getString("Code" + i, ""));
			mMap.put("No", publicSharedPrefrences.getString("No" + i, ""));
			mMap.put("Title", publicSharedPrefrences.getString("Title" + i, ""));
			mMap.put("Pic", publicSharedPrefrences.getString("Pic" + i, ""));
			mMap.put("Url", publicSharedPrefrences.getString("Url" + i, ""));
			mMap.put("Status", publicSharedPrefrences.getString("Status" + i, ""));
			mMap.put("Type", publicSharedPrefrences.getString("Type" + i, ""));
			mMap.put("Date", publicSharedPrefrences.getString("Date" + i, ""));
			listPublicNews.add(mMap);
		}
		return listPublicNews;
	}

	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "HttpAsyncTask";

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the base URL and params[1] the query string from common.
			String urlName = new StringBuilder(params[0]).append("?").append(
					params[1]).toString();
			HttpGet mHttpGet = new HttpGet(urlName);
			RequestLine requestLine = mHttpGet.getRequestLine();
			Log.d(TAG, "RequestLine: " + requestLine.toString());
			HttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts both use Const.TC_TIMEOUT.
			httpClient.getParams().setParameter("http.connection.timeout",
					Const.TC_TIMEOUT);
			httpClient.getParams().setParameter("http.socket.timeout",
					Const.TC_TIMEOUT);
			String result = "";
			try {
				HttpResponse httpResponse = httpClient.execute(mHttpGet);
				// Only a 200 reply is read, and its body is decoded as GBK; any other status
				// leaves result as "".
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils
							.toString(httpResponse.getEntity(), "GBK");
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				result = "";
				e.printStackTrace();
			}
			// A new client is built for each request, so its connection manager is shut down after
			// every outcome.
			httpClient.getConnectionManager().shutdown();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty body, or one that fails to decrypt with the device token, is ignored. In
			// that case numberCommon goes back to 0, so the next resume fetches again.
			if (result == null || "".equals(result)) {
				numberCommon = 0;
				return;
			}
			// The reply is decrypted with the same token that encrypted the request.
			String res = Utils.decryption(result, mTokenDevice);
			if (res == null || "".equals(res)) {
				numberCommon = 0;
				return;
			}
			switch (numberCommon) {
			case 1:
				// Cleared before the reply is stored; selectPrivateNews then sets it to 2 for the
				// chained request.
				numberCommon = 0;
				/**
				 * 公共展示类消息处理
				 */
				mListPublic = JsonObject.getPublicNews(res);
				if (mListPublic != null && mListPublic.size() > 0) {
					// publicMax becomes the highest No in this reply and is saved as the next
					// request's "No". publicMin is set only while it is still 0 or -1, so the
					// first successful fetch fixes the lower bound.
					publicMax = Utils.getMaxNo(mListPublic);
					if (publicMin <= 0) {
						publicMin = Utils.getMinNo(mListPublic);
					}
					mListPublic = Utils.singleSort(mListPublic);
					// New items are merged with the stored ones before the store is rewritten. The store
					// holds the newest first, so it is sorted oldest first as moreSort needs.
					List<HashMap<String, String>> listPublicNews = Utils.singleSort(getPublicNews());
					List<HashMap<String, String>> list = Utils.moreSort(
							mListPublic, listPublicNews);
					SharedPreferences sharedPrefrences = getSharedPreferences("mobile_public_news",
							Activity.MODE_PRIVATE);
					Editor editor = sharedPrefrences.edit();
					// clear wipes the whole file, including MaxNews and MinNews, which are written
					// back after the items.
					editor.clear().commit();
					int countNews = -1;
					int firstKept = 0;
					// At most the last 100 merged items are kept. For example, with 130 items firstKept
					// is 30, so i runs from 129 down to 30. That writes keys 0 to 99 and sets
					// CountNews to 99.
					if (list.size() > 100) {
						firstKept = list.size() - 100;
					} else {
						firstKept = 0;
					}
					for (int i = list.size() - 1; i >= firstKept; i--) {
						countNews++;
						if (countNews >= 100) {
							break;
						}
						HashMap<String, String> mMap = list.get(i);
						editor.putString("Code" + countNews, mMap.get("Code"));
						editor.putString("No" + countNews, mMap.get("No"));
						editor.putString("Title" + countNews, mMap
								.get("Title"));
						editor.putString("Pic" + countNews, mMap.get("Pic"));
						editor.putString("Url" + countNews, mMap.get("Url"));
						editor.putString("Type" + countNews, mMap.get("Type"));
						editor.putString("Date" + countNews, mMap.get("Date"));
						editor.putString("Status" + countNews, mMap
								.get("Status"));
					}
					editor.putInt("CountNews", countNews);
					editor.putLong("MaxNews", publicMax);
					editor.putLong("MinNews", publicMin);
					editor.commit();
				}
				// The private fetch is chained after every decrypted public reply, even one with
				// no items.
				selectPrivateNews();
				break;
			case 2:
				numberCommon = 0;
				/**
				 * 私有信息类处理
				 */
				mListPrivate = JsonObject.getPrivateNews(res);
				if (mListPrivate != null && mListPrivate.size() > 0) {
					privateMax = Utils.getMaxNo(mListPrivate);
					if (privateMin <= 0) {
						privateMin = Utils.getMinNo(mListPrivate);
					}
					mListPrivate = Utils.singleSort(mListPrivate);
					List<HashMap<String, String>> listPrivateNews = Utils.singleSort(getPrivateNews());
					List<HashMap<String, String>> list = Utils.moreSort(
							mListPrivate, listPrivateNews);
					SharedPreferences sharedPrefrences = getSharedPreferences("mobile_private_news",
							Activity.MODE_PRIVATE);
					Editor editor = sharedPrefrences.edit();
					// As in the public branch, the cleared MaxNews and MinNews are rewritten after
					// the loop.
					editor.clear().commit();
					int countNews = -1;
					int firstKept = 0;
					if (list.size() > 100) {
						firstKept = list.size() - 100;
					} else {
						firstKept = 0;
					}
					for (int i = list.size() - 1; i >= firstKept; i--) {
						countNews++;
						if (countNews >= 100) {
							break;
						}
						HashMap<String, String> mMap = list.get(i);
						editor.putString("Code" + countNews, mMap.get("Code"));
						editor.putString("No" + countNews, mMap.get("No"));
						editor.putString("Title" + countNews, mMap
								.get("Title"));
						editor.putString("Type" + countNews, mMap.get("Type"));
						editor.putString("Date" + countNews, mMap.get("Date"));
						editor.putString("Status" + countNews, mMap
								.get("Status"));
					}
					editor.putInt("CountNews", countNews);
					editor.putLong("MaxNews", privateMax);
					editor.putLong("MinNews", privateMin);
					editor.commit();
				}
				break;
			}
		}
	}

}
