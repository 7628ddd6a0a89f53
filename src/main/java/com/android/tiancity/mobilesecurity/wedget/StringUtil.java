/*
 * Provides a null-safe test that a string holds at least one character.
 */
package com.android.tiancity.mobilesecurity.wedget;

/**
 * Small string helpers.
 */
public class StringUtil {

	// True when the string is not null and has at least one character
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
