/*
 * Backs a list of bound user accounts, one row per map holding "UserID" and "UserToken", and
 * drives an unbind flow from each row's delete button. A tap records the row in index and shows
 * two confirmation dialogs. deleteUser then sends a first request, and when its reply reports
 * success a 60-second timer starts and an SMS code is asked for, which a second request sends.
 * numberCommon tells the shared HttpAsyncTask which step a reply belongs to, and index,
 * numberCommon and mTokenDevice are shared by every step, so the flow relies on one unbind running
 * at a time. On final success the row leaves the list and the five stored "UserID"/"UserToken"
 * slots in "mobile_info" are rewritten.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNameAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Held by reference, so the remove in onPostExecute also changes the list the caller passed
	 * in; setUserList swaps in another list.
	 */
	private List<HashMap<String, String>> mUser = null;
	private Map<String, Object> mSMSCodeMap = null;
	private Map<String, Object> mUnbindMap = null;
	private boolean isDelete = false;
	private String mAppKey = "";
	private String mTokenDevice = "";
	/**
	 * 0 when idle, 1 while waiting for the reply to deleteUser's request, 2 while waiting for the
	 * SMS-code request; onPostExecute resets it to 0 before handling a reply.
	 */
	private int numberCommon = 0;
	/**
	 * Position of the row being unbound, written by the delete click and read by deleteUser,
	 * verifySMS and the success branch; stays -1 until a delete button is tapped.
	 */
	private int index = -1;
	/**
	 * Created on the first deleteUser and reused for every later retry.
	 */
	private TimeCount time = null;
	public LoadProgressDialog progressDialog = null;
	private TextView userName, userDetails,userPicture;
	/**
	 * mDialogAgain points at the retry button of the most recent SMS dialog, so TimeCount updates
	 * that one.
	 */
	private Button userDelete,mDialogAgain;

	public UserNameAdapter(Context context,
			List<HashMap<String, String>> mUser, boolean isDelete) {
		super();
		this.context = context;
		this.mUser = mUser;
		this.isDelete = isDelete;
		SharedPreferences sharedPrefrences = this.context.getSharedPreferences(
				"mobile_info", Context.MODE_PRIVATE);
		mAppKey = sharedPrefrences.getString("AppKey", null);
		mTokenDevice = sharedPrefrences.getString("Token", null);
		// Without a stored token mTokenDevice stays null and is passed as is to every later
		// Utils.encryption and Utils.decryption call.
		if (mTokenDevice != null) {
			SIMCardInfo siminfo = new SIMCardInfo(this.context);
			String mDeviceId = siminfo.getNativeDeviceId();
			mTokenDevice = Utils.decryption(mTokenDevice, mDeviceId);
		}
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public void setUserList(List<HashMap<String, String>> mUser) {
		this.mUser = mUser;
	}

	@Override
	public int getCount() {
		return mUser.size();
	}

	@Override
	public Object getItem(int position) {
		return mUser.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused, so the row fields
		// always refer to the last row built.
		View view = inflater.inflate(R.layout.tc_bind_user_item, parent, false);
		userPicture = (TextView)view.findViewById(R.id.tc_user_item_picture);
		userName = (TextView) view.findViewById(R.id.tc_user_item_name);
		userDetails = (TextView) view
				.findViewById(R.id.tc_user_item_details_info);
		userDelete = (Button) view.findViewById(R.id.tc_user_item_delete);
		HashMap<String, String> mMap = mUser.get(position);
		// Only the Utils.hideUser form is shown; the raw "UserID" stays in the map and is what the
		// dialogs display.
		userName.setText(Utils.hideUser(mMap.get("UserID")));
		userDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the button id holds the row position
				index = v.getId();
				HashMap<String, String> mMap = mUser.get(index);
				unBindUserInfo(mMap.get("UserID"));
			}
		});
		// The listener reads the id only when clicked, so assigning it after the listener is
		// attached still works.
		userDelete.setId(position);
		// Every row follows isDelete; setDelete alone redraws nothing, so visible rows change only
		// when getView runs again.
		if (isDelete) {
			userDelete.setVisibility(View.VISIBLE);
			userDetails.setVisibility(View.GONE);
		} else {
			userDelete.setVisibility(View.GONE);
			userDetails.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * First of two confirmations, with name placed between two prompt strings; only OK leads on,
	 * and touching outside does not close it.
	 */
	private void unBindUserInfo(String name) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.tc_dialog_user_unbind, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		TextView mPrompt = (TextView) layout
				.findViewById(R.id.tc_prompt_text);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
		mPrompt.setText(context.getResources()
				.getString(R.string.tc_dialog_unbind_user_prompt)
				+ name
				+ context.getResources().getString(
						R.string.tc_dialog_unbind_user_prompt_0));

		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				unBindPromptPhone(name);
			}
		});

		mDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Second confirmation on the same layout with other prompt strings; its OK calls deleteUser,
	 * which takes the row from index, not from name.
	 */
	private void unBindPromptPhone(String name) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.tc_dialog_user_unbind, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		TextView mPrompt = (TextView) layout
				.findViewById(R.id.tc_prompt_text);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
		mPrompt.setText(context.getResources().getString(
				R.string.tc_dialog_unbind_user_prompt_1)
				+ name
				+ context.getResources().getString(
						R.string.tc_dialog_unbind_user_prompt_2));
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteUser();
			}
		});
		mDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sends the first unbind request: JSON {"UserToken": ...} from the row at index, passed
	 * through Utils.encryption with mTokenDevice, URL-encoded and tagged with numberCommon = 1.
	 * The SMS dialog's retry button calls it again.
	 */
	public void deleteUser() {
		if (time == null) {
			// A 60000 ms total with 1000 ms ticks gives one onTick per second, counting down from
			// 59.
			time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		}
		HashMap<String, String> mMap = mUser.get(index);
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", mMap.get("UserToken").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Encoding is needed because the value becomes the pm query parameter.
		String aes = URLEncoder
				.encode(Utils.encryption(json.toString(), mTokenDevice));
		numberCommon = 1;
		// startProgressDialog does nothing while a dialog is already showing; onPostExecute closes
		// it.
		startProgressDialog();
		common(Const.TC_SECURITY_APP_UNBIND_MSG, aes);
	}

	/**
	 * Shown only after the first reply succeeds, with the timer already running. Close and OK
	 * cancel the timer. Retry sends a new first request, and its success calls time.start() again,
	 * which restarts the count from 60 s.
	 */
	private void verifySMS() {
		Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.tc_dialog_unbind_sms, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		final EditText mSmsCode = (EditText) layout
				.findViewById(R.id.tc_dialog_sms_code);
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		mDialogAgain = (Button) layout.findViewById(R.id.tc_again);
		TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);
		mDialogClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				time.cancel();
			}
		});
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String smsCode = mSmsCode.getText().toString().trim();
				dialog.dismiss();
				time.cancel();
				// trim never returns null, so this catches only empty input; nothing is sent and
				// the dialog is already gone, so the flow must start again from the delete button.
				if (smsCode == null || "".equals(smsCode)) {
					String mLog = context.getResources().getString(
							R.string.tc_dialog_error_sms_code);
					dialogError(mLog);
				} else {
					JSONObject json = new JSONObject();
					HashMap<String, String> mMap = mUser.get(index);
					try {
						json.put("Text", smsCode);
						json.put("UserToken", mMap.get("UserToken").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String aes = URLEncoder.encode(Utils.encryption(
							json.toString(), mTokenDevice));
					numberCommon = 2;
					startProgressDialog();
					common(Const.TC_SECURITY_APP_UNBIND, aes);
				}
			}
		});
		mDialogAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteUser();
			}
		});
	}

	/**
	 * Builds "ky=<app key>&cd=<code>&pm=<payload>"; e.g. code "X" and payload "abc" give
	 * "ky=K&cd=X&pm=abc", which doInBackground appends after "?" to Const.TC_URL. code itself is
	 * not encoded.
	 */
	public void common(String code, String josn) {
		String param = "ky=" + mAppKey + "&cd=" + code
				+ "&pm=" + josn;
		HttpAsyncTask hAsyncTask = new HttpAsyncTask();
		hAsyncTask.execute(Const.TC_URL, param);
	}

	/**
	 * doInBackground runs on a worker thread and returns the body or ""; onPostExecute runs on the
	 * UI thread and may touch dialogs and the list.
	 */
	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {
		private static final String TAG = "HttpAsyncTask";

		@Override
		protected String doInBackground(String... params) {
			String urlName = params[0] + "?" + params[1];
			HttpGet mHttpGet = new HttpGet(urlName);
			RequestLine requestLine = mHttpGet.getRequestLine();
			Log.d(TAG, "RequestLine: " + requestLine.getMethod());
			@SuppressWarnings("resource")
			HttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts both use Const.TC_TIMEOUT.
			httpClient.getParams().setParameter(
					"http.connection.timeout", Const.TC_TIMEOUT);
			httpClient.getParams().setParameter(
					"http.socket.timeout", Const.TC_TIMEOUT);

			HttpResponse httpResponse;
			String result = "";
			try {
				httpResponse = httpClient.execute(mHttpGet);
				// Any status other than 200 leaves result as "", which onPostExecute treats like a
				// network failure; a 200 body is read as GBK.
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
			// Three cases end in tc_network_anomaly: an empty body, an empty result from
			// Utils.decryption, or JsonObject.getCommon returning null.
			if (result == null || "".equals(result)) {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
			} else {
				String res = Utils.decryption(result, mTokenDevice);
				if (res == null || "".equals(res)) {
					String mLog = context.getResources().getString(
							R.string.tc_network_anomaly);
					dialogError(mLog);
				} else {
					switch (numberCommon) {
					case 1:
						numberCommon = 0;
						mUnbindMap = JsonObject.getCommon(res);
						if (mUnbindMap == null) {
							String mLog = context.getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else {
							// "Success" is parsed as an int and compared with Const.TC_100; any
							// other value shows the server's "ReturnString" instead.
							int code = Integer.valueOf(mUnbindMap
									.get("Success").toString());
							if (Const.TC_100 == code) {
								// Only deleteUser sets numberCommon to 1, and it creates time
								// first, so this holds on that path.
								if (time != null) {
									time.start();// 开始计时
									verifySMS();
								}
							} else {
								String mLog = mUnbindMap.get("ReturnString")
										.toString();
								dialogError(mLog);
							}
						}
						break;
					case 2:
						numberCommon = 0;
						mSMSCodeMap = null;
						mSMSCodeMap = JsonObject.getCommon(res);
						if (mSMSCodeMap == null) {
							time.cancel();
							String mLog = context.getResources().getString(
									R.string.tc_network_anomaly);
							dialogError(mLog);
						} else {
							int code = Integer.valueOf(mSMSCodeMap.get(
									"Success").toString());
							if (Const.TC_100 == code) {
								// The row is removed before the slots are rewritten, so the stored
								// slots match the shortened list.
								mUser.remove(index);
								// 删除用户信息
								SharedPreferences sharedPrefrences = context
										.getSharedPreferences("mobile_info",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPrefrences.edit();
								// Always rewrites all five slots: with users A, B and C and B
								// removed, slots 0 and 1 get A and C and slots 2 to 4 get null.
								// Each commit writes synchronously, and list entries past the
								// fifth are never stored.
								for (int j = 0; j < 5; j++) {
									if (j < mUser.size()) {
										HashMap<String, String> mMap = mUser
												.get(j);
										editor.putString("UserID" + j,
												mMap.get("UserID"));
										editor.putString(
												"UserToken" + j,
												mMap.get("UserToken"));
										editor.commit();
									} else {
										editor.putString("UserID" + j,
												null);
										editor.putString(
												"UserToken" + j, null);
										editor.commit();
									}
								}
								// Rebuilding the rows also gives each delete button its new
								// position as id.
								notifyDataSetChanged();
							} else {
								time.cancel();
								String mLog = mSMSCodeMap
										.get("ReturnString").toString();
								dialogError(mLog);
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * The content view is set after show() because the dialog's window is only set up then; any
	 * exception is swallowed, so a failure shows nothing.
	 */
	public void dialogError(String mLog) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(context)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win
					.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(context.getResources().getString(
					R.string.tc_dialog_prompt));
			mPrompt.setText(mLog);
			mDialogOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * The null check keeps at most one progress dialog open per adapter.
	 */
	public void startProgressDialog() {
		if (null == progressDialog) {
			progressDialog = LoadProgressDialog.createDialog(context);
			progressDialog.setMessage(context.getResources().getString(
					R.string.tc_loading_progress));
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			// Clearing the field lets the next startProgressDialog create a new dialog.
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			time.cancel();
			mDialogAgain.setText(context.getResources().getString(
					R.string.tc_again));
			mDialogAgain.setClickable(true);
		}

		/**
		 * Integer division shows whole seconds: 59500 ms left gives "(59)" after the label, and
		 * the button stays unclickable while ticking.
		 */
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mDialogAgain.setClickable(false);
			mDialogAgain.setText(context.getResources().getString(
					R.string.tc_again)
					+ "(" + millisUntilFinished / 1000 + ")");
		}
	}

}
