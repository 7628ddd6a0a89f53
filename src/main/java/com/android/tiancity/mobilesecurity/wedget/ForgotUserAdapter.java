/*
 * Adapts a list of user maps to rows of a selection list: each row shows the map's UserID and a
 * check mark whose visibility follows its Show value.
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

public class ForgotUserAdapter extends BaseAdapter {
	private TextView userPicture; // 用户头像图片
	private TextView userName; // 用户名称
	private TextView userCheck; // 用户是否选中
	private List<HashMap<String, String>> mUser = null;
	private final Context context;

	public ForgotUserAdapter(Context context,
			List<HashMap<String, String>> user, boolean delete) {
		this.context = context;
		mUser = user;
	}

	/**
	 * Swapping the list does not notify the view; the caller must call notifyDataSetChanged for
	 * the rows to redraw.
	 */
	public void setUserList(List<HashMap<String, String>> user) {
		this.mUser = user;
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so convertView is never reused and the view fields
		// always point at the latest row built.
		view = inflater
				.inflate(R.layout.tc_forgot_user_item, parent, false);
		userPicture = (TextView) view.findViewById(R.id.tc_user_item_picture);
		userName = (TextView) view.findViewById(R.id.tc_user_item_name);
		userCheck = (TextView) view.findViewById(R.id.tc_user_item_check);

		HashMap<String, String> mMap = mUser.get(position);
		userName.setText(mMap.get("UserID"));

	
		// Show must hold an integer string; 1 makes the mark visible, and any other value hides it
		// with INVISIBLE so the row keeps its width.
		int showType = Integer.valueOf(mMap.get("Show")).intValue();
		if (showType == 1) {
			userCheck.setVisibility(View.VISIBLE);
		} else {
			userCheck.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
