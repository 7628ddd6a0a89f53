/*
 * Wraps the Umeng MobclickAgent analytics calls in static helpers: initUmeng turns on encryption,
 * fetches online configuration and silences SDK logging, while the others pass lifecycle, error,
 * event and config requests straight through.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengUtils {
	
	public static String EVENTID_1 = "";
	
	public static void initUmeng(Context mContext)
	{
		 /****** enable the online setting update *****/
		AnalyticsConfig.enableEncrypt(true);
	    MobclickAgent.updateOnlineConfig(mContext);
		// true to primary the log and false to inhibit all kinds of log.
	    MobclickAgent.setDebugMode(false);
	}
	
	public static void onResume(Context mContext)
	{
		MobclickAgent.onResume(mContext);
	}
	

	public static void onPause(Context mContext)
	{
		MobclickAgent.onPause(mContext);
	}
	
	
	public static void reportError(Context mContext, String error, Throwable e)
	{
		// A non-empty message takes priority over the throwable; when the message is empty and the
		// throwable is null, nothing is reported.
		if (!TextUtils.isEmpty(error)) {
			MobclickAgent.reportError(mContext, error);
		} else if(e != null){
			MobclickAgent.reportError(mContext, e);
		}
	}
	
	public static String getOnlineParams(Context mContext, String key)
	{
		return MobclickAgent.getConfigParams(mContext, key);
	}
	
	
	public static void onEvent(Context context, String eventId, Map<String, String> map_ekv)
	{
		// A null or empty attribute map falls back to the plain event call, so only non-empty maps
		// are sent as event attributes.
		if (map_ekv != null && !map_ekv.isEmpty()) {
			MobclickAgent.onEvent(context, eventId, map_ekv);
		}else{
			MobclickAgent.onEvent(context, eventId);
		}
		
	}
	
	public static void onEventValue(Context context, String eventId, HashMap<String, String> m, int value)
	{
		MobclickAgent.onEventValue(context, eventId, m, value);
	}
	
	public static void onKillProcess(Context context)
	{
		MobclickAgent.onKillProcess(context);
	}

}
