/*
 * Checked exception that carries the reason Base64.decode gives for rejecting text, such as a bad
 * length or character.
 */
package com.android.tiancity.mobilesecurity.aes;

/**
 * Thrown by Base64.decode when the text is not valid Base64.
 */
public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
}
