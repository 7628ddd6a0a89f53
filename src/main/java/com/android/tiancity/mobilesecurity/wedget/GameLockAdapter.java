/*
 * Lists games with an on/off lock mark and sends each toggle to the server before accepting it. A
 * click on a row's mark flips its Type between 1 and 2 and encrypts the user token, game code and
 * new Type with mTokenDevice. It then runs HttpAsyncTask as a GET to Const.TC_URL while a progress
 * dialog is shown. onPostExecute decrypts and parses the reply, and only a success code writes the
 * new Type into the row map and stores the server Date in preferences. The click and the reply
 * share the position and type fields.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLockAdapter extends BaseAdapter {
	private TextView mGameTitle; // 游戏名称
	private TextView mGameDesc; // 游戏的描述信息
	private TextView mGameCheck; // 是否选中
	private String userToken = "";
	private String mTokenDevice = "";
	private String mAppKey = "";
	private List<HashMap<String, String>> mList;
	private Map<String, Object> mMap = null;

	/**
	 * type and position are written by the click listener and read back in onPostExecute, so the
	 * reply is applied to the row and value of the most recent click.
	 */
	private int type = 0;
	private int position = -1;
	private final Context context;
	public LoadProgressDialog progressDialog = null;

	public GameLockAdapter(Context context,
			List<HashMap<String, String>> list, String userToken,
			String mTokenDevice, String mAppKey) {
		this.context = context;
		mList = list;
		this.userToken = userToken;
		this.mTokenDevice = mTokenDevice;
		this.mAppKey = mAppKey;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tc_game_lock_item, parent,
					false);
		}

		mGameTitle = (TextView) convertView.findViewById(R.id.tc_game_title);
		mGameDesc = (TextView) convertView.findViewById(R.id.tc_game_desc);
		mGameCheck = (TextView) convertView.findViewById(R.id.tc_game_check);
		HashMap<String, String> item = mList.get(position);
		mGameTitle.setText(item.get("Name"));
		mGameDesc.setText(context.getResources().getString(
				R.string.tc_game_lock_desc_1)
				+ item.get("Name")
				+ context.getResources().getString(R.string.tc_game_lock_desc_2));

		// The tag carries the row index to the shared listener; it is set on every bind because
		// convertView may have belonged to another row.
		mGameCheck.setTag(position);
		// 根据开启类型，显示开启或者关闭状态
		int type = Integer.valueOf(item.get("Type").toString());
		// Type 1 draws the pressed box and 2 the unpressed one; other values leave the background
		// as it was.
		if (type == 1) {
			mGameCheck.setBackgroundResource(R.drawable.tc_checkbox_press);
		} else if (type == 2) {
			mGameCheck.setBackgroundResource(R.drawable.tc_checkbox_unpress);

		}

		mGameCheck.setOnClickListener(listener);
		return convertView;
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			position = Integer.valueOf(v.getTag().toString());
			HashMap<String, String> mMapPosition = mList.get(position);
			type = Integer.valueOf(mMapPosition.get("Type").toString());
			String code = mMapPosition.get("Code").toString();
			// The flip is made only in the field, and the row map keeps its old Type until the
			// server confirms. For example, Type 1 sends 2, and the row becomes 2 only on success.
			if (type == 1) {
				type = 2;

			} else if (type == 2) {
				type = 1;
			} else {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
				return;
			}

			startProgressDialog();
			protect(Const.TC_MEMBER_GAME_LOCK, aesUserToken(code, type));
		}
	};

	/**
	 * 对userToken、游戏代码和开启类型进行Aes加密
	 * 
	 * @param code 游戏代码
	 * @param type 开启类型
	 * @return 加密并URL编码后的参数
	 */
	private String aesUserToken(String code, int type) {
		// The JSON text is encrypted with mTokenDevice as the key and then URL-encoded so it can
		// sit in the query string.
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Code", code);
			json.put("Type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}


	public void protect(String code, String josn) {

		// josn must already be URL-encoded, as aesUserToken returns it.
		String mKey = "ky=" + mAppKey + "&cd=" + code + "&pm=" + josn;
		HttpAsyncTask hAsyncTask = new HttpAsyncTask();
		hAsyncTask.execute(Const.TC_URL, mKey);

	}

	public void dialogError(String errLog) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(context)
					.create();

			// show() comes before setContentView because the AlertDialog installs its own layout
			// when first shown; setting the window content afterwards replaces it with the prompt
			// layout.
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);

			mPromptTitle.setText(context.getResources().getString(
					R.string.tc_dialog_prompt));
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

	public void startProgressDialog() {
		// Only one progress dialog exists at a time; stopProgressDialog clears the field, so the
		// next request builds a fresh one.
		if (progressDialog == null) {
			progressDialog = LoadProgressDialog.createDialog(context);
			progressDialog.setMessage(context.getResources().getString(
					R.string.tc_loading_progress));
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}

	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/*
	 * 请求网络，提交游戏锁的开启状态
	 */
	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {
		private final static String TAG = "HttpAsyncTask";

		@Override
		protected String doInBackground(String... params) {

			// params[0] is the base URL and params[1] the query built by protect.
			String urlName = params[0] + "?" + params[1];

			HttpGet mHttpGet = new HttpGet(urlName);

			RequestLine requestLine = mHttpGet.getRequestLine();
			// 不记录请求参数，避免密钥和令牌写入日志
			Log.d(TAG, "RequestLine: " + requestLine.getMethod() + " " + params[0]);

			HttpClient httpClient = new DefaultHttpClient();
			// 设置超时信息
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, Const.TC_TIMEOUT);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, Const.TC_TIMEOUT);

			HttpResponse httpResponse;
			String result = "";

			try {
				httpResponse = httpClient.execute(mHttpGet);

				// Only a 200 response is read, as GBK text; any other status or a protocol
				// exception leaves result empty, which onPostExecute treats as a network failure.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity(),
							"GBK");
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				result = "";
				e.printStackTrace();
			}
			// Releases the connection, whether or not the reply was read.
			httpClient.getConnectionManager().shutdown();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();

			if (result == null || "".equals(result)) {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
				return;
			}

			// The reply is decrypted with the same mTokenDevice key used for the request, and an
			// empty result is handled like no reply.
			String res = Utils.decryption(result, mTokenDevice);
			if (res == null || "".equals(res)) {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
				return;
			}

			// 获取Json解析的成功信息
			mMap = JsonObject.getCommon(res);
			if (mMap != null) {

				// 获取返回信息是否成功.
				int code = Integer.valueOf(mMap.get("Success").toString());

				if (Const.TC_100 == code) {

					HashMap<String, String> mMapPosition = mList.get(position);
					// This writes the confirmed Type into the same map that getView reads, so the
					// redraw below shows the new mark.
					mMapPosition.put("Type", String.valueOf(type));
					mList.set(position, mMapPosition);

					String mServerTime = mMap.get("Date").toString();
					SharedPreferences sharedPrefrences = context
							.getSharedPreferences("mobile_info",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPrefrences.edit();
					// The server Date is converted by Utils.getDFTime and kept under Date in
					// mobile_info; commit writes it synchronously.
					editor.putLong("Date", Utils.getDFTime(mServerTime));
					editor.commit();

				} else {
					String mLog = mMap.get("ReturnString").toString();
					dialogError(mLog);
				}
			} else {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
			}
			// This runs after a parsed or unparsable reply; the early returns above skip it, but
			// they leave mList unchanged.
			notifyDataSetChanged();

		}
	}

}
