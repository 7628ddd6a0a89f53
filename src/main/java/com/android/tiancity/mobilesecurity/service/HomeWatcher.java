/*
 * Turns the system's close-dialogs broadcast into Home callbacks. startWatch registers one
 * receiver on the given Context and stopWatch unregisters it, so the two calls must be paired.
 * onReceive reads the listener on each broadcast, so the listener can be set or replaced at any
 * time.
 */
package com.android.tiancity.mobilesecurity.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the Home key is pressed ("homekey") or held for the recent apps
 * ("recentapps"), as the system reports them with ACTION_CLOSE_SYSTEM_DIALOGS.
 */
public class HomeWatcher {

	private final Context mContext;
	private OnHomePressedListener mListener;
	private BroadcastReceiver mReceiver;

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		// A second start is ignored, so the receiver is never registered twice.
		if (mReceiver != null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a reason, or with any other reason, is ignored.
				String reason = intent.getStringExtra("reason");
				if (mListener == null || reason == null) {
					return;
				}
				if ("homekey".equals(reason)) {
					mListener.onHomePressed();
				} else if ("recentapps".equals(reason)) {
					mListener.onHomeLongPressed();
				}
			}
		};
		mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/** Safe to call when the watch was never started. */
	public void stopWatch() {
		// Clearing the field lets a later startWatch register a new receiver.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
