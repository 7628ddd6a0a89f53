/*
 * Static helpers with no shared state: AES encryption keyed by a token string, server-to-device
 * clock offset, MD5 hex digests, username and password rules, manifest meta-data lookup, ordering
 * and merging of map lists by their "Date" entry, date and full-width text conversion, and
 * username masking. The list helpers expect each "Date" value in "yyyy-MM-dd HH:mm:ss" form.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.tiancity.mobilesecurity.aes.AESUitl;
import com.android.tiancity.mobilesecurity.aes.ValidationException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private final static String CHECK_STRING = "[0-9A-Za-z!@#$%^&*()_+=-]";

	public static String encryption(String mEncrypt, String mTokenDevice) {
		String encryptString = "";
		try {
			// The token's UTF-8 bytes are the AES key; on an encoding failure the method returns
			// the empty string instead of throwing.
			AESUitl aes = new AESUitl(mTokenDevice.getBytes("UTF-8"));
			encryptString = aes.encrypt(mEncrypt);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encryptString;
	}

	public static String decryption(String mDecrypt, String mTokenDevice) {
		String decryptString = "";
		// Every failure, including a bad key or ciphertext, is swallowed and yields the empty
		// string, so callers cannot tell failure from an empty plaintext.
		try {
			AESUitl aes = new AESUitl(mTokenDevice.getBytes("UTF-8"));
			 decryptString = aes.decrypt(mDecrypt);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			e.printStackTrace();
		}catch (Exception e) {
			Log.e("Util", "decryption() getExceptionMsg==>"+e.getMessage());
			e.printStackTrace();
		}
		return decryptString;
	}

	// 返回毫秒数
	public static long getDFTime(String mServerTime) {
		long mMinute = 0;
		if (mServerTime == null || "".equals(mServerTime))
			return mMinute;
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// 得到服务器时间
		Date mServerDate = null;
		// 得到本机时间
		Date mSystemDate = new Date();
		try {
			mServerDate = dateFormat.parse(mServerTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return mMinute;
		}
		// The result is server minus local time in milliseconds despite the variable name: a
		// server time of 10:05 against a local 10:00 gives 300000, and null, empty or unparseable
		// input gives 0.
		mMinute = mServerDate.getTime() - mSystemDate.getTime();
		return mMinute;
	}

	public static String toMessageDigest(String key, int digit) {
		try {
			MessageDigest bmd5 = MessageDigest.getInstance("MD5");
			bmd5.update(key.getBytes());
			int i;
			StringBuffer buf = new StringBuffer();
			byte[] b = bmd5.digest();
			// Each byte is read as 0 to 255 and written as two lowercase hex digits, so -1 becomes
			// "ff" and 10 becomes "0a", giving 32 characters.
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			// A digit value of 16 returns the middle 16 hex characters (indices 8 to 23); any
			// other value returns all 32.
			if (digit == 16) {
				return buf.toString().substring(8, 24);
			} else {
				return buf.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean checkUser(String user) {
		if (user == null || "".equals(user))
			return false;
		if (user.length() >= 4 && user.length() <= 50)
			return true;

		return false;
	}

	public static boolean checkPassword(String password) {

		if (password == null || "".equals(password))
			return false;
		if (password.length() < 6 || password.length() > 20)
			return false;
		// Rejects characters that encode to more than one byte in the default charset; then every
		// character must match CHECK_STRING, and at least one letter and one digit must appear, so
		// "abc123" passes while "abcdef" and "abc 12" fail.
		if (password.getBytes().length != password.length())
			return false;
		int number = 0;
		int charNumber = 0;
		String mChar = "";
		Pattern p = Pattern.compile(CHECK_STRING);
		Matcher m = null;
		for (int i = 0; i < password.length(); i++) {
			mChar = password.substring(i, i + 1);
			m = p.matcher(mChar);
			if (!m.find())
				return false;
			char c = mChar.charAt(0);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
				charNumber++;
			} else if (c >= '0' && c <= '9') {
				number++;
			}

		}
		if (number == 0 || charNumber == 0)
			return false;
		return true;
	}

	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				// Returns null when the context or key is null, the package is not found, or the
				// manifest has no such meta-data entry.
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}

	// 按时间从早到晚排序
	public static List<HashMap<String, String>> singleSort(
			List<HashMap<String, String>> list) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date mDate = null;
		Date date = null;
		HashMap<String, String> map = null;
		HashMap<String, String> mMap = null;
		HashMap<String, String> tempMap = null;
		// Exchange sort in place, earliest first; pairs whose dates fail to parse stay where they
		// are. Both maps are fetched inside the inner loop because a swap replaces the map at
		// position i.
		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				mMap = list.get(i);
				map = list.get(j);
				String mTime = mMap.get("Date");
				String time = map.get("Date");
				try {
					mDate = sdf.parse(mTime);
					date = sdf.parse(time);
					if (mDate.after(date)) {
						tempMap = mMap;
						list.set(i, map);
						list.set(j, tempMap);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	// 合并两个列表，按时间从早到晚排序
	public static List<HashMap<String, String>> moreSort(
			List<HashMap<String, String>> list1,
			List<HashMap<String, String>> list2) {
		int i = 0;
		int j = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date mDate = null;
		Date date = null;
		HashMap<String, String> map = null;
		HashMap<String, String> mMap = null;
		String mTime = null;
		String time = null;
		List<HashMap<String, String>> listNews = new ArrayList<HashMap<String, String>>();
		// When either list is empty, the other list itself is returned rather than a new list.
		if (list1.size() == 0)
			return list2;
		if (list2.size() == 0) {
			return list1;
		}
		if (list1.size() > 0 || list2.size() > 0) {
			boolean isCycle = true;
			while (isCycle) {
				if (i == list1.size()) {
					map = list2.get(j++);
					listNews.add(map);
				} else if (j == list2.size()) {
					map = list1.get(i++);
					listNews.add(map);
				} else {
					mMap = list1.get(i);
					map = list2.get(j);
					mTime = mMap.get("Date");
					time = map.get("Date");
					try {
						mDate = sdf.parse(mTime);
						date = sdf.parse(time);
						// Assumes both inputs are already sorted earliest first. Equal times and
						// unparseable dates take the list2 entry, and the loop stops once both
						// indices reach their list ends.
						if (mDate.before(date)) {
							i++;
							listNews.add(mMap);
						} else {
							j++;
							listNews.add(map);
						}
					} catch (ParseException e) {
						e.printStackTrace();
						j++;
						listNews.add(map);
					}
				}
				if (i == list1.size() && j == list2.size()) {
					isCycle = false;
				}
			}
		}
		return listNews;
	}

	// 获取数值最大的No
	public static long getMaxNo(List<HashMap<String, String>> list) {
		// Both helpers read the "No" entry at one end of the list, assuming values run from
		// largest to smallest, and throw on an empty list or a non-numeric value.
		return Long.valueOf(list.get(0).get("No"));
	}

	// 获取数值最小的No
	public static long getMinNo(List<HashMap<String, String>> list) {
		return Long.valueOf(list.get(list.size() - 1).get("No"));
	}

	public static String timeFormat(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm");
		String str = "";
		try {
			Date mDate = sdf.parse(date);
			String time = mSimpleDateFormat.format(mDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			// Calendar months count from zero, hence the +1; a time of 09:05 on month 3, day 7
			// gives "3月7日 09:05", and unparseable input gives the empty string.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			str = month + "月" + day + "日" + " " + time;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}

	// 全角转半角
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Code 12288 becomes a plain space, and codes strictly between 65280 and 65375 move
			// down by 65248, so 65313 becomes 65, 'A'; all other characters stay as they are.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	public static String hideUser(String user) {
		String newUser = "";
		if (user == null || "".equals(user))
			return "";
		char[] c = user.toCharArray();
		String temp = "";
		for (int i = 0; i < c.length; i++) {
			temp = String.valueOf(c[i]);
			// Characters at indices 2 to 5 become '*', so "abcdefg" becomes "ab****g" and names of
			// two characters or fewer come back unchanged.
			if (i == 2 || i == 3 || i == 4 || i == 5) {
				temp = "*";
			}
			newUser = newUser + temp;
		}
		return newUser;
	}

}
