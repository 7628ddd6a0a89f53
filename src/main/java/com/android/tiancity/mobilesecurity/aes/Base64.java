/*
 * Converts bytes to Base64 text and back. encode packs each group of three bytes into one 24-bit
 * number and writes it as four 6-bit alphabet characters. decode drops whitespace and checks that
 * the rest comes in groups of four. It then sizes its output from the trailing padding and
 * reverses the packing with indexOf.
 */
package com.android.tiancity.mobilesecurity.aes;

/**
 * Base64 with the standard alphabet and "=" padding, written without line breaks.
 * Decoding skips whitespace and rejects any other character outside the alphabet.
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	public static String encode(byte[] source) {
		// Four characters for each started group of three bytes: 5 bytes give (5 + 2) / 3 * 4 = 8.
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int n = (source[i] & 0xff) << 16;
			if (i + 1 < source.length) n |= (source[i + 1] & 0xff) << 8;
			if (i + 2 < source.length) n |= source[i + 2] & 0xff;
			sb.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]);
			// A last group of one byte yields two characters and two '='. A last group of two
			// bytes yields three characters and one '='.
			sb.append(i + 1 < source.length ? ALPHABET[(n >> 6) & 63] : '=');
			sb.append(i + 2 < source.length ? ALPHABET[n & 63] : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		StringBuilder text = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) text.append(s.charAt(i));
		}
		int len = text.length();
		if (len % 4 != 0) {
			throw new Base64DecoderException("Base64 text length is not a multiple of 4");
		}
		// At most two trailing '=' are counted: 8 characters ending in one '=' give 8 / 4 * 3 - 1
		// = 5 output bytes.
		int pad = 0;
		while (pad < 2 && len - pad > 0 && text.charAt(len - pad - 1) == '=') pad++;
		byte[] out = new byte[len / 4 * 3 - pad];
		int o = 0;
		for (int i = 0; i < len; i += 4) {
			int n = 0;
			for (int j = 0; j < 4; j++) {
				char c = text.charAt(i + j);
				int v;
				// '=' reads as zero only inside the counted padding; anywhere else indexOf returns
				// -1 and the text is rejected.
				if (c == '=' && i + j >= len - pad) v = 0;
				else if ((v = indexOf(c)) < 0) throw new Base64DecoderException("Bad Base64 character at " + (i + j));
				n = (n << 6) | v;
			}
			// The o < out.length bound stops a padded last group from writing the zero bytes its
			// '=' stand for.
			for (int k = 16; k >= 0 && o < out.length; k -= 8) out[o++] = (byte) (n >> k);
		}
		return out;
	}

	private static int indexOf(char c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		if (c == '+') return 62;
		if (c == '/') return 63;
		return -1;
	}
}
