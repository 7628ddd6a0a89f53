/*
 * Registers a receiver for screen-on and screen-off broadcasts on the given Context and forwards
 * each broadcast to the listener. The first request registers the receiver, and later requests
 * only swap the listener. stopScreenStateUpdate unregisters it, after which a new request
 * registers a new receiver.
 */
package com.android.tiancity.mobilesecurity.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes on or off. Not an Android service: the receiver is
 * registered while updates are requested, as screen broadcasts can't be declared in the manifest.
 */
public class ScreenService {

	private final Context mContext;
	private ScreenStateListener mListener;
	private BroadcastReceiver mReceiver;

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	public ScreenService(Context context) {
		mContext = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		// Set before the check, so a repeat request replaces the listener of the receiver that is
		// already registered.
		mListener = listener;
		if (mReceiver != null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					mListener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					mListener.onScreenOff();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mReceiver, filter);
	}

	/** Safe to call more than once, or without a request. */
	public void stopScreenStateUpdate() {
		// Clearing the field lets the next request register again.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
