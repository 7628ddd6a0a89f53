/*
 * Holds one lazily created, process-wide instance whose tcLogin call only stores the given
 * listener and ignores the context; getOnLoginProcessListener hands that listener back and returns
 * null until tcLogin has run.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.content.Context;

public class TCCommplatform {
	
	private static final String TAG = "TCCommplatform";
	private static TCCommplatform mTCCommplatform = null;
	private OnLoginProcessListener mOnLoginProcessListener;
	
	
	public interface OnLoginProcessListener {

		     void finishLoginProcess();
	}
		
	public static TCCommplatform getInstance() {
		if (mTCCommplatform == null) {
			mTCCommplatform = new TCCommplatform();
		}
		return mTCCommplatform;

	}
	

	private TCCommplatform() {
		
	}
	
	
	public void tcLogin(Context context,
			OnLoginProcessListener lister) {
		mOnLoginProcessListener = lister;		
	}
	
	public OnLoginProcessListener getOnLoginProcessListener() {
		
		return mOnLoginProcessListener;
	}
}
