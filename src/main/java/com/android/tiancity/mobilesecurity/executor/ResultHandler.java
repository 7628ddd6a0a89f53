/*
 * Wraps one decoded barcode ParsedResult and exposes its display text and its ParsedResultType.
 * The result passed in must be non-null, because both getters dereference it.
 */
package com.android.tiancity.mobilesecurity.executor;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Handles the usage of barcode content once it is decoded.
 */
public class ResultHandler {
	
	private ParsedResult result;
	
	public ResultHandler (ParsedResult result) {
		this.result = result;
	}
	
	/**
	 * Create a string for the contents of the current barcode.
	 * 
	 * @return The text to be displayed.
	 */
	public CharSequence getDisplayContents() {
		// Carriage returns are removed so CRLF line breaks show as plain newlines. For example,
		// "a\r\nb" is displayed as "a\nb".
		return result.getDisplayResult().replace("\r", "");
	}
	
	public final ParsedResultType getType() {
		return result.getType();
	}
}
