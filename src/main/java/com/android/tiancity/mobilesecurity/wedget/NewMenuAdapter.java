/*
 * Adapts the news column list to menu rows, building a fresh row on each call. Each row shows its
 * NewsText. For the first five positions it also picks an icon by position and, from NewsType,
 * either a pressed icon with a visible check or an unpressed icon with the check hidden. Rows from
 * position 5 on get only their text.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;

import java.util.HashMap;
import java.util.List;

public class NewMenuAdapter extends BaseAdapter {
	private TextView mCheckNews; // 新闻栏目是否选中
	private TextView mNewsText; // 新闻栏目名称
	private TextView mIcon; // 新闻栏目图标
	private List<HashMap<String, String>> mMenu = null;
	private final Context context;

	public NewMenuAdapter(Context context,
			List<HashMap<String, String>> menu) {
		this.context = context;
		mMenu = menu;
	}

	/**
	 * Replacing the list does not notify the view; the caller must call notifyDataSetChanged.
	 */
	public void setNewsList(List<HashMap<String, String>> menu) {
		this.mMenu = menu;
	}

	@Override
	public int getCount() {
		return mMenu.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenu.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.tc_news_menu_item, parent, false);
		mCheckNews = (TextView) view
				.findViewById(R.id.tc_news_check_item);
		mIcon = (TextView) view.findViewById(R.id.tc_all_news_icon);
		mNewsText = (TextView) view.findViewById(R.id.tc_news_text);
		HashMap<String, String> mMap = mMenu.get(position);

		// The icon set is tied to the position, not to the map contents, so the list order must
		// match the drawables: all, dynamic, system, security, then login. For example, position 2
		// with NewsType "1" shows tc_system_news_icon_press and the check; any other NewsType
		// shows the unpressed icon and hides the check.
		switch (position) {
		case 0:
			// 新闻的id，是否选中的状态
			if (Integer.valueOf(mMap.get("NewsType")) == 1) {
				mCheckNews.setVisibility(View.VISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_all_news_icon_press);
			} else {
				// INVISIBLE hides the check but keeps its space in the row.
				mCheckNews.setVisibility(View.INVISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_all_news_icon_unpress);
			}
			break;
		case 1:
			// 新闻的id，是否选中的状态
			if (Integer.valueOf(mMap.get("NewsType")) == 1) {
				mCheckNews.setVisibility(View.VISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_dynamic_news_icon_press);
			} else {
				mCheckNews.setVisibility(View.INVISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_dynamic_news_icon_unpress);
			}
			break;
		case 2:
			// 新闻的id，是否选中的状态
			if (Integer.valueOf(mMap.get("NewsType")) == 1) {
				mCheckNews.setVisibility(View.VISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_system_news_icon_press);
			} else {
				mCheckNews.setVisibility(View.INVISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_system_news_icon_unpress);
			}
			break;
		case 3:
			// 新闻的id，是否选中的状态
			if (Integer.valueOf(mMap.get("NewsType")) == 1) {
				mCheckNews.setVisibility(View.VISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_security_news_icon_press);
			} else {
				mCheckNews.setVisibility(View.INVISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_security_news_icon_unpress);
			}
			break;
		case 4:
			// 新闻的id，是否选中的状态
			if (Integer.valueOf(mMap.get("NewsType")) == 1) {
				mCheckNews.setVisibility(View.VISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_login_news_icon_press);
			} else {
				mCheckNews.setVisibility(View.INVISIBLE);
				mIcon.setBackgroundResource(R.drawable.tc_login_news_icon_unpress);
			}
			break;
		default:
			break;
		}

		// NewsText is set for every row, including positions past the switch.
		mNewsText.setText(mMap.get("NewsText").toString());		
		return view;
	}

}
