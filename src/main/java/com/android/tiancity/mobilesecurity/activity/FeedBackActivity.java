/*
 * Collects a feedback category and text, checks the text, and sends it as JSON with keys "Context"
 * and "Type", encrypted with mTokenDevice and URL-encoded, through the inherited common call with
 * Const.TC_APP_OPINION. The category rows are built once in onCreate and shared by the picker
 * dialog and its item listener, which keep the chosen title in mFeedClass. setUI takes the result
 * string, decrypts it with the same token and parses it. On success it stores the server date in
 * the "mobile_info" preferences; otherwise it shows the server's or a network error message.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.SelectAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FeedBackActivity";
	private Button mBack;
	private Button mConfirm;
	private TextView mClass;
	private EditText mContent;
	/**
	 * Sent as "Type"; starts as the tc_feedback_class_1 string and changes only when the user taps
	 * a row in the picker.
	 */
	private String mFeedClass = "";
	private Dialog dialog;
	private Map<String, Object> mMap = null;
	/**
	 * One map per category: "Class" holds the title, and "ClassCheck" is "1" for the selected row
	 * and "2" for all others, so exactly one row is marked.
	 */
	private List<HashMap<String, String>> list;
	private SelectAdapter mFeedClassAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedClass = this.getResources().getString(R.string.tc_feedback_class_1);
		// Built before the layout and only once, so every picker dialog reuses the same list and
		// shows the last choice.
		getFeedbcakClass();
		setContentView(R.layout.tc_feedback_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mConfirm = (Button) findViewById(R.id.tc_submit);
		mClass = (TextView) findViewById(R.id.tc_class);
		mContent = (EditText) findViewById(R.id.tc_content);
		mClass.setText(this.getResources().getString(R.string.tc_feedback_class_1));
		mBack.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
		mClass.setOnClickListener(this);
	}

	/**
	 * Marks the first array entry as selected: three titles give flags "1", "2", "2"; an empty
	 * array gives an empty list.
	 */
	private void getFeedbcakClass() {
		list = new ArrayList<HashMap<String, String>>();
		CharSequence[] title = this.getResources().getTextArray(R.array.tc_array_feedback_class);
		for (int i = 0; i < title.length; i++) {
			HashMap<String, String> mMap = new HashMap<String, String>();
			mMap.put("Class", title[i].toString());
			if (i == 0) {
				mMap.put("ClassCheck", "1");
			} else {
				mMap.put("ClassCheck", "2");
			}
			list.add(mMap);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			this.finish();
			break;
		case R.id.tc_submit:
			// Trimmed first, so text of only spaces counts as empty and is rejected.
			String content = mContent.getText().toString().trim();
			if (content == null || "".equals(content)) {
				String mLog = this.getResources().getString(R.string.tc_feedback_content_null);
				dialogError(mLog);
				return;
			}
			// Length is counted after trimming: 451 characters shows tc_feedback_content_length
			// and nothing is sent, while 450 passes.
			if (content.length() > 450) {
				String mLog = this.getResources().getString(R.string.tc_feedback_content_length);
				dialogError(mLog);
				return;
			}
			JSONObject json = new JSONObject();
			try {
				json.put("Context", content);
				json.put("Type", mFeedClass);
			} catch (JSONException e) {
				// The error is only printed; sending goes on with whatever keys were already put.
				e.printStackTrace();
			}
			// setUI stops this progress dialog before any other step, on every path.
			startProgressDialog();
			// The encoding lets the encrypted text travel as a request parameter; setUI decrypts
			// the result with the same mTokenDevice.
			String aes = URLEncoder.encode(Utils.encryption(json.toString(), this.mTokenDevice));
			common(Const.TC_APP_OPINION, aes);
			break;
		case R.id.tc_class:
			selectClassPrompt();
			break;
		default:
			break;
		}
	}

	/**
	 * A new dialog and a new adapter are made on each tap, both over the shared list; a touch
	 * outside does not close it.
	 */
	private void selectClassPrompt() {
		dialog = new Dialog(FeedBackActivity.this, R.style.dialog);
		View layout = LayoutInflater.from(FeedBackActivity.this).inflate(R.layout.tc_dialog_select_feed_class, null);
		dialog.setContentView(layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		ListView mListClass = (ListView) layout.findViewById(R.id.tc_dialog_list_class);
		mFeedClassAdapter = new SelectAdapter(FeedBackActivity.this, list, 2);
		mListClass.setAdapter(mFeedClassAdapter);
		mListClass.setOnItemClickListener(itemListener);
	}

	/**
	 * Sets the tapped row to "1" and every other row to "2", copies its title into mFeedClass and
	 * the label, then refreshes the adapter and closes the dialog. It uses the dialog and adapter
	 * from the latest selectClassPrompt call.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> mMap = list.get(i);
				if (i == position) {
					mMap.put("ClassCheck", "1");
					mFeedClass = mMap.get("Class");
					mClass.setText(mFeedClass);
				} else {
					mMap.put("ClassCheck", "2");
				}
				list.set(i, mMap);
			}
			mFeedClassAdapter.setList(list);
			mFeedClassAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	};

	@Override
	public void setUI(String result) {
		stopProgressDialog();
		// An empty result, or one that decrypts to nothing, shows tc_network_anomaly instead of a
		// parse attempt.
		if (result == null || "".equals(result)) {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			this.dialogError(mLog);
			return;
		}
		String res = Utils.decryption(result, this.mTokenDevice);
		if (res == null || "".equals(res)) {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			this.dialogError(mLog);
			return;
		}

		this.mMap = JsonObject.getCommon(res);

		if (this.mMap != null) {
			// "Success" is read as an int; only Const.TC_100 counts as success.
			int code = Integer.valueOf(mMap.get("Success").toString());
			if (Const.TC_100 == code) {
				// The server "Date" is turned into a long by Utils.getDFTime and kept under "Date"
				// in "mobile_info", the same preferences file FirstLoadActivity writes.
				String mServerTime = mMap.get("Date").toString();
				SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefrences.edit();
				editor.putLong("Date", Utils.getDFTime(mServerTime));
				editor.commit();
				String mLog = getResources().getString(R.string.tc_submit_success);
				this.dialogError(mLog);
			} else {
				// On any other code the server's "ReturnString" is shown as it is.
				String mLog = mMap.get("ReturnString").toString();
				this.dialogError(mLog);
			}
		}else{
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			this.dialogError(mLog);
		}
	}

}
