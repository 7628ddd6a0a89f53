/*
 * Shows the game-lock list for the account token passed in the launching Intent's UserToken extra.
 * onCreate sends one request whose body is that token, encrypted with mTokenDevice and
 * URL-encoded. setUI decrypts the reply, parses it with JsonObject.getGameLock and hands the rows,
 * token, mTokenDevice and mAppKey to GameLockAdapter. A parsed but empty list shows a prompt that
 * closes the screen, while an empty or undecryptable reply uses dialogError.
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
import com.android.tiancity.mobilesecurity.wedget.GameLockAdapter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLockActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "GameLockActivity";
	private Button mBack;
	private ListView mListView;
	private String userToken = "";
	private List<HashMap<String, String>> listData = null;
	private GameLockAdapter mGameLockAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the launching Intent to carry extras holding UserToken.
		userToken = getIntent().getExtras().getString("UserToken");
		startProgressDialog();
		common(Const.TC_MEMBER_GAME_LOAD, aesUserToken());
		setContentView(R.layout.tc_game_lock_activity);
		mBack = (Button) findViewById(R.id.tc_back);
		mListView = (ListView) findViewById(R.id.tc_list_game);
		mBack.setOnClickListener(this);
	}

	/**
	 * Builds a JSON object with only UserToken, encrypts it with mTokenDevice and URL-encodes it.
	 */
	private String aesUserToken() {
		JSONObject json = new JSONObject();
		try {
			json.put("UserToken", userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Utils.encryption(json.toString(),
				mTokenDevice));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tc_back:
			finish();
			break;
		}
	}

	@Override
	public void setUI(String result) {
		stopProgressDialog();
		if (result != null && !"".equals(result)) {
			String res = Utils.decryption(result, mTokenDevice);
			if (res != null && !"".equals(res)) {
				listData = JsonObject.getGameLock(res);
				// A null or empty list counts as a failure and goes to dialogLockError, which also
				// closes the activity.
				if (listData != null && listData.size() > 0) {
					mGameLockAdapter = new GameLockAdapter(this, listData,
							userToken, mTokenDevice, mAppKey);
					mListView.setAdapter(mGameLockAdapter);
				} else {
					String mLog = getResources().getString(
							R.string.tc_network_anomaly);
					dialogLockError(mLog);
				}
			} else {
				String mLog = getResources().getString(
						R.string.tc_network_anomaly);
				dialogError(mLog);
			}
		} else {
			String mLog = getResources().getString(R.string.tc_network_anomaly);
			dialogError(mLog);
		}
	}

	/**
	 * Prompt whose OK dismisses it and finishes the activity; exceptions while building the dialog
	 * are dropped.
	 */
	public void dialogLockError(String errLog) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win
					.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);
			mDialogOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					finish();
				}
			});
		} catch (Exception e) {
		}
	}
}
