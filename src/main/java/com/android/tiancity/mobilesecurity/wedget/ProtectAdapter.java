/*
 * Shows a list of protection options and lets the user switch an option on or off over the
 * network. Each row is a map with Name, Desc, Type and Code. Tapping a row's check view flips its
 * Type, shows a progress dialog and sends an encrypted GET request through protect and
 * HttpAsyncTask. onPostExecute decrypts the reply and, depending on numberCommon, does one of
 * three things: it commits the new Type and stores the server date, it opens a matrix-card dialog,
 * or it opens an SMS-code dialog with a one-minute countdown. Those dialogs resend the same
 * request with the user's answer, reusing the position, type, code and mMode fields that each new
 * tap overwrites.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 保护类的Activity的适配器
 * 
 */
public class ProtectAdapter extends BaseAdapter {

	/**
	 * Rows shown by the list; every map needs "Name", "Desc", "Type" and "Code", and onPostExecute
	 * changes the entry at position in place.
	 */
	private List<HashMap<String, String>> mList;

	private final Context context;

	/**
	 * Sent as "UserToken" inside every request's JSON body.
	 */
	private String userToken = "";

	/**
	 * Key passed to Utils.encryption for requests and Utils.decryption for replies.
	 */
	private String mTokenDevice = "";

	/**
	 * Sent unchanged as the "ky" query parameter of every request.
	 */
	private String mAppKey = "";

	private Map<String, Object> mMap = null;;

	private Map<String, Object> mMapCode = null;

	/**
	 * Type requested by the last tap: the row's Type flipped (1 becomes 2, 2 becomes 1); the
	 * dialogs resend this same value.
	 */
	private int type = 0;

	/**
	 * Code of the tapped row, sent as "Code" in the first request and in every follow-up from the
	 * dialogs.
	 */
	private String code = "";

	/**
	 * Index of the tapped row, read from the check view's tag; onPostExecute writes the confirmed
	 * Type back to this row.
	 */
	private int position = -1;

	/**
	 * Tells onPostExecute how to read the next reply: 1 for a toggle or a verification answer, 2
	 * for a matrix-card refresh; reset to 0 once handled.
	 */
	private int numberCommon = 0;

	/**
	 * Resend button of the SMS dialog opened most recently; TimeCount updates it on every tick.
	 */
	private Button mDialogAgain;

	/**
	 * mCard1 to mCard3 belong to the matrix-card dialog opened most recently and are filled by
	 * setCard.
	 */
	private TextView mCard1;

	private TextView mCard2;

	private TextView mCard3;

	/**
	 * Created on the first SMS challenge and reused for later ones.
	 */
	private TimeCount time = null;

	private EditText mSmsCode;

	/**
	 * Comma-separated matrix-card labels from the server; setCard splits it, and confirming sends
	 * it back as Key.
	 */
	private String mMode = "";

	/**
	 * These row views are overwritten by every getView call, so they only refer to the row bound
	 * last.
	 */
	private TextView mProtectTitle;

	private TextView mProtectDesc;

	private TextView mProtectCheck;

	private TextView mProtectNext;

	/**
	 * Non-null while a request is pending; startProgressDialog creates one only when this is null,
	 * so repeated calls show a single dialog.
	 */
	public LoadProgressDialog progressDialog = null;

	public ProtectAdapter(Context context, List<HashMap<String, String>> list,
			String userToken, String mTokenDevice, String mAppKey) {
		this.context = context;
		mList = list;
		this.userToken = userToken;
		this.mTokenDevice = mTokenDevice;
		this.mAppKey = mAppKey;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 刷新Listview的数据
	public void notifyDataChange(List<HashMap<String, String>> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated only when no recycled one is given; a reused view gets its text,
		// tag and visibility set again below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tc_protect_item, parent,
					false);
		}
		// 标题
		mProtectTitle = (TextView) convertView
				.findViewById(R.id.tc_protect_title);

		mProtectDesc = (TextView) convertView.findViewById(R.id.tc_protect_desc);

		mProtectCheck = (TextView) convertView
				.findViewById(R.id.tc_protect_check);

		mProtectNext = (TextView) convertView.findViewById(R.id.tc_protect_next);

		HashMap<String, String> mMap = mList.get(position);

		mProtectTitle.setText(mMap.get("Name"));
		mProtectDesc.setText(mMap.get("Desc"));
		// 记录列表位置，点击时读取
		mProtectCheck.setTag(position);

		// "Type" must hold an integer string. Type 1 shows a checked box, 2 an unchecked box, 3
		// hides the box and shows the next view; any other value keeps a recycled view's old
		// visibility.
		int type = Integer.valueOf(mMap.get("Type").toString());

		if (type == 1) {
			mProtectCheck.setVisibility(View.VISIBLE);
			mProtectNext.setVisibility(View.GONE);

			mProtectCheck.setBackgroundResource(R.drawable.tc_checkbox_press);

		} else if (type == 2) {
			mProtectCheck.setVisibility(View.VISIBLE);
			mProtectNext.setVisibility(View.GONE);

			mProtectCheck.setBackgroundResource(R.drawable.tc_checkbox_unpress);

		} else if (type == 3) {
			mProtectCheck.setVisibility(View.GONE);
			mProtectNext.setVisibility(View.VISIBLE);
		}

		// Attached on every row, including Type 3 rows where the check view is hidden.
		mProtectCheck.setOnClickListener(listener);

		return convertView;
	}

	/**
	 * One click handler shared by all check views; the tapped row comes from the view's tag.
	 */
	OnClickListener listener = new OnClickListener() {

		public void onClick(View v) {
			position = Integer.valueOf(v.getTag().toString());

			HashMap<String, String> mMapPosition = mList.get(position);
			// For example, a row with Type "1" sends type 2, and Type "2" sends 1; any other Type
			// (such as 3) shows the network-anomaly prompt and sends nothing.
			type = Integer.valueOf(mMapPosition.get("Type").toString());
			code = mMapPosition.get("Code").toString();
			// 切换开启/关闭状态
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

			// onPostExecute dismisses this dialog whatever the reply is.
			startProgressDialog();

			numberCommon = 1;

			// The list is not changed yet; the flipped Type is written into the row only when the
			// reply succeeds with reply Type 1.
			protect(Const.TC_SECURITY_LOGIN_PROTECT_LOCK, aesLoginProtect("", "", type, code));
		}
	};

	/**
	 * 请求保护的数据加密
	 * 
	 * @param Text
	 * @param type
	 * @return
	 */
	private String aesLoginProtect(String Key, String Text, int type,
			String code) {
		// Key carries the matrix-card labels and Text the user's answer; both are empty for a
		// first request or a resend. The JSON is encrypted with mTokenDevice, then URL-encoded to
		// fit the pm parameter. A JSONException only prints a stack trace, and the partly filled
		// JSON is still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
			json.put("Key", Key);
			json.put("Text", Text);
			json.put("Type", type);
			json.put("Code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}

	/**
	 * 发送保护请求
	 * 
	 * @param code
	 * @param json
	 */
	public void protect(String code, String json) {
		// For example, mAppKey "k", code "c" and json "x" give "ky=k&cd=c&pm=x"; only json is
		// expected to arrive already encoded.
		String param = "ky=" + mAppKey + "&cd=" + code + "&pm=" + json;
		// A new task is created per call, because an AsyncTask instance can run only once.
		HttpAsyncTask hAsyncTask = new HttpAsyncTask();
		hAsyncTask.execute(new String[] { Const.TC_URL, param });
	}

	/**
	 * 封装Get请求
	 * 
	 */
	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "HttpAsyncTask";

		/**
		 * params[0] 要请求的地址 params[1] 查询参数
		 */
		@Override
		protected String doInBackground(String... params) {
			// Joins address and query with "?"; the log line below prints only the base address,
			// not the parameters.
			String urlName = params[0] + "?" + params[1];
			HttpGet mHttpGet = new HttpGet(urlName);

			RequestLine requestLine = mHttpGet.getRequestLine();
			Log.d(TAG, "RequestLine: " + requestLine.getMethod() + " " + params[0]);

			// A fresh client per request, shut down afterwards; both the connect and socket
			// timeouts use Const.TC_TIMEOUT.
			HttpClient httpClient = new DefaultHttpClient();
			// 通过getParams()方法得到的HttpParams对象是当前对象的引用。客户机中所有URL共享的默认参数。
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, Const.TC_TIMEOUT); // 设置超时时间为5秒
			// 设置Soket超时时间为5秒
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Const.TC_TIMEOUT);

			// Stays empty on a non-200 status or a failure, which onPostExecute reports as a
			// network anomaly; a 200 body is decoded as GBK.
			String result = "";
			try {
				HttpResponse httpResponse = httpClient.execute(mHttpGet);
				// 判断是否请求成功
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					// 获得响应信息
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

		/**
		 * Runs on the UI thread, so it can touch dialogs and the list directly.
		 */
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			stopProgressDialog();
			if (result == null || "".equals(result)) {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
				return;
			}

			// A reply that decrypts to null or empty gets the same network-anomaly prompt as an
			// empty body.
			String res = Utils.decryption(result, mTokenDevice);

			if (res == null || "".equals(res)) {
				String mLog = context.getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
				return;
			}

			// numberCommon was set by whatever sent the request; a value of 0 matches neither case
			// and only refreshes the list.
			switch (numberCommon) {
			case 1:
				numberCommon = 0;
				// Success equal to Const.TC_100 means the request was accepted, and the reply's
				// own Type then picks the next step.
				mMap = JsonObject.getBandSuccess(res);
				if (mMap != null) {
					int code = Integer.valueOf(mMap.get("Success").toString());

					if (Const.TC_100 == code) {
						// 成功
						if (1 == Integer.valueOf(mMap.get("Type").toString())) {

							// Reply Type 1 commits: the flipped type is stored as a string in the
							// row, so the next getView shows the new box state.
							HashMap<String, String> mMapPosition = mList
									.get(position);
							mMapPosition.put("Type", String.valueOf(type));

							mList.set(position, mMapPosition);

							// The server "Date" is converted by Utils.getDFTime and kept under
							// "Date" in the "mobile_info" preferences.
							String mServerTime = mMap.get("Date").toString();

							// 用户信息存入sharePrefrences
							SharedPreferences sharedPrefrences = context
									.getSharedPreferences("mobile_info",
											Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = sharedPrefrences
									.edit();// 获取编辑器

							editor.putLong("Date", Utils.getDFTime(mServerTime));

							editor.commit();// 提交修改
						} else if (2 == Integer.valueOf(mMap.get("Type")
								.toString())) {
							// 调用矩阵卡的Dailg
							mMode = mMap.get("Code").toString();
							// Reply Type 2 asks for matrix-card answers; its Code holds the labels
							// to show.
							matrixCard();
						} else if (3 == Integer.valueOf(mMap.get("Type")
								.toString())) {

							// 调用短信验证的Dailg
							if (time == null) {
								// 60000 ms in 1000 ms steps, so the resend button counts down in
								// seconds for one minute.
								time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
							}

							if (time != null) {

								time.start();// 开始计时
								verifySMS();

							}
						}
					} else {
						// 失败
						String mLog = mMap.get("ReturnString").toString();
						// On failure, the server's ReturnString is shown as it is.
						dialogError(mLog);
					}
				} else {
					String mLog = context.getResources().getString(
							R.string.tc_network_anomaly);
					dialogError(mLog);
				}

				break;

			case 2:
				numberCommon = 0;
				// Only a success with reply Type 2 updates the labels on the open matrix dialog;
				// any other result is ignored without a prompt.
				mMapCode = JsonObject.getBandSuccess(res);
				if (mMapCode != null) {

					int code = Integer.valueOf(mMapCode.get("Success")
							.toString());
					if (Const.TC_100 == code) {
						if (2 == Integer.valueOf(mMapCode.get("Type")
								.toString())) {
							mMode = mMapCode.get("Code").toString();

							setCard(mMode);

						}
					}
				} else {
					String mLog = context.getResources().getString(
							R.string.tc_network_anomaly);
					dialogError(mLog);
				}
				break;
			}

			// Runs after every handled reply, so a committed Type change shows at once.
			notifyDataSetChanged();
		}
	}

	/**
	 * 错误信息的提示Dailog
	 * 
	 * @param errLog
	 *            错误信息
	 */
	public void dialogError(String errLog) {
		// The custom layout is put into the window after show(); any exception while building the
		// prompt is swallowed, and then no prompt appears.
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(context)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);

			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title); // 提示
			TextView mPrompt = (TextView) win
					.findViewById(R.id.tc_dialog_prompt); // 内容
			// 确定
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);

			mPromptTitle.setText(context.getResources().getString(
					R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);

			mDialogOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 填充3张矩阵卡号
	 * 
	 * @param tempMode
	 */
	private void setCard(String tempMode) {
		// Needs matrixCard to have run first, and needs at least three comma-separated parts; for
		// example, "A1,B2,C3" fills the labels with A1, B2 and C3.
		String[] mode = tempMode.split(",");
		mCard1.setText(mode[0]);
		mCard2.setText(mode[1]);
		mCard3.setText(mode[2]);

	}

	/**
	 *                                                                                                  矩阵卡界面
	 */
	private void matrixCard() {
		// Shows the labels from mMode with three inputs. The switch asks for new labels under
		// numberCommon 2; confirm sends the answers under numberCommon 1.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.tc_dialog_matrix_card, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		// 切换
		TextView mSwitch = (TextView) layout
				.findViewById(R.id.tc_dialog_switch);

		// 1号矩阵卡
		mCard1 = (TextView) layout.findViewById(R.id.tc_matrix_card_1);
		// 2号矩阵卡
		mCard2 = (TextView) layout.findViewById(R.id.tc_matrix_card_2);
		// 3号矩阵卡
		mCard3 = (TextView) layout.findViewById(R.id.tc_matrix_card_3);
		// 输入4号
		final EditText mCard4 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_4);
		// 输入5号
		final EditText mCard5 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_5);
		// 输入6号
		final EditText mCard6 = (EditText) layout
				.findViewById(R.id.tc_matrix_card_6);
		// 确定
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		// 取消
		Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);

		setCard(mMode);

		// 重新获取矩阵卡
		mSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgressDialog();
				// The reply is handled by case 2 of onPostExecute, which relabels this dialog
				// while it stays open.
				numberCommon = 2;

				protect(Const.TC_SECURITY_LOGIN_PROTECT_LOCK, aesLoginProtect("", "", type, code));
			}

		});

		// 确认
		mDialogOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String matrixCard1 = mCard4.getText().toString().trim();
				String matrixCard2 = mCard5.getText().toString().trim();
				String matrixCard3 = mCard6.getText().toString().trim();

				// The dialog closes before the check, so empty input leaves only the error prompt.
				dialog.dismiss();

				// Rejected only when all three inputs are empty; for example, "12", "" and "34"
				// are still sent as "12,,34".
				if ((null == matrixCard1 || "".equals(matrixCard1))
						&& (null == matrixCard2 || "".equals(matrixCard2))
						&& (null == matrixCard3 || "".equals(matrixCard3))) {
					String mLog = context.getResources().getString(
							R.string.tc_dialog_error_matrix_card);
					dialogError(mLog);
				} else {
					String mText = new StringBuilder()
							.append(matrixCard1)
							.append(",")
							.append(matrixCard2)
							.append(",")
							.append(matrixCard3).toString();

					numberCommon = 1;

					// mMode goes back as Key together with the answers.
					protect(Const.TC_SECURITY_LOGIN_PROTECT_LOCK, aesLoginProtect(mMode, mText, type, code));

				}
			}
		});

		// 取消
		mDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 *                                                                            短信验证的Dailog
	 */
	private void verifySMS() {
		// Opened only after the timer exists, so the close and confirm handlers can cancel it.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.tc_dialog_sms, null);
		dialog.setContentView(layout);

		dialog.show();

		dialog.setCanceledOnTouchOutside(false);

		// 短信验证码
		mSmsCode = (EditText) layout.findViewById(R.id.tc_dialog_sms_code);

		// 确定
		Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
		// 重新获取
		mDialogAgain = (Button) layout.findViewById(R.id.tc_again);

		TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);

		mDialogClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				time.cancel();
			}
		});

		// 确认
		mDialogOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String smsCode = mSmsCode.getText().toString().trim();

				dialog.dismiss();
				time.cancel();

				if (null == smsCode || "".equals(smsCode)) {
					String mLog = context.getResources().getString(
							R.string.tc_dialog_error_sms_code);
					dialogError(mLog);
				} else {

					numberCommon = 1;

					protect(Const.TC_SECURITY_LOGIN_PROTECT_LOCK,
							aesLoginProtect("", smsCode, type, code));


				}
			}
		});

		// 重新获取短信验证码
		mDialogAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes this dialog; a new one opens if the server answers with reply Type 3
				// again, and mDialogAgain then points at the new button.
				dialog.dismiss();
				numberCommon = 1;
				protect(Const.TC_SECURITY_LOGIN_PROTECT_LOCK, aesLoginProtect("", "", type, code));
			}
		});

	}

	/**
	 * 时间周期循环
	 *
	 *
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Drives the label of mDialogAgain: each tick disables it and shows the seconds left, and
		 * finishing enables it again.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			time.cancel();
			mDialogAgain.setText(context.getResources().getString(
					R.string.tc_again));// 重新获取短信验证码
			mDialogAgain.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			mDialogAgain.setClickable(false);
			// For example, 45000 ms left shows the resend text followed by "(45)".
			mDialogAgain.setText(new StringBuilder().append(context.getResources().getString(
					R.string.tc_again)).append("(").append(millisUntilFinished / 1000).append(")"));
		}
	}

	public void startProgressDialog() {

		if (progressDialog == null) {
			progressDialog = LoadProgressDialog.createDialog(context);
			progressDialog.setMessage(context.getResources().getString(
					R.string.tc_loading_progress));
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}

	}

	/**
	 * Clearing the field lets the next startProgressDialog create a fresh dialog.
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
