// Stand-in for the Umeng analytics SDK's MobclickAgent: analytics that records nothing, and no online
// configuration (getConfigParams answers that nothing is configured). Only the members the app calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty, like the other methods here, so no sessions, events or errors are recorded or sent,
	 * unlike the Umeng SDK.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void reportError(Context context, String error) {
	}

	public static void reportError(Context context, Throwable e) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
	}

	public static void onKillProcess(Context context) {
	}
}
