/*
 * Keeps one process-wide Boolean exit flag, false until setIsExit changes it.
 */
package com.android.tiancity.mobilesecurity.uitl;

/**
 * 用户帮助类辅助
 *
 */
public class UserHelper {

	private static Boolean isExit=false;
	public static Boolean getIsExit() {
		return isExit;
	}
	public static void setIsExit(Boolean isExit) {
		UserHelper.isExit = isExit;
	}

	
}
