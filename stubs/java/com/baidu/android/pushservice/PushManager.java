// Stand-in for the Baidu push SDK's PushManager. startWork answers as the push service does: a bind result,
// with this install's user id and channel id, broadcast to the app's own push receiver. Nothing leaves the phone.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

	private static final String sUserId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
	private static final String sChannelId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));

	/**
	 * Unlike the Baidu SDK, no push server is contacted and loginType is ignored; the bind result
	 * comes back at once as a local broadcast with ids that are random for each process.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		// Without an api key the service refuses the bind.
		intent.putExtra(PushConstants.EXTRA_ERROR_CODE, apiKey == null || apiKey.length() == 0 ? 30601 : 0);
		intent.putExtra(PushConstants.EXTRA_APP_ID, apiKey);
		intent.putExtra(PushConstants.EXTRA_USER_ID, sUserId);
		intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, sChannelId);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
