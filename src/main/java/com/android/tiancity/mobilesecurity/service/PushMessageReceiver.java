/*
 * Push receiver. After a successful bind it registers the push user and channel IDs with the
 * server. On a message or a notification tap it opens the matching activity. onBind stores the IDs
 * and the context, then builds a payload encrypted with the device token from the "mobile_info"
 * preferences and sends it through HttpAsyncTask. onPostExecute decrypts the reply with the same
 * token. On Const.TC_100 it saves the IDs and sets isSetSession. The tag and unbind callbacks do
 * nothing.
 */
package com.android.tiancity.mobilesecurity.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.tiancity.mobilesecurity.activity.NewsActivity;
import com.android.tiancity.mobilesecurity.activity.NewsContentActivity;
import com.android.tiancity.mobilesecurity.activity.NewsWebContentActivity;
import com.android.tiancity.mobilesecurity.activity.PushMessageActivity;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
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

public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	/**
	 * These fields are read later by HttpAsyncTask.onPostExecute, so onBind must set them before
	 * protect starts the task.
	 */
	private String appid = "";
	private String channelid = "";
	private String userid = "";
	/**
	 * This flag is static and not persisted. One successful registration suppresses further
	 * requests until the process restarts.
	 */
	private static boolean isSetSession = false;

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// The context is kept for onPostExecute, which runs after onBind has returned.
		this.mContext = context;
		this.appid = appid;
		this.channelid = channelId;
		this.userid = userId;
		// A non-zero errorCode means the bind failed, and nothing is sent.
		if (0 == errorCode) {
			SharedPreferences mSharedPrefrences = context
					.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
			String appKey = mSharedPrefrences.getString("AppKey", null);
			// The stored token is itself encrypted with the device ID and must be decrypted first.
			// If it is absent, tokenDevice stays null and is still passed on.
			String tokenDevice = mSharedPrefrences.getString("Token", null);
			if (tokenDevice != null) {
				SIMCardInfo siminfo = new SIMCardInfo(context);
				String mDeviceId = siminfo.getNativeDeviceId();
				tokenDevice = Utils.decryption(tokenDevice, mDeviceId);
			}
			if (!isSetSession) {
				// Type 2 with Code "<userId>_<channelId>". For example, user "u1" and channel "c9"
				// give {"Type":2,"Code":"u1_c9"}.
				protect(Const.TC_MOBIL_SET_SESSION,
						aesUserToken(tokenDevice, 2, userid + "_" + channelid),
						appKey);
			}
		}
	}

	/**
	 * Encrypts a {Type, Code} JSON object with the device token and URL-encodes the result for a
	 * query string.
	 */
	private String aesUserToken(String mTokenDevice, int code, String id) {
		JSONObject json = new JSONObject();
		try {
			json.put("Type", code);
			json.put("Code", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils
				.encryption(json.toString(), mTokenDevice));
	}

	public void protect(String code, String josn, String mAppKey) {
		// The query is ky (app key), cd (request code) and pm (encrypted payload), for example
		// "ky=K&cd=C&pm=P". Only pm is URL-encoded by aesUserToken.
		String mParmString = "ky=" + mAppKey + "&cd=" + code + "&pm=" + josn;
		HttpAsyncTask hAsyncTask = new HttpAsyncTask();
		hAsyncTask.execute(Const.TC_URL, mParmString);
	}

	private Context mContext;

	/**
	 * 异步提交网络
	 */
	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

		private final static String TAG = "HttpAsyncTask";

		@Override
		protected String doInBackground(String... arg0) {
			// arg0[0] is the base URL and arg0[1] is the query string; they are joined with "?".
			String urlName = arg0[0] + "?" + arg0[1];
			HttpGet mHttpGet = new HttpGet(urlName);

			RequestLine requestLine = mHttpGet.getRequestLine();
			// only the method is logged; the query carries the app key and token
			Log.d(TAG, "RequestLine: " + requestLine.getMethod());
			HttpClient httpClient = new DefaultHttpClient();
			// Both the connection timeout and the read timeout use Const.TC_TIMEOUT.
			httpClient.getParams().setParameter(
					"http.connection.timeout", Const.TC_TIMEOUT);
			httpClient.getParams().setParameter(
					"http.socket.timeout", Const.TC_TIMEOUT);
			// An empty string signals failure. A non-200 status, a protocol error or an IO error
			// all return "".
			String result = "";
			try {
				HttpResponse httpResponse = httpClient.execute(mHttpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					// The response body is decoded as GBK.
					result = EntityUtils.toString(entity, "GBK");
				}
			} catch (ClientProtocolException e) {
				result = "";
			} catch (IOException e) {
				result = "";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result skips all handling and leaves isSetSession false, so the next bind
			// retries.
			if (result != null && !"".equals(result)) {
				String res = "";
				Map<String, Object> mRegMap = null;
				SharedPreferences mSharedPrefrences = mContext
						.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSharedPrefrences.edit();
				String tokenDevice = mSharedPrefrences.getString("Token", null);
				if (tokenDevice != null) {
					SIMCardInfo siminfo = new SIMCardInfo(mContext);
					String mDeviceId = siminfo.getNativeDeviceId();
					tokenDevice = Utils.decryption(tokenDevice, mDeviceId);
				}
				// The reply is decrypted with the same token that encrypted the request.
				res = Utils.decryption(result, tokenDevice);
				if (res != null && !"".equals(res)) {
					mRegMap = JsonObject.getCommon(res);
					if (mRegMap != null) {
						// "Success" must be present in the map; its string form is parsed as an
						// int.
						int code = Integer.valueOf(mRegMap.get("Success")
								.toString());
						if (Const.TC_100 == code) {
							isSetSession = true;
							editor.putString("BaiDuAppId", appid);
							editor.putString("BaiDuChannelID", channelid);
							editor.putString("BaiDuUserID", userid);
						}
					}
					// commit runs whenever the reply decrypts to non-empty text, but the three IDs
					// are written only on success.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
	}

	@Override
	public void onListTags(Context arg0, int arg1, List<String> arg2, String arg3) {
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		// Only a message whose first "|"-separated field equals Const.TC_700010 is acted on. It
		// opens PushMessageActivity with the whole message; other messages are ignored.
		if (!TextUtils.isEmpty(message)
				&& Const.TC_700010.equals(message.split("\\|")[0])) {
			Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");

			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			responseIntent.setClass(context, PushMessageActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
			// context, not from an activity.
			responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			responseIntent.putExtras(bundle);
			context.startActivity(responseIntent);
		}
	}

	AlertDialog.Builder builder;

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		if (!TextUtils.isEmpty(customContentString)) {
			// Field 0 picks the screen by containing TC_700011 or TC_700012, checked in that
			// order. Content that matches neither opens nothing, and empty content opens
			// NewsActivity.
			String[] arrayMessage = customContentString.split("\\|");
			int result_11 = arrayMessage[0].indexOf(Const.TC_700011);
			int result_12 = arrayMessage[0].indexOf(Const.TC_700012);
			if (result_11 >= 0) {
				// 700011|id|content
				String url = Const.TC_NEWS_URL_CONTENT
						+ arrayMessage[1];
				Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");
				Bundle bundle = new Bundle();
				bundle.putBoolean("PushMessage", true);
				bundle.putString("Title", arrayMessage[2]);
				bundle.putString("Url", url);
				responseIntent.putExtras(bundle);
				responseIntent.setClass(context, NewsWebContentActivity.class);
				responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(responseIntent);
			} else if (result_12 >= 0) {
				// 700012|id|content|PramType
				Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");
				Bundle bundle = new Bundle();
				bundle.putBoolean("PushMessage", true);
				// Field 3 must parse as an integer, so this branch needs four fields.
				bundle.putInt("Type", Integer.valueOf(arrayMessage[3]));
				bundle.putString("Title", arrayMessage[2]);
				responseIntent.putExtras(bundle);
				responseIntent.setClass(context, NewsContentActivity.class);
				responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(responseIntent);
			}
		} else {
			Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");
			responseIntent.setClass(context, NewsActivity.class);
			responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(responseIntent);
		}
	}

	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
	}

	@Override
	public void onUnbind(Context arg0, int arg1, String arg2) {
	}

}
