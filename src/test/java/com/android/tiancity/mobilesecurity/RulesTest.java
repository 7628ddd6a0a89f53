/*
 * Checks the app's helpers without a server: the Utils cipher, password and user checks, date
 * sorts, time offset, user masking and digest, the JsonObject reply parsers, and that UmengUtils
 * passes its value on to MobclickAgent. Robolectric runs the tests so that the Android classes the
 * helpers touch are available. The analytics test swaps MobclickAgent.onEventValue for the
 * Analytics shadow, which only records the value it is given.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.UmengUtils;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The rules the app rests on: the payload cipher, the reply parsers, the checks in Utils and what analytics is given. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Sixteen-character key used for every cipher round trip here.
	 */
	private static final String TOKEN = "Ab3dEf6hIj9kLm2n";

	@Test
	public void cipherRoundTripsAndRefusesWrongKeyOrBrokenText() {
		// Non-ASCII characters check that the text survives the round trip intact.
		String json = "{\"UserID\":\"玩家one\",\"Type\":1}";
		String sealed = Utils.encryption(json, TOKEN);
		// The sealed text is Base64: it uses only that alphabet, has '=' padding at the end, and
		// its length is a multiple of 4.
		assertTrue(sealed.matches("[A-Za-z0-9+/]+=*"));
		assertEquals(0, sealed.length() % 4);
		assertEquals(json, Utils.decryption(sealed, TOKEN));
		// A key other than the sealing one, a text with its first character dropped, and a text
		// that is not Base64 all decrypt to an empty string rather than throwing.
		assertEquals("", Utils.decryption(sealed, "0000000000000000"));
		assertEquals("", Utils.decryption(sealed.substring(1), TOKEN));
		assertEquals("", Utils.decryption("not*base64!", TOKEN));
	}

	@Test
	public void parsersReadSuccessOrReturnStringAndRefuseMissingKeys() {
		// On Success 100 the parser copies the named keys into the map, and Success keeps its int
		// type.
		Map<String, Object> ok = JsonObject.getTokenInfo("{\"Success\":100,\"AppKey\":\"k\",\"Token\":\"t\",\"Date\":\"d\"}");
		assertEquals(100, ok.get("Success"));
		assertEquals("k", ok.get("AppKey"));
		Map<String, Object> refused = JsonObject.getCommon("{\"Success\":101,\"ReturnString\":\"No such account\"}");
		assertEquals("No such account", refused.get("ReturnString"));
		// Each parser returns null when a key it needs is missing: AppKey, Token and Date on
		// success, ReturnString on failure. getCity needs ReturnString even when Success is 100.
		assertNull("a success without its keys", JsonObject.getTokenInfo("{\"Success\":100,\"AppKey\":\"k\"}"));
		assertNull("a failure without ReturnString", JsonObject.getCommon("{\"Success\":101}"));
		assertNull("getCity needs ReturnString on success too", JsonObject.getCity("{\"Success\":100,\"City\":\"c\",\"Date\":\"d\"}"));
		// getBindUser returns an empty list on failure rather than null, and on success one map
		// per Users entry.
		assertEquals(0, JsonObject.getBindUser("{\"Success\":101,\"ReturnString\":\"x\"}").size());
		List<HashMap<String, String>> users = JsonObject.getBindUser("{\"Success\":100,\"Users\":[{\"UserID\":\"player01\",\"State\":1}]}");
		assertEquals("player01", users.get(0).get("UserID"));
	}

	@Test
	public void newsListsGateOnStatusAndMarkItemsUnread() {
		String reply = "{\"Status\":1,\"Message\":[{\"No\":7,\"Title\":\"t\",\"Pic\":\"\",\"Url\":\"\",\"Type\":3,\"Date\":\"2026-12-01 10:00:00\",\"Status\":1}]}";
		HashMap<String, String> item = JsonObject.getPublicNews(reply).get(0);
		// getPublicNews adds a Code field of 700011 to each item and turns an item Status of 1
		// into "2". getPrivateNews adds 700012 instead, and a top-level Status of 2 gives an empty
		// list.
		assertEquals("700011", item.get("Code"));
		assertEquals("2", item.get("Status"));
		assertEquals("7", item.get("No"));
		assertEquals(0, JsonObject.getPublicNews("{\"Status\":2,\"Message\":[]}").size());
		assertEquals("700012", JsonObject.getPrivateNews(reply).get(0).get("Code"));
	}

	@Test
	public void passwordAndUserChecks() {
		// Passwords need both letters and digits, at lengths that exclude 4 and 21 characters,
		// with no space and no multi-byte character.
		assertTrue(Utils.checkPassword("abc123"));
		assertFalse("no digit", Utils.checkPassword("abcdef"));
		assertFalse("no letter", Utils.checkPassword("123456"));
		assertFalse("too short", Utils.checkPassword("ab12"));
		assertFalse("too long", Utils.checkPassword("abcdefghij1234567890x"));
		assertFalse("a character outside the set", Utils.checkPassword("abc 123"));
		assertFalse("not single-byte", Utils.checkPassword("abc123密"));
		// checkUser accepts 4 characters but refuses 3 characters, 51 characters, or null.
		assertTrue(Utils.checkUser("play"));
		assertFalse(Utils.checkUser("pla"));
		assertFalse(Utils.checkUser(null));
		// new char[51] holds 51 NUL characters, and replacing them gives 51 'a's.
		assertFalse(Utils.checkUser(new String(new char[51]).replace('\0', 'a')));
	}

	@Test
	public void sortsMergeByDateEarliestFirst() {
		// Each item holds only a Date, the field the sorts compare.
		List<HashMap<String, String>> a = news("2026-12-01 10:00:00", "2026-12-03 10:00:00");
		List<HashMap<String, String>> b = news("2026-12-02 10:00:00");
		// moreSort merges two lists into one ordered by Date, earliest first. The 01 and 03 items
		// from a and the 02 item from b come out as 01, 02, 03.
		assertEquals(Arrays.asList("2026-12-01 10:00:00", "2026-12-02 10:00:00", "2026-12-03 10:00:00"), dates(Utils.moreSort(a, b)));
		// When the first list is empty, moreSort returns the second list itself rather than a
		// copy.
		assertSame(b, Utils.moreSort(new ArrayList<HashMap<String, String>>(), b));
		List<HashMap<String, String>> single = news("2026-12-03 10:00:00", "2026-12-01 10:00:00", "2026-12-02 10:00:00");
		assertEquals(Arrays.asList("2026-12-01 10:00:00", "2026-12-02 10:00:00", "2026-12-03 10:00:00"), dates(Utils.singleSort(single)));
	}

	@Test
	public void mergeGoesOnPastADateThatDoesNotParse() throws Exception {
		List<HashMap<String, String>> merged = new ArrayList<HashMap<String, String>>();
		// "2026-12-01" lacks the time part the other dates carry, so it does not parse in the same
		// layout.
		Thread merge = new Thread(() -> merged.addAll(Utils.moreSort(news("2026-12-01"), news("2026-12-02 10:00:00"))));
		merge.setDaemon(true); // a merge that never ends must not keep the run alive
		merge.start();
		// join waits at most five seconds. If the merge is still running by then, merged stays
		// short and the size check fails instead of the test hanging.
		merge.join(5000);
		assertEquals(2, merged.size());
	}

	@Test
	public void serverTimeThatDoesNotParseGivesNoOffset() {
		// A server time in a different layout gives an offset of 0.
		assertEquals(0, Utils.getDFTime("2026/12/01 10:00"));
	}

	@Test
	@Config(shadows = Analytics.class, instrumentedPackages = "com.umeng.analytics")
	public void eventValueReachesAnalytics() {
		UmengUtils.onEventValue(RuntimeEnvironment.getApplication(), "bind", new HashMap<String, String>(), 3);
		assertEquals(3, Analytics.value);
	}

	@Test
	public void hideUserAndDigest() {
		// hideUser keeps the first two and last two characters and stars the rest, so "player01",
		// with eight characters, gets four stars. A two-character string comes back unchanged, and
		// null gives "".
		assertEquals("pl****01", Utils.hideUser("player01"));
		assertEquals("ab", Utils.hideUser("ab"));
		assertEquals("", Utils.hideUser(null));
		// With length 32, toMessageDigest gives the lowercase hex MD5 of the text. With 16 it
		// gives characters 8 through 23 of that same hex string.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.toMessageDigest("123456", 32));
		assertEquals("49ba59abbe56e057", Utils.toMessageDigest("123456", 16));
	}

	/**
	 * Builds one map per date, each with only a Date key.
	 */
	private static List<HashMap<String, String>> news(String... dates) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String d : dates) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("Date", d);
			list.add(m);
		}
		return list;
	}

	/**
	 * Reads the Date values back in list order, so two orders can be compared.
	 */
	private static List<String> dates(List<HashMap<String, String>> list) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> m : list) out.add(m.get("Date"));
		return out;
	}

	/** Keeps the value the app hands to analytics. */
	@Implements(MobclickAgent.class)
	public static class Analytics {
		/**
		 * Static because the shadowed method is static, so the value carries over between tests in
		 * the same JVM.
		 */
		static int value;

		@Implementation
		protected static void onEventValue(Context context, String eventId, Map<String, String> map, int v) {
			value = v;
		}
	}
}
