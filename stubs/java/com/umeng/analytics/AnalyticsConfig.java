// Stand-in for the Umeng analytics SDK's AnalyticsConfig: it records nothing. Only the member the app calls.
package com.umeng.analytics;

public class AnalyticsConfig {

	/**
	 * Empty, unlike Umeng, where it turns on encryption of the sent logs.
	 */
	public static void enableEncrypt(boolean enable) {
	}
}
