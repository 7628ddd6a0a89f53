/*
 * Shows one news item from the launching intent: the "Title" extra becomes the body text and the
 * "Type" extra picks the heading. Back returns to MainTabActivity, restarting it when
 * AppInfo.isFinish reports it finished. Delete removes the item from the private news store by its
 * "No", then rewrites that store. Push-message items have no "No" and hide the Delete button.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsContentActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "NewsContentActivity";
	private TextView mTitle;
	private TextView mContent;
	private int type = 0;
	private String no = "";
	private String content = "";
	private Button mBack;
	private Button mDelete;
	/**
	 * When true, "No" is never read, so no stays "" and Delete is hidden.
	 */
	private boolean isPushMessage = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		isPushMessage = extras.getBoolean("PushMessage");
		if (!isPushMessage) {
			no = extras.getString("No");
		}
		type = extras.getInt("Type");
		// The "Title" extra fills the body text, not the heading.
		content = extras.getString("Title");
		setContentView(R.layout.tc_news_content_activity);
		mTitle = (TextView) findViewById(R.id.tc_new_title);
		mContent = (TextView) findViewById(R.id.tc_new_content);
		mBack = (Button) findViewById(R.id.tc_back);
		mDelete = (Button) findViewById(R.id.tc_delete);
		mBack.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		init();
	}

	private void init() {
		// Types 1 and 2 select heading strings; any other type keeps the layout's own title text.
		if (type == 1) {
			mTitle.setText(getResources().getString(R.string.tc_news_menu_login));
		} else if (type == 2) {
			mTitle.setText(getResources().getString(R.string.tc_news_menu_security));
		}
		mContent.setText(content);
		if (isPushMessage) {
			// INVISIBLE keeps the button's space in the layout while hiding it.
			mDelete.setVisibility(Button.INVISIBLE);
		}
	}

	@Override
	public void setUI(String result) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 返回
		 */
		case R.id.tc_back:
			// If AppInfo.isFinish returns true for MainTabActivity, the tab screen is started
			// before this one closes.
			if (AppInfo.isFinish(this, MainTabActivity.class)) {
				Intent intent = new Intent();
				intent.setClass(this, MainTabActivity.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
			break;
		case R.id.tc_delete:
			delete();
			break;
		default:
			break;
		}
	}

	private void delete() {
		SharedPreferences privateSharedPrefrences = getSharedPreferences("mobile_private_news",
				Activity.MODE_PRIVATE);
		int privateCountNews = privateSharedPrefrences.getInt("CountNews", -1);
		// MaxNews and MinNews are read before clear wipes them, and written back unchanged.
		long max = privateSharedPrefrences.getLong("MaxNews", -1);
		long min = privateSharedPrefrences.getLong("MinNews", -1);
		List<HashMap<String, String>> listPrivateNews = new ArrayList<HashMap<String, String>>();
		// Entries are read from index 0 up, in the order they are written back below, skipping
		// the one whose "No" matches the displayed item.
		for (int i = 0; i <= privateCountNews; i++) {
			HashMap<String, String> mMap = new HashMap<String, String>();
			String privateNo = privateSharedPrefrences.getString("No" + i, "");
			if (no.equals(privateNo)) {
				continue;
			}
			mMap.put("Code", privateSharedPrefrences.getString("Code" + i, ""));
			mMap.put("No", privateNo);
			mMap.put("Title", privateSharedPrefrences.getString("Title" + i, ""));
			mMap.put("Type", privateSharedPrefrences.getString("Type" + i, ""));
			mMap.put("Date", privateSharedPrefrences.getString("Date" + i, ""));
			mMap.put("Status", privateSharedPrefrences.getString("Status" + i, ""));
			listPrivateNews.add(mMap);
		}

		Editor editor = privateSharedPrefrences.edit();
		editor.clear().commit();
		// The file was just cleared, so this reads the default -1. For example, 5 stored entries
		// with one match leave 4, and CountNews ends at 3.
		int countNews = privateSharedPrefrences.getInt("CountNews", -1);
		for (int i = listPrivateNews.size() - 1; i >= 0; i--) {
			countNews++;
			if (countNews >= 100) {
				break;
			}
			HashMap<String, String> mMap = listPrivateNews.get(i);
			// Keys use the list index i, so kept entries are packed into indices 0 to size-1 in
			// their original order.
			editor.putString("Code" + i, mMap.get("Code"));
			editor.putString("No" + i, mMap.get("No"));
			editor.putString("Title" + i, mMap.get("Title"));
			editor.putString("Pic" + i, mMap.get("Pic"));
			editor.putString("Url" + i, mMap.get("Url"));
			editor.putString("Type" + i, mMap.get("Type"));
			editor.putString("Date" + i, mMap.get("Date"));
			editor.putString("Status" + i, mMap.get("Status"));
		}
		editor.putInt("CountNews", countNews);
		editor.putLong("MaxNews", max);
		editor.putLong("MinNews", min);
		editor.commit();
		Toast.makeText(this, getResources().getString(R.string.tc_news_delete_success), Toast.LENGTH_SHORT)
				.show();
		finish();
	}

}
