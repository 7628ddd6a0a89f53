/*
 * Robolectric tests of the message list, whose public and private messages live in two preferences
 * files as indexed keys (Code0, No0, Title0, ...) with CountNews as the last index in use. MaxNews
 * and MinNews hold the server number range last fetched, apart from any older entries kept from
 * before. Tests seed those files with put and storeOld, create server messages with request, open
 * screens, and drive pull-to-refresh with synthetic touches and the side menu by polling
 * isMenuVisible. They then check both the stored keys and the rows the list adapter builds. Public
 * messages are fetched before private ones, so tests wait on the private store to know loading has
 * finished.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.tiancity.mobilesecurity.activity.MainTabActivity;
import com.android.tiancity.mobilesecurity.activity.NewsActivity;
import com.android.tiancity.mobilesecurity.activity.NewsContentActivity;
import com.android.tiancity.mobilesecurity.activity.NewsWebContentActivity;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MessagesTest extends AppTestCase {
	/**
	 * The two preferences files, one for public and one for private messages.
	 */
	private static final String PUBLIC = "mobile_public_news", PRIVATE = "mobile_private_news";
	/**
	 * The private message bindAccount creates and the newest public message, checked across tests.
	 */
	private static final String BOUND = "player01 was bound to a phone.", MABINOGI = "Mabinogi new chapter";

	@Test
	public void mainTabsFetchPublicThenPrivateNewsKeepingTheNewest100() {
		registerPhone();
		bindAccount("player01", 0);
		// Nos 1099 down to 1000 at keys 0 to 99, all older than anything the server sends.
		storeOld(100);
		launch(MainTabActivity.class, new Intent(app, MainTabActivity.class));
		// Private messages load after public ones; CountNews 0 means one private message stored.
		waitUntil("the private messages", () -> prefs(PRIVATE).getInt("CountNews", -1) == 0);
		SharedPreferences pub = prefs(PUBLIC), priv = prefs(PRIVATE);
		// 4 fetched plus 100 kept is 104, trimmed to the newest 100 (CountNews 99); the oldest
		// four, Nos 1000 to 1003, are dropped, so 1004 stays.
		assertEquals(99, pub.getInt("CountNews", -1));
		assertEquals(4, pub.getLong("MaxNews", -1));
		assertEquals(1, pub.getLong("MinNews", -1));
		List<String> nos = nos(pub);
		assertTrue(nos.containsAll(List.of("1", "2", "3", "4", "1099", "1004")));
		assertFalse(nos.contains("1003"));
		assertEquals(BOUND, priv.getString("Title0", ""));
		assertEquals(5, priv.getLong("MaxNews", -1));
		assertEquals(5, priv.getLong("MinNews", -1));
	}

	@Test
	public void theListShowsTheMessagesNewestFirstMarkedUnread() {
		registerPhone();
		bindAccount("player01", 0);
		NewsActivity news = openList();
		assertEquals(List.of(BOUND, MABINOGI, "Server maintenance on Thursday", "Lineage summer event", "Welcome to Security"),
				titles(news));
		View row = row(news, 1);
		// Row 0 is the private message and row 1 the newest public one, stored at key 0; its date
		// is shown through Utils.timeFormat.
		assertEquals(Utils.timeFormat(prefs(PUBLIC).getString("Date0", "")), text(row, R.id.tc_news_date));
		assertEquals(string(R.string.tc_news_menu_dynamic), text(row, R.id.tc_news_menu));
		// The _press icons mark messages not yet opened.
		assertEquals(R.drawable.tc_dynamic_news_icon_press, icon(row));
		assertEquals(R.drawable.tc_login_news_icon_press, icon(row(news, 0)));
		assertEquals(View.GONE, news.findViewById(R.id.tc_not_news).getVisibility());
	}

	@Test
	public void pullDownFetchesNewerAndPullUpShowsTenMoreThenAsksForOlder() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		for (int i = 0; i < 20; i++) {
			// Twenty private messages, alternating Type 1 and 2.
			request("200013", new JSONObject().put("UserToken", token).put("Type", 1 + i % 2));
		}
		// The phone kept only the two newest public messages
		JSONArray kept = request("500010", new JSONObject().put("Type", "3,4").put("No", "2").put("Sort", "1")).getJSONArray("Message");
		SharedPreferences.Editor e = prefs(PUBLIC).edit();
		for (int i = 0; i < 2; i++) {
			JSONObject m = kept.getJSONObject(i);
			put(e, i, m.getString("No"), m.getString("Title"), m.getString("Type"), m.getString("Date"), "2");
		}
		// Two entries (last index 1) with the range 3 to 4, so an older pull asks the server for
		// numbers below 3.
		e.putInt("CountNews", 1).putLong("MaxNews", 4).putLong("MinNews", 3).commit();
		NewsActivity news = openList();
		// The list shows ten rows at first.
		assertEquals(10, titles(news).size());

		Thread.sleep(1100); // a later Date than all the others
		request("600011", new JSONObject().put("UserToken", token).put("Type", 1));
		// A pull down fetches the newer message to the top, and the list still shows ten rows.
		pull(news, 300);
		waitUntil("the newer messages", () -> news.progressDialog == null);
		assertEquals("Consumption lock of player01 turned on.", titles(news).get(0));
		assertEquals(10, titles(news).size());

		// The first pull up only reveals ten more already loaded; the second asks the server for
		// older ones.
		pull(news, -300);
		assertEquals(20, titles(news).size());
		pull(news, -300);
		waitUntil("the older messages", () -> news.progressDialog == null);
		// 22 private (bound, twenty, lock) plus 4 public (Nos 4, 3 and the fetched 2, 1) makes 26,
		// with the oldest welcome message last.
		assertEquals(26, titles(news).size());
		assertEquals("Welcome to Security", titles(news).get(25));
	}

	@Test
	public void theLoginLogLinkLandsOnLoginMessagesAndTheMenuShowsAllAgain() {
		registerPhone();
		bindAccount("player01", 0);
		// As BindUserInfoActivity's login-log link leaves them
		prefs("mobile_info").edit().putInt("AllNews", 2).putInt("DynamicNews", 2).putInt("SystemNews", 2)
				.putInt("SecurityNews", 2).putInt("LoginNews", 1).putInt("TabLastActivity", 2).commit();
		MainTabActivity tabs = launch(MainTabActivity.class, new Intent(app, MainTabActivity.class));
		// LoginNews differing from the other kinds, with TabLastActivity 2, makes the tabs open on
		// the message tab showing only login messages.
		assertEquals(MainTabActivity.TAB_NEWS, tabs.getTabHost().getCurrentTabTag());
		NewsActivity news = openList();
		assertEquals(string(R.string.tc_news_menu_login), text(news, R.id.tc_news_title));
		assertEquals(List.of(BOUND), titles(news));
		// Kind 0 in the side menu is all messages, which brings back all five.
		choose(news, 0);
		assertEquals(string(R.string.tc_news_menu_all), text(news, R.id.tc_news_title));
		assertEquals(5, titles(news).size());
	}

	@Test
	public void aPublicMessageOpensItsPageShowsReadAndCanBeDeleted() {
		registerPhone();
		NewsActivity news = openList();
		// Without a bound account only public messages show; row 0 is No 4, whose page URL ends in
		// its No.
		click(news, 0);
		NewsWebContentActivity page = (NewsWebContentActivity) follow(news);
		assertEquals(Const.TC_NEWS_URL_CONTENT + "4", shadowOf((WebView) page.findViewById(R.id.tc_new_content)).getLastLoadedUrl());

		news = openList();
		// Once opened, its icon turns unpress while the unopened row keeps press.
		assertEquals(R.drawable.tc_dynamic_news_icon_unpress, icon(row(news, 0)));
		assertEquals(R.drawable.tc_system_news_icon_press, icon(row(news, 1)));
		click(news, 0);
		page = (NewsWebContentActivity) follow(news);
		page.findViewById(R.id.tc_delete).performClick();
		assertEquals(string(R.string.tc_news_delete_success), ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		assertFalse(nos(prefs(PUBLIC)).contains("4"));
		// The deleted No is gone from the store but MaxNews stays 4, and reopening the list does
		// not bring it back.
		assertEquals(4, prefs(PUBLIC).getLong("MaxNews", -1));
		assertFalse(titles(openList()).contains(MABINOGI));
	}

	@Test
	public void aPrivateMessageShowsItsTextUnderItsKindAndCanBeDeleted() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		// A Type 1 request makes the account-lock message, shown under the security kind while the
		// bound message shows under login.
		request("200013", new JSONObject().put("UserToken", token).put("Type", 1));
		String lock = "Account lock of player01 turned on.";
		NewsActivity news = openList();
		click(news, titles(news).indexOf(BOUND));
		Activity page = follow(news);
		assertEquals(string(R.string.tc_news_menu_login), text(page, R.id.tc_new_title));
		assertEquals(BOUND, text(page, R.id.tc_new_content));

		click(news, titles(news).indexOf(lock));
		page = follow(news);
		assertEquals(string(R.string.tc_news_menu_security), text(page, R.id.tc_new_title));
		assertEquals(lock, text(page, R.id.tc_new_content));
		page.findViewById(R.id.tc_delete).performClick();
		assertEquals(string(R.string.tc_news_delete_success), ShadowToast.getTextOfLatestToast());
		// After deleting, the private store keeps only the bound message.
		assertEquals(List.of(BOUND), titles(prefs(PRIVATE)));
		assertFalse(titles(openList()).contains(lock));
	}

	@Test
	public void backReturnsToTheTabsOnlyWhenTheyNoLongerRun() {
		// A page opened from a push shows no delete button, and with no tabs running back finishes
		// it and starts the tabs.
		Intent push = new Intent(app, NewsWebContentActivity.class).putExtra("PushMessage", true)
				.putExtra("Title", MABINOGI).putExtra("Url", Const.TC_NEWS_URL_CONTENT + "4");
		Activity page = launch(push);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.tc_delete).getVisibility());
		page.findViewById(R.id.tc_back).performClick();
		assertTrue(page.isFinishing());
		assertEquals(MainTabActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		registerPhone();
		bindAccount("player01", 0);
		launch(MainTabActivity.class, new Intent(app, MainTabActivity.class));
		NewsActivity news = openList();
		click(news, 0);
		// Here the tabs already run, so back only finishes the page and starts nothing.
		page = follow(news);
		assertTrue(page instanceof NewsContentActivity);
		page.findViewById(R.id.tc_back).performClick();
		assertTrue(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void theListKeepsEachNoOnceAndTheNewest100() {
		registerPhone();
		storeOld(99);
		SharedPreferences.Editor e = prefs(PUBLIC).edit();
		// Key 99 holds an older copy of No 4; CountNews 99 makes 100 entries.
		put(e, 99, "4", "An old copy", "3", date(0), "1");
		e.putInt("CountNews", 99).commit();
		openList();
		SharedPreferences pub = prefs(PUBLIC);
		assertEquals(99, pub.getInt("CountNews", -1));
		List<String> nos = nos(pub);
		// The fetched No 4 replaces the copy, leaving 103 distinct messages; trimming to 100 drops
		// the oldest three, Nos 1000 to 1002, and keeps 1003.
		assertEquals(nos.indexOf("4"), nos.lastIndexOf("4"));
		assertEquals(MABINOGI, pub.getString("Title" + nos.indexOf("4"), ""));
		assertTrue(nos.containsAll(List.of("1", "1003", "1098")));
		assertFalse(nos.contains("1002"));
		assertEquals(4, pub.getLong("MaxNews", -1));
	}

	@Test
	public void aPullUpWithNothingOlderLeavesTheNextPullDownRaisingMaxNews() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		NewsActivity news = openList();
		// Nothing older exists, so this pull up brings no messages.
		pull(news, -300);
		waitUntil("the older messages", () -> news.progressDialog == null);
		request("200013", new JSONObject().put("UserToken", token).put("Type", 1));
		pull(news, 300);
		waitUntil("the newer messages", () -> news.progressDialog == null);
		// The following pull down still fetches No 6 and raises MaxNews from 5 to 6, while MinNews
		// stays 5.
		assertEquals(6, prefs(PRIVATE).getLong("MaxNews", -1));
		assertEquals(5, prefs(PRIVATE).getLong("MinNews", -1));
	}

	@Test
	public void aPullUpLeftUnansweredLeavesTheNextPullDownRaisingMaxNews() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		NewsActivity news = openList();
		// The key is swapped only for the pull up, then restored so the pull down is answered
		// normally.
		String key = news.mAppKey;
		news.mAppKey = "unknown"; // the stand-in answers an unknown device with an empty reply
		pull(news, -300);
		waitUntil("the empty reply", () -> news.progressDialog == null);
		news.mAppKey = key;
		request("200013", new JSONObject().put("UserToken", token).put("Type", 1));
		pull(news, 300);
		waitUntil("the newer messages", () -> news.progressDialog == null);
		assertEquals(6, prefs(PRIVATE).getLong("MaxNews", -1));
	}

	@Test
	public void aKindWithNoMessagesShowsNoMessages() {
		registerPhone();
		bindAccount("player01", 0);
		NewsActivity news = openList();
		choose(news, 3);
		assertEquals(string(R.string.tc_news_menu_security), text(news, R.id.tc_news_title));
		assertEquals(View.VISIBLE, news.findViewById(R.id.tc_not_news).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.tc_news_pull_refresh_view).getVisibility());
		choose(news, 1);
		assertEquals(List.of(MABINOGI, "Lineage summer event"), titles(news));
		assertEquals(View.GONE, news.findViewById(R.id.tc_not_news).getVisibility());
	}

	@Test
	public void resumingWhileTheMessagesLoadKeepsPublicOnesOutOfThePrivateStore() throws Exception {
		registerPhone();
		bindAccount("player01", 0);
		resumeTwiceOnASlowNetwork(MainTabActivity.class);
		// Resuming twice before any request runs must not leave public messages in the private
		// store.
		assertEquals(List.of(BOUND), titles(prefs(PRIVATE)));
		prefs(PUBLIC).edit().clear().commit();
		prefs(PRIVATE).edit().clear().commit();
		resumeTwiceOnASlowNetwork(NewsActivity.class);
		assertEquals(List.of(BOUND), titles(prefs(PRIVATE)));
	}

	@Test
	public void deletingAPrivateMessageKeepsTheOthersInTheirOrder() {
		registerPhone();
		SharedPreferences.Editor e = prefs(PRIVATE).edit();
		for (int i = 0; i < 3; i++) put(e, i, String.valueOf(3 - i), "Message " + (3 - i), "2", date(i), "1");
		e.putInt("CountNews", 2).commit();
		Activity page = launch(new Intent(app, NewsContentActivity.class).putExtra("PushMessage", false)
				.putExtra("No", "2").putExtra("Type", 2).putExtra("Title", "Message 2"));
		page.findViewById(R.id.tc_delete).performClick();
		assertEquals(List.of("3", "1"), nos(prefs(PRIVATE)));
	}

	// ---- helpers ----

	/** Starts the screen and resumes it again before its first request is sent, then lets the requests finish. */
	private static void resumeTwiceOnASlowNetwork(Class<? extends Activity> screen) throws Exception {
		// The first task holds AsyncTask's serial executor until countDown, so the tasks queued by
		// setup and by the second resume all wait behind it.
		CountDownLatch network = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// An interrupt only ends the wait early.
				network.await();
			} catch (InterruptedException e) {
			}
		});
		Robolectric.buildActivity(screen).setup().pause().resume();
		network.countDown();
		// Each round queues a marker and waits for it, so everything queued before has run, then
		// idles the main looper to deliver results. Three rounds also drain requests that those
		// results start, such as the private fetch after the public one.
		for (int round = 0; round < 3; round++) {
			CountDownLatch queued = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			// A 15-second bound makes a stuck queue fail instead of hanging the test.
			assertTrue(queued.await(15, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private NewsActivity openList() {
		NewsActivity news = launch(NewsActivity.class, new Intent(app, NewsActivity.class));
		// Waits until the loading dialog is gone, then lets 100 ms pass for the list to settle.
		waitUntil("the messages", () -> news.progressDialog == null);
		pass(100);
		return news;
	}

	/** Public messages an earlier run kept, older than the stand-in's: Nos 1000.. (oldest) as key n-1 .. 0. */
	private void storeOld(int n) {
		SharedPreferences.Editor e = prefs(PUBLIC).edit();
		for (int i = 0; i < n; i++) {
			// Key i gets No 999+n-i and a date i minutes older: for n = 3, keys 0 to 2 hold Nos
			// 1002, 1001, 1000, with key 0 the newest.
			put(e, i, String.valueOf(999 + n - i), "Old " + i, "4", date(i), "1");
		}
		// CountNews is the last index, not the count.
		e.putInt("CountNews", n - 1).commit();
	}

	private static String date(int minutesBefore) {
		// Ten days back, so every stored date is older than the server's messages; formatted to
		// the second.
		long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 3600000L;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tenDaysAgo - minutesBefore * 60000L));
	}

	private static void put(SharedPreferences.Editor e, int i, String no, String title, String type, String date, String status) {
		// Writes all eight fields for index i, with a fixed Code and empty Pic and Url.
		e.putString("Code" + i, "700011").putString("No" + i, no).putString("Title" + i, title).putString("Pic" + i, "")
				.putString("Url" + i, "").putString("Type" + i, type).putString("Date" + i, date).putString("Status" + i, status);
	}

	private static List<String> nos(SharedPreferences p) {
		List<String> nos = new ArrayList<>();
		// Uses <= because CountNews is the last index; a missing value gives -1 and an empty list.
		for (int i = 0; i <= p.getInt("CountNews", -1); i++) nos.add(p.getString("No" + i, ""));
		return nos;
	}

	private static List<String> titles(SharedPreferences p) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i <= p.getInt("CountNews", -1); i++) titles.add(p.getString("Title" + i, ""));
		return titles;
	}

	private static View row(Activity a, int i) {
		ListView list = a.findViewById(R.id.tc_list_news);
		// Builds a new row from the adapter, so rows off screen can be read as well.
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> titles(Activity a) {
		List<String> titles = new ArrayList<>();
		ListView list = a.findViewById(R.id.tc_list_news);
		for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(text(row(a, i), R.id.tc_news_title));
		return titles;
	}

	private static int icon(View row) {
		// The drawable resource the icon's background was inflated from, compared with R.drawable
		// ids.
		return shadowOf(row.findViewById(R.id.tc_news_icon).getBackground()).getCreatedFromResId();
	}

	private static void click(Activity a, int i) {
		ListView list = a.findViewById(R.id.tc_list_news);
		// Passes i as both position and id.
		list.performItemClick(row(a, i), i, i);
	}

	/** Opens the side menu, taps a kind and closes the menu again (which rebuilds the list). */
	private void choose(NewsActivity news, int kind) {
		news.findViewById(R.id.tc_menu).performClick();
		// The menu slides open, so the test polls the private flag before tapping a kind.
		waitUntil("the menu open", () -> ReflectionHelpers.<Boolean>getField(news, "isMenuVisible"));
		ListView menu = news.findViewById(R.id.tc_list_news_menu);
		menu.performItemClick(menu.getAdapter().getView(kind, null, menu), kind, kind);
		news.findViewById(R.id.tc_menu).performClick();
		waitUntil("the menu closed", () -> !ReflectionHelpers.<Boolean>getField(news, "isMenuVisible"));
	}

	/** A finger drag of dy pixels on the pull-to-refresh view: down from its top, up from its bottom. */
	private void pull(Activity a, int dy) {
		ListView list = a.findViewById(R.id.tc_list_news);
		list.setSelection(dy > 0 ? 0 : list.getCount() - 1); // scrolled to the top or the end first
		pass(100);
		View v = a.findViewById(R.id.tc_news_pull_refresh_view);
		// Starts 10 px inside the edge the drag moves away from.
		float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x, y);
		// Four moves of a quarter of dy each, then the finger lifts at the full distance.
		for (int i = 1; i <= 4; i++) touch(v, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f);
		touch(v, t, MotionEvent.ACTION_UP, x, y + dy);
		// The header or footer closes after a second and slides back in 300 ms; Robolectric draws no
		// frames by itself, and the view's Scroller only moves when a frame is drawn.
		pass(1500);
		// Draws one frame so the Scroller moves back, then checks the view has returned to scroll
		// 0.
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(0, v.getScrollY());
	}

	private static void touch(View v, long downTime, int action, float x, float y) {
		// Every event shares downTime so they form one gesture; each is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
