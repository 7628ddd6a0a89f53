/*
 * Reads identifiers from the telephony service and system settings: the line number, a device id
 * forced to 16 characters, and a composite id built from the Android ID and build-property
 * lengths. The constructor fetches the TelephonyManager once, and every getter then uses it.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SIMCardInfo{

	private TelephonyManager telephonyManager;
	private Context m_context;

	public SIMCardInfo(Context context) {
		m_context = context;
		telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
	}

	// Get native phone number.
	public String getNativePhoneNumber() {
		String NativePhoneNumber = telephonyManager.getLine1Number();
		if (NativePhoneNumber != null && NativePhoneNumber.length() > 0) {
			// A leading '+' drops the first three characters at once, so "+12345" becomes "345"; a
			// number without '+', and a null or empty result, are returned unchanged.
			if ("+".equals(NativePhoneNumber.substring(0, 1)))
				NativePhoneNumber = NativePhoneNumber.substring(3,
						NativePhoneNumber.length());
		}

		return NativePhoneNumber;
	}

	// Get native device id.
	public String getNativeDeviceId() {
		String NativeDeviceId = telephonyManager.getDeviceId();
		// The result always has 16 characters: null becomes sixteen zeros, longer ids are cut to
		// their first 16, and a 15-character id gets one trailing '0'.
		if (NativeDeviceId == null)
			NativeDeviceId = "0000000000000000";
		else if (NativeDeviceId.length() > 16)
			NativeDeviceId = NativeDeviceId.substring(0, 16);
		else if (NativeDeviceId.length() < 16) {
			for (int i = NativeDeviceId.length(); i < 16; i++)
				NativeDeviceId = (new StringBuilder(String
						.valueOf(NativeDeviceId))).append("0").toString();

		}

		return NativeDeviceId;
	}
	//唯一虚拟标识
		public String getUniqueId() {

			StringBuffer sb = new StringBuffer();
			// IMEI is queried but left out of the id
			String imei = "";
			try {
				telephonyManager.getDeviceId();
				imei = "";
			} catch (SecurityException e) {
			}
			if (imei == null) {
				imei = "";
			}
			sb.append(imei);

			// AndroidID（android_id）
			String androidId = Settings.Secure.getString(
					m_context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);

			// An empty Android ID and the one fixed value compared here are both left out, so the
			// result can consist of the pseudo id alone.
			if (!TextUtils.isEmpty(androidId)
					&& !("9774d56d682e549c".equals(androidId))) {
				sb.append(androidId);
			}

			// 伪ID（pseudoid）
			String pseudoid = "35" + Build.BOARD.length() % 10
					+ Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
					+ Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
					+ Build.HOST.length() % 10 + Build.ID.length() % 10
					+ Build.MANUFACTURER.length() % 10 + Build.MODEL.length()
					% 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length()
					% 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
			// The pseudo id is "35" followed by 13 digits, each the length of one Build field
			// modulo 10, so a 7-character BOARD contributes '7' and a 12-character MODEL
			// contributes '2'.
			sb.append(pseudoid);

			return sb.toString();
		}

}
