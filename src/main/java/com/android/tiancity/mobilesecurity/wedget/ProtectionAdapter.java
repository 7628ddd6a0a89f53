/*
 * Adapter for a list of maps that shows each entry's "Title" and "Hint" in a tc_protection_item
 * row. The list is kept by reference, so changes to it show after the view refreshes.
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

/**
 * Rows of the login-protection screen: each shows its "Title" and "Hint".
 */
public class ProtectionAdapter extends BaseAdapter {
	private List<HashMap<String, String>> mList = null;
	private final Context context;

	public ProtectionAdapter(Context context, List<HashMap<String, String>> list) {
		this.context = context;
		mList = list;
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
		// Ids are list positions, so they shift when entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the parent for its layout params but not attached to it, as the list
		// view attaches rows itself.
		View view = inflater.inflate(R.layout.tc_protection_item, parent, false);
		TextView title = (TextView) view.findViewById(R.id.tc_protection_title);
		TextView hint = (TextView) view.findViewById(R.id.tc_protection_hint);
		HashMap<String, String> mMap = mList.get(position);
		// A map without one of the keys gives a null text.
		title.setText(mMap.get("Title"));
		hint.setText(mMap.get("Hint"));
		return view;
	}
}
