/*
 * Fills selection rows from string maps in one of two modes chosen when the adapter is built: mode
 * 1 shows each "UserID" with an unselected icon, and mode 2 shows "Class" with an icon chosen by
 * "ClassCheck".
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

public class SelectAdapter extends BaseAdapter {
	private List<HashMap<String, String>> list = null;

	private final Context context;

	private TextView mUserName;

	private TextView mIcon;

	private int typeActivity = 0;

	public SelectAdapter(Context context, List<HashMap<String, String>> list, int type) {
		this.context = context;
		this.list = list;
		this.typeActivity = type;
	}

	/**
	 * Only swaps the list; the caller has to call notifyDataSetChanged for the view to update.
	 */
	public void setList(List<HashMap<String, String>> list) {
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call and never reuses convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.tc_dialog_select_user_item,
				parent, false);

		mUserName = (TextView) view.findViewById(R.id.tc_dialog_name_item);

		mIcon = (TextView) view.findViewById(R.id.tc_dialog_icon_item);

		HashMap<String, String> mMap = list.get(position);

		// Any typeActivity other than 1 or 2 leaves the row's text and icon as the layout gives
		// them.
		if ( typeActivity== 1) {
			mUserName.setText(mMap.get("UserID").toString());
			mIcon.setBackgroundResource(R.drawable.tc_select_unpress);
		}
		else if (typeActivity== 2) {
			
			mUserName.setText(mMap.get("Class").toString());
			
			String icon = mMap.get("ClassCheck").toString();

			// "1" shows the unselected icon and any other number the selected one; ClassCheck must
			// be an integer string.
			if (1 == Integer.valueOf(icon)) {
				mIcon.setBackgroundResource(R.drawable.tc_select_unpress);
			}
			else {
				mIcon.setBackgroundResource(R.drawable.tc_select_press);
			}
		}
		return view;
	}

}
